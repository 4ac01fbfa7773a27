/*
 * Drives the per-row "set1" and "setadvancedconf1" buttons of a rule entry grid, each opening a
 * modal dialog for the focused row: a filter-condition editor or an advanced-configuration editor.
 * beforeDoOperation blocks either button while the row has no data source, afterDoOperation
 * collects the row's values and opens the dialog, and closedCallBack writes the returned map back
 * into the grid's current row, with the action id telling the two dialogs apart. The static
 * helpers take the view and plugin as arguments, so another plugin can open the same advanced
 * dialog and receive its callback. Selection lists for the amount and data source fields are
 * filtered through RuleTemplateService.
 */
package kd.taxc.tcvvt.formplugin.taxdeclare;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class RuleTemplateNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ENTRY_ENTITY = "entryentity1";
    private static final String KEY_FILTERCONDITION = "filtercondition1";
    private static final String KEY_CONDITIONJSON = "conditionjson1";
    private static final String ADVANCED_CONF = "advancedconf1";
    public static final String ADVANCED_CONF_JSON = "advancedconfjson1";
    public static final String DATA_TYPE = "datatype1";
    public static final String VATRATE = "vatrate1";
    public static final String YZ_VATRATE = "yzvatrate1";
    public static final String JSBL = "jsbl1";
    public static final String EXRATEJSON = "exratejson1";
    public static final String CONVERT_RATE_JSON = "convert_rate_json";
    /**
     * openSettingPage checks this list against the form's entity id: on these forms the filter
     * dialog is not opened until a creating organization is chosen.
     */
    private static final List<String> ORG_NULLABLE_ENTITY_NAME_LIST = Arrays.asList(
            "tcvvt_accessconfig", "tcvvt_tax_accessconfig", "tcvvt_qh_accessconfig", "itp_accessconfig", "gtcp_accessconfig");

    /**
     * Registering here is what makes beforeF7Select run before the amount and data source
     * selection lists open.
     */
    @Override
    public void initialize() {
        BasedataEdit amountfield = this.getControl("amountfield1");
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit tablefield = this.getControl("table1");
        tablefield.addBeforeF7SelectListener(this);
    }

    /**
     * Only Donothing operations with the two button keys are checked; other operations pass
     * through untouched. Cancelling when the focused row has no data source keeps afterDoOperation
     * from opening a dialog for an empty row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            if (!"set1".equals(key) && !"setadvancedconf1".equals(key)) {
                return;
            }
            EntryGrid entryentity = this.getControl(ENTRY_ENTITY);
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table1", focusRow);
            if (tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewPlugin_0", "taxc-tcvvt", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * For "set1", the entity passed to the filter dialog is the data source's name, or its subname
     * when ischild is the string "false" and subname is not blank. For example, ischild "false"
     * with subname "X" sends "X". For "setadvancedconf1", the row's values are packed into an
     * AdvanceConfDto for the advanced dialog.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (!"set1".equals(operateKey) && !"setadvancedconf1".equals(operateKey)) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            EntryGrid entryentity = this.getControl(ENTRY_ENTITY);
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table1", focusRow);
            Long tableEntityId = tabletype.getLong("id");
            if ("set1".equals(operateKey)) {
                String ischild = tabletype.getString("ischild");
                String entityNumber = tabletype.getString("name");
                if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
                    entityNumber = tabletype.getString("subname");
                }
                this.openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, ENTRY_ENTITY, KEY_CONDITIONJSON, "set1");
            }
            if ("setadvancedconf1".equals(operateKey)) {
                DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield1", focusRow);
                String advancedconfjson = (String) this.getModel().getValue(ADVANCED_CONF_JSON, focusRow);
                String datatype = (String) this.getModel().getValue(DATA_TYPE, focusRow);
                // Defaults for data types that use no rate: the tax rates stay zero and the ratio
                // stays one, so the dialog always gets a number for each.
                BigDecimal vatrate = BigDecimal.ZERO;
                BigDecimal jsbl = BigDecimal.ONE;
                BigDecimal yzvatrate = BigDecimal.ZERO;
                // On these two forms the ratio is read from the row whatever the data type; on
                // other forms it is read only for "gjqs" below.
                if (((Donothing) args.getSource()).getEntityId().equalsIgnoreCase("tcvvt_tax_accessconfig") ||
                        ((Donothing) args.getSource()).getEntityId().equalsIgnoreCase("tcvvt_qh_accessconfig")) {
                    jsbl = (BigDecimal) this.getModel().getValue(JSBL, focusRow);
                }
                // The data type picks which rates the dialog needs. "jsflqs", "cysldsqs" and
                // "sehshsj" send the VAT rate, "gjqs" sends the ratio, and "yjjsflqs" sends both
                // rates. closedCallBack writes the same fields back under the same mapping.
                if (datatype.equals("jsflqs") || datatype.equals("cysldsqs") || datatype.equals("sehshsj")) {
                    vatrate = (BigDecimal) this.getModel().getValue(VATRATE, focusRow);
                } else if (datatype.equals("gjqs")) {
                    jsbl = (BigDecimal) this.getModel().getValue(JSBL, focusRow);
                } else if (datatype.equals("yjjsflqs")) {
                    vatrate = (BigDecimal) this.getModel().getValue(VATRATE, focusRow);
                    yzvatrate = (BigDecimal) this.getModel().getValue(YZ_VATRATE, focusRow);
                }
                AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, datatype, vatrate, jsbl, yzvatrate);
                if (this.getModel().getDataEntityType().getAllFields().containsKey(EXRATEJSON)) {//是否存在该元素作为判断标准，规则模板新建界面没有该元素
                    String exratejson = (String) this.getModel().getValue(EXRATEJSON, focusRow);
                    advanceConfDto.setConvertExrateJson(exratejson);
                }
                // Passing this plugin makes the dialog's close callback come back to
                // closedCallBack here.
                operationConfigClick(advanceConfDto, args, entryentity, amountfield, tableEntityId, this.getView(),focusRow, ENTRY_ENTITY,this);
            }
        }
    }

    /**
     * Opens the filter-condition dialog modally, preloaded with the row's stored condition JSON
     * and its description, so an edit starts from the saved filter. The actionId becomes the close
     * callback's action id.
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield, String conditionjson, String actionId) {
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION));

        // The organization comes from a header field, not from the row; it and the rule type from
        // this form's own open parameters are forwarded only when present.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        // 条件配置是否必须选创建组织
        if (ORG_NULLABLE_ENTITY_NAME_LIST.contains(this.getView().getEntityId()) && org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "RuleTemplateNewPlugin_1", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    /**
     * Return data from either dialog is written to the grid's current row, not to the focus row
     * captured when the dialog opened. A null return leaves the row unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("set1".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                this.getModel().setValue(KEY_FILTERCONDITION, filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue(KEY_CONDITIONJSON, filterData.get("filtervalue"), currentRowIndex);
            }
        }
        if ("setadvancedconf1".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                this.getModel().setValue(ADVANCED_CONF, filterData.get("advancedconf"), currentRowIndex);
                this.getModel().setValue(ADVANCED_CONF_JSON, filterData.get("advancedconfjson"), currentRowIndex);
                // On these two forms the ratio is written only when the dialog returned one. The
                // "gjqs" branch below writes it whatever was returned.
                if (("tcvvt_tax_accessconfig".equalsIgnoreCase(this.getView().getEntityId()) ||
                        "tcvvt_qh_accessconfig".equalsIgnoreCase(this.getView().getEntityId())) && filterData.get("jsbl") != null) {
                    this.getModel().setValue(JSBL, filterData.get("jsbl"), currentRowIndex);
                }
                // The exchange-rate JSON comes back under CONVERT_RATE_JSON, the key
                // openAdvancedConfPage used to send it.
                if (this.getModel().getDataEntityType().getAllFields().containsKey(EXRATEJSON)) {//存在该元素作为判断标准，规则模板新建界面没有该元素
                    this.getModel().setValue(EXRATEJSON, filterData.get(CONVERT_RATE_JSON), currentRowIndex);
                }
                // Same data-type mapping as afterDoOperation, so each rate sent to the dialog is
                // the one written back.
                Object datatype = this.getModel().getValue(DATA_TYPE, currentRowIndex);
                if (datatype.equals("jsflqs") || datatype.equals("cysldsqs") || datatype.equals("sehshsj")) {
                    this.getModel().setValue(VATRATE, filterData.get("vatrate"), currentRowIndex);
                } else if (datatype.equals("gjqs")) {
                    this.getModel().setValue(JSBL, filterData.get("jsbl"), currentRowIndex);
                } else if (datatype.equals("yjjsflqs")) {
                    this.getModel().setValue(VATRATE, filterData.get("vatrate"), currentRowIndex);
                    this.getModel().setValue(YZ_VATRATE, filterData.get("yzvatrate"), currentRowIndex);
                }

            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Every other property is filtered by RuleTemplateService using this form's model and
        // view.
        String key = evt.getProperty().getName();
        if (!"leasecontractno".equals(key)) {//租赁合同号特殊处理，不走规则配置
            RuleTemplateService.setRuleConfig(evt, this.getModel(), this.getView());
        }
    }

    /**
     * Rebuilds the callback action id from the operate key by removing "setadvancedconf1" and
     * putting it back in front. A key "setadvancedconf1abc" yields suffix "abc" and action id
     * "setadvancedconf1abc", so a caller's own key still reaches its closedCallBack. No dialog
     * opens until an amount field is chosen.
     */
    public static void operationConfigClick(AdvanceConfDto advanceConfDto, AfterDoOperationEventArgs args, EntryGrid entryentity, DynamicObject amountfield, Long tableEntityId, IFormView formView, int focusRow, String entity, IFormPlugin plugin) {
        String entitySuffix = ((Donothing) args.getSource()).getOperateKey();
        entitySuffix = entitySuffix.replace("setadvancedconf1", "");
        if (amountfield == null) {
            formView.showTipNotification(ResManager.loadKDString("请先选择金额。", "RuleTemplateNewPlugin_2", "taxc-tcvvt", new Object[0]));
            return;
        }
        Long fieldEntityId = amountfield.getLong("id");
        //查询高级配置数据类型和访问配置关联关系
        QFilter tableFilter = new QFilter("id", "=", tableEntityId);
        QFilter fieldFilter = new QFilter("entryentity.id", "=", fieldEntityId);
        // Looks up the access logic of the chosen amount field inside the chosen data source. It
        // is sent to the dialog as advancedConfData, null when the field is not in that data source.
        DynamicObject obj = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.accesslogic", new QFilter[]{tableFilter, fieldFilter});
        openAdvancedConfPage(advanceConfDto, formView, focusRow, tableEntityId, entity, "setadvancedconf1" + entitySuffix,plugin, obj == null ? null : obj.getString("entryentity.accesslogic"));
    }


    /**
     * Opens the advanced-configuration dialog modally, copying each AdvanceConfDto value and the
     * access logic into custom parameters. The dialog's close event goes to the given plugin under
     * actionId.
     */
    public static void openAdvancedConfPage(AdvanceConfDto advanceConfDto, IFormView formView, int rowIndex, long entityId, String entityNumber, String actionId, IFormPlugin plugin, String accesslogic) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_advancedconf");
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", advanceConfDto.getTableNumber());
        // The entity number sent is the DTO's table number.
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 获取高级配置数据类型和数据
        formshowParameter.getCustomParams().put("advancedConfData", accesslogic);
        formshowParameter.getCustomParams().put("advancedConfValue", advanceConfDto.getAdvancedconfjson());
        formshowParameter.getCustomParams().put("datatype", advanceConfDto.getDatatype());
        formshowParameter.getCustomParams().put("vatrate", advanceConfDto.getVatrate());
        formshowParameter.getCustomParams().put("yzvatrate", advanceConfDto.getYzvatrate());
        formshowParameter.getCustomParams().put("jsbl", advanceConfDto.getJsbl());
        formshowParameter.getCustomParams().put("advanceconfKey", advanceConfDto.getAdvanceconfKey());
        formshowParameter.getCustomParams().put(CONVERT_RATE_JSON, advanceConfDto.getConvertExrateJson());
        formshowParameter.getCustomParams().put("onlyRead", advanceConfDto.getOnlyRead());
        formshowParameter.getCustomParams().put("differenceinvoice", advanceConfDto.getDifferenceInvoice());
        formView.showForm(formshowParameter);
    }
}
