/*
 * Runs a two-step tax declaration page for one tax organization and one tax period. Step 1 shows a
 * list of report forms to choose from, and step 2 embeds the declaration form, which is built from
 * a request model. The header fields (org, report type, tax authority, start and end date) live in
 * the model. The page cache carries VIEW/EDIT status, the highest step reached, the child page id,
 * confirm scenes and one-shot flags from one request to the next. Property changes, step clicks,
 * toolbar operations and confirm callbacks all validate through checkBeforeOpt and then call
 * showInnerTbPage, which rebuilds the child's parameters, redraws the step bar and buttons, and
 * shows the child. Saving writes the selection record and cell adjustments (saveStepOne), then
 * calls the child plugin's saveClick through reflection (saveDeclare); edit locks are taken in
 * edit and released on save, on cancel and on page release.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareRequestServiceImpl;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.finance.TcvvtInitReportDataBusinessImpl;
import kd.taxc.tcvvt.business.finance.TcvvtLicenseCheckBusinessImpl;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.constant.TaxStepsConstant;
import kd.taxc.tcvvt.common.enums.CheckReportEnum;
import kd.taxc.tcvvt.common.enums.DeclarePageType;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.helper.TcvvtDeclareServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.datasource.TcvvtEngineUtils;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.step.IStatusService;
import kd.taxc.tcvvt.formplugin.facility.DeclareCheckFacility;
import kd.taxc.tcvvt.formplugin.status.StatusServiceReport;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also acts as the F7 listener of the org field, so the organization picker only offers
 * organizations that the declaration can be compiled for.
 */
public class TcvvtMainPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Shared by all instances; errors from loading, saving and engine runs are written here rather
     * than thrown to the client.
     */
    private static Log logger = LogFactory.getLog(TcvvtMainPlugin.class);
    private static final String REPORTTYPE = "reporttype";
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final String BAR= "toolbarap";
    private static final String TOOL_BAR_DECLARE = "toolbarapdeclare";

    private static final String CONTENT_TAB = "tabcontent";
    private static final String ORGID_KEY = "orgid";
    private static final String NEXT_KEY = "next";
    private static final String FORWARD_KEY = "forward";
    private static final String EDIT_KEY = "edit";
    private static final String SAVE_KEY = "save";
    private static final String CANCEL_EDIT = "cancel_edit";
    private static final String CLOSE_KEY = "close";
    private static final String REDUCE_KEY = "reduce_key";
    private static final String ACTION_STATUS = "actionStatus";
    private static final String SUBMIT_KEY = "submit";
    private static final String CANCEL_SUBMIT = "cancel_submit";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT = "unaudit";
    private static final String RECALC_KEY = "recalc";
    private static final String INIT_KEY = "init";
    private static final String ORG_SEL = "org";
    private static final String TAXAUTHORITY = "taxauthority";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String FOCUS_PAGE = "focuspage";
    private static final String STATUS = "status";
    /**
     * Child page cache key holding cell values refreshed by the engine: recalCallBack fills it
     * from queryData and saveDeclare reads it.
     */
    private static final String CACHE_UPDATA_CELLID_SAVE = "updata_cellid_save";
    /**
     * Child page cache key for the serialized DeclareRequestModel; saveDeclare reads it, sets
     * refresh on it and writes it back before the child saves.
     */
    private static final String CACHE_DECLARE_REQUEST = "declareRequest";
    /**
     * Key for the serialized DeclareResponseModel, used both in the child page cache and in the
     * map passed to showInnerTbPage after initialization.
     */
    private static final String CACHE_DECLARE_DATA = "declareData";
    /**
     * Highest step number shown so far in this page; showInnerTbPage only raises it, and getStatus
     * falls back to it when no selection record exists.
     */
    private static final String MAX_STATUS = "maxStatus";
    private static final String NUMBER = "number";
    private static final String TYPE = "type";
    private static final String FR0005 = "FR0005";
    /**
     * In the page cache, "1" makes saveDeclare replace the finance init record; in a customCalMap,
     * "1" forces showInnerTbPage to treat the period as initialized.
     */
    private static final String ISINIT = "isInit";
    private static final String MIDDLESBBID = "middlesbbid";
    private static final String CURRENTSBBID = "currentsbbid";
    private static final String TCVVT_FINANCE_INIT_RECORD = "tcvvt_finance_init_record";
    public static final String TCVVT_MESSAGE = "tcvvt_message";
    /**
     * Confirm scene written by showConfirm and read, then removed, by reduceCallBack to decide
     * where the page goes after the dialog.
     */
    private static final String SHOW_CONFIRM_SCENE = "show_confirm_scene";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SELECTIDS = "selectids";
    private static final String CHECK_RESULT_LIST = "checkResultList";

    /**
     * Template types that initData accepts; the first entry is also the type used to find the
     * latest declaration whose id becomes "kjzzsbbid" for FR0005 templates.
     */
    private static final List<String> INITREPORTTYPELIST = new ArrayList<String>(){{add("FR0002"); add("FR0003");}};

    /**
     * Buttons per "<step>-<status>" key; for example "2-VIEW" shows edit, submit, audit, close and
     * forward. The union of all four lists is what hideAllButton hides and setButtonVisible
     * toggles; cancel_submit and unaudit are in none of the lists and are only switched in the
     * step 2 VIEW branch.
     */
    private Map<String, List<String>> btnMap = new HashMap<String, List<String>>() {{
        put("1-VIEW", Arrays.asList(new String[]{EDIT_KEY, CLOSE_KEY,  NEXT_KEY}));
        put("2-VIEW", Arrays.asList(new String[]{EDIT_KEY, SUBMIT_KEY,AUDIT_KEY,  CLOSE_KEY, FORWARD_KEY}));
        put("1-EDIT", Arrays.asList(new String[]{RECALC_KEY, CANCEL_EDIT, NEXT_KEY,INIT_KEY}));
        put("2-EDIT", Arrays.asList(new String[]{SAVE_KEY, RECALC_KEY, CANCEL_EDIT,FORWARD_KEY, INIT_KEY}));
    }};

    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TCVVT_MAIN_ADJUST = "tcvvt_main_adjust";

    /**
     * Step number string mapped to the page type shown for that step; its size is the step count
     * used for step-bar listeners, step highlighting and the "totalsteps" child parameter.
     */
    private Map<String, DeclarePageType> declarePageMap = new HashMap<>();

    private Map<String, DeclarePageType> getDeclarePageMap() {
        return declarePageMap;
    }

    private void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    /**
     * Status service whose filters and status record back getStatus, saveStepOne and
     * createShowParameter; its class name is passed to the child as "statusclass".
     */
    private IStatusService statusService;

    private IStatusService getStatusService() {
        return statusService;
    }

    private void setStatusService(IStatusService statusService) {
        this.statusService = statusService;
    }

    /**
     * Fills both per-instance fields once, before any form event, so every handler sees the same
     * step map and status service.
     */
    public TcvvtMainPlugin() {
        setDeclarePageMap(TaxStepsConstant.getTcvvtReport());
        setStatusService(new StatusServiceReport());
    }

    /**
     * Only the org property gets extra filtering. The list is limited to orgs in tctb_tax_main
     * with istaxpayer true, taxorg status "1" and billstatus "C", narrowed again by the
     * category-info lookup, and the id filter is appended to any filters the list already has.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getProperty() instanceof OrgProp) {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();

            QFilter istaxpayerQ = new QFilter("taxorg.istaxpayer", QCP.equals, true);
            QFilter statusQ = new QFilter("taxorg.status", QCP.equals, "1");
            QFilter billStatusQ = new QFilter("billstatus", QCP.equals, "C");
            DynamicObjectCollection col = QueryServiceHelper.query(TCTB_TAX_MAIN, "taxorg", new QFilter[]{istaxpayerQ, statusQ,billStatusQ});
            // Collects the taxorg ids of every matching tax main row; an empty result produces an
            // "id in" filter over an empty list.
            List<Long> idList = col.stream().map(o -> o.getLong("taxorg")).collect(Collectors.toList());

            List<Long> ids = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgIds(idList);
            QFilter idQ = new QFilter("id", "in", ids);

            formShowParameter.getListFilterParameter().getQFilters().add(idQ);
        }
    }

    /**
     * Before closing, asks whether to save when step 2 holds unsaved edits in edit mode. Closing
     * goes ahead when the header fails validation, when a previous dialog already set
     * "hasShowCloseModal", in VIEW status, on step 1, or when any exception is caught and logged.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
            String reportType = (String) getModel().getValue(REPORTTYPE);
            Long taxauthority = getModel().getValue(TAXAUTHORITY) == null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getLong("id");
            Date startdate = (Date) getModel().getValue("startdate");
            Date enddate = (Date) getModel().getValue("enddate");
            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            //校验 税务 组织 日期
            boolean check = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, false, false);
            if(!check){
                return;
            }
            // The return fires when the cache flag is "Y"; closePageCallBack and the cancel paths
            // set it before calling close so their own close is not asked about again.
            boolean hasNotShowCloseModal = !"Y".equalsIgnoreCase(getPageCache().get("hasShowCloseModal"));
            if (!hasNotShowCloseModal) {
                return;
            }
            // With checkAllPage true, both the step 2 cell edits and the step 1 selection count as
            // changes.
            boolean checkDataChange = checkModelDataHasChanged(true, orgId, sksqq, sksqz);

            String status = getPageCache().get(ACTION_STATUS);
            String focusPage = (String) getModel().getValue(FOCUS_PAGE);
            if (checkDataChange && !Objects.equals(status, OperationStatus.VIEW.name()) && !"1".equals(focusPage)) {
                String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存？" + "\r\n" + "若不保存，将丢失这些更改。", "TcvvtMainPlugin_0", "taxc-tcvvt", new Object[0]);
                String cancelDesc = ResManager.loadKDString("确认取消", "TcvvtMainPlugin_1", "taxc-tcvvt", new Object[0]);
                String okDesc = ResManager.loadKDString("保存并关闭", "TcvvtMainPlugin_2", "taxc-tcvvt", new Object[0]);
                // Cancels this close; closePageCallBack, reached under CLOSE_KEY, either saves and
                // closes or closes without saving.
                showConfirm(CLOSE_KEY, mainDesc, cancelDesc, okDesc, "close");
                e.setCancel(true);
            }
        } catch (Exception ex) {
            logger.error("关闭出现异常，跳过异常:",ex.getMessage());
        }
    }


    /**
     * Maps a report-type code to a period name for initStartAndEndDate: "ajsb" to season, "ansb"
     * to year, "aysb" to month. A null argument reads the model, and any other code returns a
     * single space, which reaches the default branch there and clears both dates.
     */
    private String getTaxLimits(String reporttype) {
        if (null == reporttype) {
            reporttype = (String) getModel().getValue(REPORTTYPE);
        }
        if ("ajsb".equals(reporttype)) {
            return "season";
        } else if ("ansb".equals(reporttype)) {
            return "year";
        } else if ("aysb".equals(reporttype)) {
            return "month";
        }
        return " ";
    }

    @Override
    public void registerListener(EventObject e) {
        // 姿态条按钮绑定事件
        for(int step=1; step<=declarePageMap.size(); step++){
            // Registers status1 through statusN, where N is the size of the step map; with two
            // steps the keys are status1 and status2, which click parses back into a step number.
            this.addClickListeners(new String[]{STATUS+step});
        }
        // 操作按钮绑定事件
        this.addItemClickListeners(new String[]{BAR,TOOL_BAR_DECLARE});

        // Connects beforeF7Select to the org picker; without this the picker lists every org.
        OrgEdit orgEdit = this.getView().getControl(ORG_SEL);
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Handles clicks on the step bar. The header must be complete and the org licensed, and an
     * imported period ignores clicks. Clicking the current step does nothing, step 2 runs
     * nextStep, and step 1 validates the header directly and then runs forwardStep.
     */
    @Override
    public void click(EventObject evt) {
        String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
        Date startdate = (Date) getModel().getValue("startdate");
        Date enddate = (Date) getModel().getValue("enddate");
        String reportType = (String) getModel().getValue(REPORTTYPE);
        Long taxauthority = getModel().getValue(TAXAUTHORITY) == null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getLong("id");

        if (orgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_3", "taxc-tcvvt", new Object[0]));
            return;
        }

        if (!(startdate != null && enddate != null)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (reportType == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“申报类型”。", "TcvvtMainPlugin_5", "taxc-tcvvt", new Object[0]));
            return;
        }
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        // Import status is read before the license check but only acted on after it, so an
        // unlicensed org sees the license error even for an imported period.
        boolean isImport = MainReportUtil.isImport(orgId,sksqq,sksqz);
        try {
            TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
            return;
        }
        if(isImport){
            return;
        }
        // Only step-bar controls are handled here; their keys are "status" followed by the step
        // number, so "status2" yields step "2".
        String key = ((Control) evt.getSource()).getKey();
        if (key.startsWith(STATUS)) {
            String step = key.replace(STATUS, "");
            String focuspage =  (String) getModel().getValue(FOCUS_PAGE);
            if(step.equals(focuspage)){
                return;
            }
            if ("2".equals(step)) {
                nextStep(orgId, taxauthority, sksqq, sksqz, reportType);

            } else if("1".equals(step)){
                // Unlike nextStep, this calls checkOrgAndDate directly without the catch that
                // checkBeforeOpt wraps around it.
                DeclareCheckFacility.checkOrgAndDate(null, orgId, taxauthority, reportType,
                        DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz), this.getView());
                forwardStep(orgId, sksqq, sksqz);
            }
        }
    }

    /**
     * Hides every button named in btnMap; afterCreateNewData calls it first so nothing is
     * clickable until a step has been shown.
     */
    private void hideAllButton(){
        Set<String> totalBtns = new HashSet<>();
        btnMap.forEach((key,value)-> totalBtns.addAll(value));
        for(String btn:totalBtns){
            this.getView().setVisible(false, new String[]{btn});
        }
    }

    /**
     * Applies button visibility for a step and status, then adjusts it by the declaration's
     * billstatus and datatype, by zero-declaration status and by the host app. Later rules
     * override earlier ones, so the order of the blocks matters.
     */
    private void setButtonVisible(String focuspage,String actionStatus,DynamicObject nsrxx){
        Set<String> totalBtns = new HashSet<>();
        String appId = getView().getFormShowParameter().getAppId();
        btnMap.forEach((key,value)-> totalBtns.addAll(value));
        // The list for the current key decides the baseline: each button in the union is shown
        // only if this list contains it.
        List<String> stepBtns = btnMap.get(focuspage +"-"+actionStatus);
        for(String btn:totalBtns){
            this.getView().setVisible(stepBtns.contains(btn), new String[]{btn});
        }
        // In VIEW on step 1, edit stays visible only for billstatus "A", the only status that edit
        // and checkBeforeOpt accept.
        if(OperationStatus.VIEW.name().equals(actionStatus)){
            if("1".equals(focuspage)){
                if(nsrxx != null){
                    String billstatus = nsrxx.getString("billstatus");
                    if(!"A".equalsIgnoreCase(billstatus)){
                        getView().setVisible(Boolean.FALSE,new String[]{EDIT_KEY});
                    }
                }
            }else{
                // In VIEW on step 2, billstatus "B" offers audit or cancel-submit, "C" offers only
                // unaudit, and any other status offers edit and submit. Submit stays visible but
                // disabled in "B", and audit stays visible but disabled in "C".
                if(nsrxx != null){
                    String billstatus = nsrxx.getString("billstatus");
                    if("B".equals(billstatus)){
                        getView().setVisible(Boolean.FALSE,new String[]{EDIT_KEY,UNAUDIT,INIT_KEY});
                        getView().setEnable(Boolean.FALSE,new String[]{SUBMIT_KEY});
                        getView().setVisible(Boolean.TRUE,new String[]{SUBMIT_KEY,CANCEL_SUBMIT,AUDIT_KEY});
                        getView().setEnable(Boolean.TRUE,new String[]{AUDIT_KEY,CANCEL_SUBMIT});
                    }else if("C".equals(billstatus)){
                        getView().setVisible(Boolean.FALSE,new String[]{EDIT_KEY,SUBMIT_KEY,CANCEL_SUBMIT,INIT_KEY});
                        getView().setEnable(Boolean.FALSE,new String[]{AUDIT_KEY});
                        getView().setVisible(Boolean.TRUE,new String[]{AUDIT_KEY,UNAUDIT});
                        getView().setEnable(Boolean.TRUE,new String[]{UNAUDIT});
                    }else{
                        getView().setVisible(Boolean.FALSE,new String[]{CANCEL_SUBMIT,AUDIT_KEY,UNAUDIT});
                        getView().setVisible(Boolean.TRUE,new String[]{EDIT_KEY,SUBMIT_KEY});
                        getView().setEnable(Boolean.TRUE,new String[]{SUBMIT_KEY,INIT_KEY});
                    }
                }
                }

        }


        // A declaration with datatype "2" hides the two flex panels; any other datatype, or no
        // declaration, shows them.
        if(nsrxx != null && "2".equalsIgnoreCase(nsrxx.getString("datatype"))){
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap7"});
        }else{
            getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap", "flexpanelap7"});
        }

        // Recalculate and initialize need a saved declaration and are never offered on step 1.
        if(nsrxx==null || "1".equalsIgnoreCase(focuspage)){
            getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY,INIT_KEY});
        }

// 免申报设置按钮都不可用
        Date skssqq = (Date) getModel().getValue(START_DATE);
        Date skssqz = (Date) getModel().getValue(END_DATE);
        // For a zero-declaration org in this period, the editing buttons are disabled even when
        // the rules above made them visible.
        if(MainReportUtil.isZeroDeclareOrg(getModel().getDataEntity().getString("org.id"),skssqq,skssqz)){
            getView().setEnable(Boolean.FALSE, new String[]{EDIT_KEY,RECALC_KEY,CANCEL_EDIT,INIT_KEY});
        }else{
            getView().setEnable(Boolean.TRUE, new String[]{EDIT_KEY,RECALC_KEY,CANCEL_EDIT,INIT_KEY});
        }

// 任务中心
        if ("wftask".equalsIgnoreCase(appId)) {
            // When opened from the "wftask" app, the whole toolbar is hidden and the header fields
            // are locked, so the page stays on the period it was opened for.
            getView().setVisible(Boolean.FALSE, new String[]{"toolbarapflex"});
            getView().setEnable(Boolean.FALSE, new String[]{"org", "reporttype", "startdate", "enddate"});
        }
    }

    /**
     * Fills the header of a new page and opens the first step. Organization, report type, tax
     * authority and dates are set in that order, because each later value is looked up from the
     * earlier ones, and the dates depend on the report type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            String appId = getView().getFormShowParameter().getAppId();
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, getView().getEntityId(), null);
            hideAllButton();
            // With no permitted org nodes the page stays empty with all buttons hidden.
            if (nodeList.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "TcvvtMainPlugin_6", "taxc-tcvvt", new Object[0]));
                return;
            }
            String orgId = setOrgId(nodeList);
            String reportType = setReportType(orgId);
            Long taxauthority = setTaxauthority(orgId);
            // Passing false lets "skssqq" and "skssqz" custom parameters override the computed
            // period.
            initStartAndEndDate(false);
            Date startdate = (Date) getModel().getValue("startdate");
            Date enddate = (Date) getModel().getValue("enddate");
            String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
            String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");

            // A "billno" custom parameter wins; otherwise a number is generated by the code rule
            // from the end date and org.
            Object billno = customParams.get("billno");
            if (ObjectUtils.isEmpty(billno)) {
                getModel().setValue("billno", getBillno(enddate, orgId));
            } else {
                getModel().setValue("billno", billno.toString());
            }
            zeroDeclareCheckAndTipNotification(orgId,startdateStr,enddateStr);
            boolean isImport = MainReportUtil.isImport(orgId,startdateStr,enddateStr);
            // The selection must be in the model before showInnerTbPage, which passes SELECTIDS to
            // the child.
            setSelectIds(orgId,startdateStr,enddateStr);
            // Links opened as hyperlinks and imported periods go straight to step 2; everything
            // else starts on step 1.
            if (customParams.containsKey("isHyperLinkClick") || isImport) {
                showInnerTbPage("2", orgId,null);
            } else {
                showInnerTbPage("1", orgId,null);
            }
            // Run after the page is shown, only to show a validation message; both outcomes
            // return.
            boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, startdateStr, enddateStr, true, false);
            if (checkResult) {
                // 加载页面
                return;
            }
        } catch (Exception ex) {
            // Matches by simple class name, so only exceptions whose class is KDBizException
            // itself are handled here. The "nsrxxReviewed" and "allRequiredField" codes show their
            // own message, other codes return silently, and other exceptions are logged with a
            // generic message.
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                    return;
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
                return;
            }
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("编制报表加载页面出现异常：{}", exceptionStackTraceMessage);
            this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
        }
    }

    /**
     * Takes the "taxoffice" of the first tax main row for this org in the CHN tax system and
     * writes it to the model, or writes null when there is no row.
     */
    private Long setTaxauthority(String orgId) {
        Long taxauthorityid = null;
        TaxResult<DynamicObjectCollection> result = TaxcMainDataServiceHelper.queryTaxcMainByCustomFilter(Collections.singletonList(Long.parseLong(orgId)),TaxationsysMappingEnum.CHN.getId(),"taxoffice",null,null);
        if(!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())){
            DynamicObject dyo =  result.getData().get(0);
            taxauthorityid = dyo.getLong("taxoffice");
        }
        getModel().setValue(TAXAUTHORITY, taxauthorityid);
        return taxauthorityid;
    }

    /**
     * Chooses the starting org. An "orgid" custom parameter wins. Otherwise the permitted nodes
     * are reduced to taxpayer orgs the user has permission for, and the first of them is used only
     * when the list is non-empty and lacks the current org. For example, with list [101, 102] and
     * current org 102 it keeps 102, and with current org 300 it picks 101.
     */
    private String setOrgId(List<TreeNode> nodeList) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String currOrgId;
        if (customParams.get(ORGID_KEY) != null) {
            getModel().setValue(ORG_SEL, customParams.get(ORGID_KEY).toString());
            currOrgId = customParams.get(ORGID_KEY).toString();
        }else{
            List<Long> orgIds = nodeList.stream().filter(node -> StringUtil.isNotEmpty(node.getId())).map(o -> Long.valueOf(o.getId())).collect(Collectors.toList());

            List<Long> list = OrgServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), orgIds);
            if(ObjectUtils.isNotEmpty(list) && !list.contains(RequestContext.get().getOrgId())){
                getModel().setValue(ORG_SEL, list.get(0));
                currOrgId = String.valueOf(list.get(0));
            }else{
                getModel().setValue(ORG_SEL, RequestContext.get().getOrgId());
                currOrgId = String.valueOf(RequestContext.get().getOrgId());
            }
        }
        return currOrgId;
    }

    /**
     * 获取有权限的一般纳税人组织
     */
    private List<Long> getIsTaxpayerOrg() {
        // When permissions are limited to a non-empty set, only taxpayer orgs in that set are
        // returned; full permission or an empty set falls back to all taxpayer orgs. The result is
        // an empty list rather than null when nothing matches.
        HasPermOrgResult hasPermOrgResult =PermissionUtils.getAllPermOrgs(getView());
        List<Long> taxOrgs;
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
            taxOrgs=TcvvtTaxOrgCommonBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(hasPermOrgResult.getHasPermOrgs());
        } else {
            taxOrgs = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer();
        }
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs;
    }

    /**
     * Reacts to header edits. selectids, focuspage and templatetype changes return at once. Org,
     * report type and date changes first update dependent fields, then fall through to clearing
     * the template type, re-validating and reopening step 1 or 2 for the new header.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null || changeData.length == 0) {
            return;
        }
        switch (e.getProperty().getName()) {
                case SELECTIDS:
                    return;
                case FOCUS_PAGE:
                    return;
                case "templatetype":
                    return;
                case ORG_SEL:
                    // For a new org the report type and tax authority are re-derived and the
                    // zero-declaration tip is shown for the current dates; clearing the org shows
                    // an error and stops.
                    DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                    this.getView().getModel().setValue(ORG_SEL, newOrg);
                   if (null !=newOrg){
                    String neworgid = newOrg.getString("id");
                    setReportType(neworgid);
                    setTaxauthority(neworgid);
                    Date startdate = (Date) getModel().getValue("startdate");
                    Date enddate = (Date) getModel().getValue("enddate");
                    String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
                    String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
                    zeroDeclareCheckAndTipNotification(neworgid,startdateStr,enddateStr);
                }else{
                       this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。","TcvvtMainPlugin_3",  "taxc-tcvvt", new Object[0]));
                       return;
                   }
                    break;
                case REPORTTYPE:
                    this.getView().getModel().setValue(REPORTTYPE, changeData[0].getNewValue());
                    // "reporttypeChanged" empty or "false" means this change must not reset the
                    // dates: empty means the first load, and "false" means setReportTypeBy caused
                    // the change from the dates themselves. Either case stores "true", so the next
                    // change by the user resets the period.
                    if (!ObjectUtils.isEmpty(getPageCache().get("reporttypeChanged")) && !getPageCache().get("reporttypeChanged").equalsIgnoreCase("false")) {
                        initStartAndEndDate(true);
                    } else {// 初始加载不初始化日期
                        getPageCache().put("reporttypeChanged", "true");
                    }
                    break;
                case START_DATE:
                    // initStartAndEndDate sets this one-shot flag when it changes the start date
                    // itself; the flag is removed here so its own change does not re-derive the
                    // report type.
                    if ( StringUtil.isNotEmpty(getPageCache().get("code_change_start2"))) {
                        getPageCache().remove("code_change_start2");
                        return;
                    }
                     Date startDate = (Date) changeData[0].getNewValue();
                     Date endDate = (Date) getModel().getValue("enddate");
                    this.getView().getModel().setValue(START_DATE, startDate);
                    if(startDate == null){
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
                        return;
                    }
                    // The report type is re-derived from the date pair; a pair that is not a whole
                    // month, quarter or year stops here and does not reload the page.
                    if(!setReportTypeBy(startDate,endDate)){
                        return;
                    }
                    break;
                case END_DATE:
                    // Same one-shot skip as for the start date, for a change made by
                    // initStartAndEndDate.
                    if ( StringUtil.isNotEmpty(getPageCache().get("code_change_end2"))) {
                        getPageCache().remove("code_change_end2");
                        return;
                    }
                     endDate = (Date) changeData[0].getNewValue();
                     startDate = (Date) getModel().getValue("startdate");
                    this.getView().getModel().setValue(END_DATE, endDate);
                    if(endDate == null){
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
                        return;
                    }
                    if(!setReportTypeBy(startDate,endDate)){
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Clearing templatetype first makes the page drop the previous template before the new
            // header is applied.
            getView().getModel().setValue("templatetype", null);
            Date startdate = (Date) getModel().getValue(START_DATE);
            Date enddate = (Date) getModel().getValue(END_DATE);
            String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
            Long taxauthority = getModel().getValue(TAXAUTHORITY)==null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getLong("id");
            TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
            if (orgId != null && startdate != null && enddate != null) {
                // The Date overload formats the dates and reports problems as notifications; a
                // failed check leaves the current child page in place.
                boolean flag =checkBeforeOpt(orgId,taxauthority, (String) getModel().getValue(REPORTTYPE), startdate, enddate,true,false);
                if (!flag){
                    return;
                }
                String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
                String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
                // The selection is recomputed for the new org and period before a step is shown,
                // because the child receives it as a parameter.
                setSelectIds(orgId,startdateStr,enddateStr);
                boolean isImport = MainReportUtil.isImport(orgId,startdateStr,enddateStr);
                if (isImport) {
                    showInnerTbPage("2",orgId,null);
                }else{
                    showInnerTbPage("1",orgId,null);
                    }
            }
    }


    /**
     * Writes the report-form selection for the period into SELECTIDS as a JSON array of ids in
     * ascending order. A saved selection record is used when one exists. Otherwise the candidates
     * are the check reports of the period's template type, limited by the org's submission forms
     * when any are configured, or all selected when there are two or more. Otherwise the array is
     * empty.
     */
    private void setSelectIds(String orgId, String startdateStr, String enddateStr) {
        DynamicObject tcvvtMessage = MainReportUtil.getTcvvtMessage(orgId,startdateStr,enddateStr);
        List<Long> ids = new ArrayList<>();
        if(tcvvtMessage != null){
         // Sorting matters because checkStepOneDataChanged compares JSON text; for example [13,
         // 12] is stored as "[12,13]".
         ids = tcvvtMessage.getDynamicObjectCollection("entryentity").stream()
                .map(s -> Long.parseLong(s.get("selectid").toString()))
                .sorted()
                .collect(Collectors.toList());
        }else {
            DynamicObject template = MainReportUtil.getTemplateType(orgId,startdateStr,enddateStr);
            logger.info("template-------"+template);
            // Without a template, or one without a number, the filter is type equals the empty
            // string.
            QFilter typeFilter = new QFilter("type", QCP.equals,ObjectUtils.isNotEmpty(template) && ObjectUtils.isNotEmpty(template.getString("number"))?template.getString("number"):"");
            DynamicObjectCollection dynamicObjects =  QueryServiceHelper.query("tcvvt_check_report", "id", new QFilter[]{typeFilter}, "id");
            // 如果符合条件的表格大于等于两个，则默认勾选符合条件的表格
            DynamicObject cwbbCategoryInfo = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
            // Submission forms are a comma-separated list of CheckReportEnum constant names; an
            // empty string splits to a single empty item, which is filtered out.
            String submissionform = "";
            if(!ObjectUtils.isEmpty(cwbbCategoryInfo)){
                submissionform = cwbbCategoryInfo.getString("submissionform");
            }
            String[] forms  = submissionform.split(",");
            List<String> nonEmptyForms = Arrays.stream(forms).filter(o->!ObjectUtils.isEmpty(o)).collect(Collectors.toList());
            if(!ObjectUtils.isEmpty(nonEmptyForms)){
                List<Long> allIds = dynamicObjects.stream().map(o->o.getLong("id")).collect(Collectors.toList());
                List<Long> selectIds = new ArrayList<>();
                String[] split = submissionform.split(",");
                for(String s : split){
                    if(!ObjectUtils.isEmpty(s)){
                        // valueOf throws IllegalArgumentException for a code with no constant of
                        // that name; nothing here catches it.
                        CheckReportEnum checkReportEnum = CheckReportEnum.valueOf(s);
                        if(!ObjectUtils.isEmpty(checkReportEnum)){
                            selectIds.addAll(checkReportEnum.getReportIds());
                        }
                    }
                }
                //求交集
                allIds.retainAll(selectIds);
                // The result keeps only candidates that one of the forms also lists. For example,
                // candidates [11, 12, 13] and form ids [12, 13, 20] give [12, 13], in candidate
                // order.
                ids = allIds;
            }else  if(dynamicObjects!=null && dynamicObjects.size()>=2){
                for(DynamicObject dynamicObject:dynamicObjects){
                    ids.add(dynamicObject.getLong("id"));
                }
            }
        }
        // 将List<Long>列表转换为JSON字符串
        String listSelectedJsonStr = SerializationUtils.toJsonString(ids);
        // 设置模型值
        getModel().setValue(SELECTIDS, listSelectedJsonStr);
    }

    /**
     * Moves from step 1 to step 2. It validates the header, requires at least one selected form in
     * edit mode, runs the calculation engine when no declaration exists yet for a
     * non-zero-declaration org, stores the selection, and opens step 2 with a map of formula keys
     * to amounts.
     */
    private void nextStep(String orgId, Long taxauthority,String startdate,String enddate,String reportType) {
        try {
            boolean check = checkBeforeOpt(orgId, taxauthority, reportType, startdate, enddate, true,false);
            if(!check){
                return;
            }
            String actionStatus = getPageCache().get(ACTION_STATUS);
            String policypageid = getPageCache().get("declarepageid");
            // The step 1 child registered under "declarepageid" is a list page; its "billlistap"
            // rows are the forms the user ticked.
            BillList billlistap = (BillList) this.getView().getView(policypageid).getControl("billlistap");
            Object[] primaryKeyValues = billlistap.getSelectedRows().getPrimaryKeyValues();
            // In VIEW the list selection is not read, so SELECTIDS keeps the selection stored for
            // the period.
            if(OperationStatus.EDIT.name().equals(actionStatus) && (primaryKeyValues == null ||primaryKeyValues.length == 0)){
                this.getView().showErrorNotification(ResManager.loadKDString("请先勾选需报送的表单。", "TcvvtMainPlugin_8", "taxc-tcvvt", new Object[0]));
                return;
            }

            DynamicObject queryNsrxx = MainReportUtil.queryNsrxx(orgId, startdate, enddate);
            List<DynamicObject> accountList = new ArrayList<>();
            // The engine only runs for a period with no declaration, so going forward again to an
            // existing declaration reuses its saved values; zero-declaration orgs skip it.
            if (queryNsrxx == null && !MainReportUtil.isZeroDeclareOrg(orgId)) {
                boolean calDataResult = calData(orgId, startdate, enddate, accountList);
                if (!calDataResult) {
                    this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
                    return;
                }
            }
            if(OperationStatus.EDIT.name().equals(actionStatus)){
                // The selection is sorted and serialized the same way as in setSelectIds, so
                // unchanged selections compare equal later.
                List<Long> ids = Arrays.stream(primaryKeyValues)
                        .map(m->Long.parseLong(m.toString()))
                        .sorted()
                        .collect(Collectors.toList());
                // 将List<Long>列表转换为JSON字符串
                String listSelectedJsonStr = SerializationUtils.toJsonString(ids);
                // 设置模型值
                getModel().setValue(SELECTIDS, listSelectedJsonStr);
            }
            // Maps each engine result's formula key to its fetched amount; when the engine did not
            // run, the map starts empty.
            HashMap<String, String> customCalMap = new HashMap<>();
            accountList.forEach(m -> {
                customCalMap.put(m.getString("formulakey"), m.getString("fetchamount"));
            });
            DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
            // Template, type and number are read without a null check; the formula query takes the
            // period's template type.
            QFilter taxTypeFilter = new QFilter("taxtype", QCP.equals, template.getString("type.number"));
            QFilter formulaname = new QFilter("formula", QCP.like, "{P%");
            QFilter formulaTypeFilter = new QFilter("formulatype", QCP.equals, "1");
            // Formulas of this tax type whose text starts with "{P" and whose formulatype is "1"
            // are the ones the engine can fill.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter,formulaname,formulaTypeFilter});
            for (DynamicObject dynamicObject:dynamicObjectCollection){
                // Any such formula without an engine value gets "0.00", so every one of these keys
                // reaches the request model.
                if (!customCalMap.containsKey(dynamicObject.getString("formulakey"))){
                    customCalMap.put(dynamicObject.getString("formulakey"), "0.00");
                }
            }
            showInnerTbPage("2", orgId, customCalMap);
        }  catch (Exception ex) {

            // Same KDBizException handling as afterCreateNewData: two error codes show their
            // message, other codes are silent, and other exceptions are logged with a generic
            // message.
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if("allRequiredField".equalsIgnoreCase(code)){
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else{ String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("用户点击下一步出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));}
        }
    }

    /**
     * Runs the calculation engine for one org and period and appends its result rows to
     * accountList. It returns true only when execute returns normally; any Throwable rolls back
     * the new transaction, shows a timeout or general error, and returns false.
     */
    private boolean calData(String orgId, String startdate, String enddate, List<DynamicObject> accountList) {
        // 计算
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
        // 计算 - 获取标准
        DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
        // The declare type is the template's type number; the engine also receives this page's
        // cache.
        engineModel.setDeclareType(template.getString("type.number"));
        engineModel.setPageCache(getPageCache());

        List<EngineModel> engineModels = new ArrayList<>();
        engineModels.add(engineModel);

        // 计算 加缓存
        try (TXHandle h = TX.requiresNew()) {
            // TX.requiresNew keeps the engine's writes in their own transaction, so a rollback
            // here does not undo the caller's work, and the handle closes when the try block ends.
            try {
                accountList.addAll(TcvvtEngineUtils.execute(RequestContext.getOrCreate(), engineModels));
                return true;
            } catch (Throwable t) {
                h.markRollback();
                logger.error("计算出现异常:" + t);
                if (t instanceof TimeoutException) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计算超时，请稍后重试。", "TcvvtMainPlugin_9", "taxc-tcvvt", new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_10", "taxc-tcvvt", new Object[0]));
                }
                return false;
            }
        }
    }

    /**
     * Goes back to step 1. In VIEW it goes straight back. In EDIT it asks to save only when step 2
     * has unsaved cell edits; selection changes alone do not trigger the dialog.
     */
    private void forwardStep(String orgId, String sksqq, String sksqz) {

        if(OperationStatus.VIEW.name().equalsIgnoreCase(getPageCache().get(ACTION_STATUS))){
            showInnerTbPage("1",orgId,null);
            return;
        }

        boolean checkModelDataChange = checkModelDataHasChanged(false, orgId, sksqq, sksqz);
        if (!checkModelDataChange) {
            showInnerTbPage("1", orgId,null);
        } else {
            String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存后返回上一步？" + "\r\n" + "若直接返回上一步，将丢失这些更改。", "TcvvtMainPlugin_11", "taxc-tcvvt", new Object[0]);
            String cancelDesc = ResManager.loadKDString("直接返回上一步", "TcvvtMainPlugin_12", "taxc-tcvvt", new Object[0]);
            String okDesc = ResManager.loadKDString("保存后返回上一步", "TcvvtMainPlugin_13", "taxc-tcvvt", new Object[0]);
            // The answer arrives in confirmCallBack under FORWARD_KEY and is handled by
            // fowardStepCallBack.
            showConfirm(FORWARD_KEY, mainDesc, cancelDesc, okDesc, "forward");
        }

    }

    /**
     * Runs toolbar operations once the form operation itself has succeeded. It checks the license
     * and the required header fields, validates the period for every key except cancel_edit and
     * close, then dispatches by operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        try {
        if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
            return;
        }
        String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
        Long taxauthority = getModel().getValue(TAXAUTHORITY)==null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getLong("id");
        Date startdate = (Date) getModel().getValue("startdate");
        Date enddate = (Date) getModel().getValue("enddate");
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        String reportType = (String) getModel().getValue(REPORTTYPE);
            try {
                TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
            } catch (KDBizException ex) {
                getView().showErrorNotification(ex.getMessage());
                return;
            }
        if (orgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_3", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (!(startdate != null && enddate != null)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (reportType == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“申报类型”。", "TcvvtMainPlugin_5", "taxc-tcvvt", new Object[0]));
            return;
        }

            String key = evt.getOperateKey();
            String focusPage = (String) getModel().getValue(FOCUS_PAGE);
            // Skipping validation for cancel_edit and close lets the user leave a page whose
            // header is invalid.
            if(!"cancel_edit".equalsIgnoreCase(key) && !"close".equalsIgnoreCase(key)) {
                boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true,false);
                if(!checkResult){
                    return;
                }
            }
            switch (key) {
                case NEXT_KEY:
                    nextStep(orgId, taxauthority, sksqq, sksqz, reportType);
                    break;
                case FORWARD_KEY:
                    forwardStep(orgId, sksqq, sksqz);
                    break;
                case EDIT_KEY:
                    edit(orgId,sksqq,sksqz,focusPage);
                        break;
                case SAVE_KEY:
                    saveStepTwo(orgId, taxauthority, sksqq, sksqz, reportType, focusPage);
                    break;
                case CANCEL_EDIT:
                    cancelEditToView(orgId,sksqq,sksqz,focusPage);
                    break;
                case SUBMIT_KEY:
                    submit(true,"submit",orgId,sksqq,sksqz,key);
                    break;
                case RECALC_KEY:
                    recalc();
                    break;
                case CLOSE_KEY:
                    getView().close();
                    break;
                case CANCEL_SUBMIT:
                    // Cancel-submit calls submit with doOrCancel false, which sets the declaration
                    // back to billstatus "A" directly instead of running an operation.
                    submit(false,"",orgId,sksqq,sksqz,key);
                    break;
                case AUDIT_KEY:
                    submit(true,"audit",orgId,sksqq,sksqz,key);
                    break;
                case UNAUDIT:
                    submit(true,"unaudit",orgId,sksqq,sksqz,key);
                    break;
                case INIT_KEY:
                    initData();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Same KDBizException handling as nextStep; the validation helpers throw these with
            // codes such as "nsrxxReviewed".
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if("allRequiredField".equalsIgnoreCase(code)){
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else{ String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("编制操作按钮出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));}
        }
    }

    /**
     * Leaves edit mode. If there are changes on step 1, it closes when no declaration exists yet
     * and otherwise restores the saved selection. If there are changes on step 2, it asks whether
     * to save through cancelEditCallBack. With no changes it shows VIEW, or closes when nothing
     * was ever saved. The lock is released on every path except the confirm dialog.
     */
    private void cancelEditToView(String orgId,String sksqq,String skqqz,String focusPage) {
        boolean checkDateChange = checkModelDataHasChanged(true, orgId, sksqq, skqqz);
        if(checkDateChange){
            if("1".equalsIgnoreCase(focusPage)){
                // A period with no declaration has nothing to return to in VIEW, so the page
                // closes; the flag stops beforeClosed from asking again.
                boolean hasNsrxxInfo = MainReportUtil.queryNsrxx(orgId,sksqq,skqqz)!=null;
                if(!hasNsrxxInfo){
                    getPageCache().put("hasShowCloseModal","Y");
                    getView().close();
                }else{
                    // Reloads the stored selection, dropping the unsaved ticks before the list is
                    // redrawn.
                    setSelectIds(orgId,sksqq,skqqz);
                    getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                    showInnerTbPage(focusPage, orgId,null);
                    releaseMutexLock(EDIT_KEY,orgId,sksqq,skqqz);
                }
                return;
            }
            String cancelDesc = ResManager.loadKDString("确认取消", "TcvvtMainPlugin_1", "taxc-tcvvt", new Object[0]);
            String okDesc = ResManager.loadKDString("保存并退出编辑", "TcvvtMainPlugin_16", "taxc-tcvvt", new Object[0]);
            String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存？" + "\r\n" + "若不保存，将丢失这些更改。", "TcvvtMainPlugin_0", "taxc-tcvvt", new Object[0]);
            // The dialog's answer reaches cancelEditCallBack under CANCEL_EDIT, which saves or
            // discards and then releases the lock.
            showConfirm(CANCEL_EDIT, mainDesc, cancelDesc, okDesc, CANCEL_EDIT);
        }else{
            getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
            DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId, sksqq, skqqz);
            if(nsrxx != null){
                setSelectIds(orgId, sksqq, skqqz);
                showInnerTbPage(focusPage, orgId, null);
            }else{
                getView().close();
            }
            releaseMutexLock(EDIT_KEY,orgId,sksqq,skqqz);
        }
    }

    /**
     * Enters edit mode for a saved declaration with billstatus "A"; a missing declaration or any
     * other status shows an error.
     */
    public void edit(String orgId,String sksqq,String sksqz,String focusPage) {
        DynamicObject declare = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
        if(declare != null){
            String billStatus =declare.getString("billstatus");
            if(!"A".equals(billStatus)){
                this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                return;
            }
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("不存在当前条件下的申报表，请重新选择。","TcvvtMainPlugin_15","taxc-tcvvt",new Object[0]));
            return;
        }
        try {
            // The lock is keyed by the declaration id under entity "tcvvt_main_declare_list" and
            // group "declare_edit"; releaseMutexLock and pageRelease free it with the same id and
            // the "edit" key.
            String sbbid = declare.getString("id");
            String entityname = getModel().getDataEntityType().getName();
            MutexServiceImpl mutexService = new MutexServiceImpl();
            Map<String, String> customparam = new HashMap<>();
            customparam.put("dataObjId",sbbid);
            customparam.put("entityKey","tcvvt_main_declare_list");
            customparam.put("operationKey","edit");
            customparam.put("groupId","declare_edit");
            mutexService.setMutexLockInfo(customparam);
            boolean isSuccessLock = mutexService.setMutexLock();
            logger.info("DynamicEntity:{},Entity:{} lock : {}", entityname,"tcvvt_main_declare_list", isSuccessLock);
            // A failed lock stops editing only when another user's lock record for this
            // declaration is found. Otherwise editing goes ahead.
            if(!isSuccessLock){
                if(checkLockedMutexLock(sbbid)){
                    return;
                }
            }
        } catch (Exception e) {
            // An exception while locking is only logged, and editing continues without a lock.
            logger.error(e.getMessage());
        }
        // Edit mode is stored in the page cache so showInnerTbPage passes "operation_status" EDIT
        // to the child.
        getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
        showInnerTbPage(focusPage, orgId, null);
    }

    /**
     * Routes dialog answers by the callback id given when each confirm was opened. The header is
     * re-read here because the dialog answer arrives in a later request than the one that opened
     * it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        try {
            String callBackId = e.getCallBackId();
            String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
            Long taxauthority =  getModel().getValue(TAXAUTHORITY)==null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getLong("id");
            Date startdate = (Date) getModel().getValue("startdate");
            Date enddate = (Date) getModel().getValue("enddate");
            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            String reportType = (String) getModel().getValue(REPORTTYPE);
            switch (callBackId) {
                case RECALC_KEY:
                    recalCallBack(e, orgId, sksqq, sksqz);
                    break;
                case CANCEL_EDIT:
                    cancelEditCallBack(e.getResult(), orgId, taxauthority, sksqq, sksqz, reportType);
                    break;
                case CLOSE_KEY:
                    closePageCallBack(e.getResult(), orgId, taxauthority, sksqq, sksqz);
                    break;
                case REDUCE_KEY:
                    reduceCallBack(e, orgId, sksqq, sksqz);
                    break;
                case FORWARD_KEY:
                    fowardStepCallBack(e, orgId, taxauthority, sksqq, sksqz, reportType);
                    break;
                case INIT_KEY:
                    initData(e, orgId, sksqq, sksqz, reportType);
                    break;
                default:
                    break;
            }
        }catch(Exception ex){
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("弹窗处理出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }

    }

    /**
     * 检测页面数据是否发生变更
     */
    private boolean checkModelDataHasChanged(boolean checkAllPage,String orgId,String sksqq,String sksqz) {
        // With checkAllPage true, step 2 counts as changed when the child cached edited cells or
        // when the selection differs from the stored one (the selection is not checked for
        // imported periods). With false, only edited cells count. Any exception counts as
        // unchanged, so the caller closes or moves without asking.
        try {
            String focuspage = (String) getModel().getValue(FOCUS_PAGE);
            IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
            // On step 1 only the live list selection is compared with the saved selection.
            if ("1".equals(focuspage)) {
                return checkStepOneDataChanged(orgId,sksqq,sksqz,childPage,true);
            }
            IPageCache childPageCache =  childPage.getPageCache();
            // "updata_cellid" in the child cache holds the cells the user edited; an empty or
            // missing map means no cell edits.
            Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            if(checkAllPage){
                boolean stepOneHasChanged = false;
                if (!MainReportUtil.isImport(orgId, sksqq, sksqz)) {
                    stepOneHasChanged = checkStepOneDataChanged(orgId, sksqq, sksqz, childPage, false );
                }
                return (updateMap != null && updateMap.size() > 0) || stepOneHasChanged;
            }else{
                return updateMap != null && updateMap.size()>0;
            }
        }  catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("检查页面未保存数据出现异常：{}", exceptionStackTraceMessage);
            return false;
        }
    }

    private boolean checkStepOneDataChanged(String orgId, String sksqq, String sksqz, IFormView childPage, boolean isStepOne) {
        // With no saved selection record there is nothing to compare against, so the page counts
        // as unchanged even when forms are ticked.
        DynamicObject tcvvtMessage = MainReportUtil.getTcvvtMessage(orgId,sksqq,sksqz);
        if(tcvvtMessage == null){
             return false;
        }
        List<Long> selectidsOld = tcvvtMessage.getDynamicObjectCollection("entryentity").stream()
                .map(s -> s.getLong("selectid"))
                .sorted()
                .collect(Collectors.toList());
        // Both sides are compared as JSON text. For example, saved [12, 13] and ticked 13 and 12
        // both give "[12,13]" after sorting, so nothing has changed.
        String selectidsOldStr = SerializationUtils.toJsonString(selectidsOld);
        String newListSelected = null;
        if(isStepOne){
            List<Object> billlistapSelectIds = ((BillList) childPage.getControl("billlistap")).getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).sorted().collect(Collectors.toList());
            newListSelected = SerializationUtils.toJsonString(billlistapSelectIds);
        }else{
            // Off step 1 the model's SELECTIDS string is compared as written; setSelectIds and
            // nextStep always write it sorted.
            newListSelected= getModel().getValue(SELECTIDS) != null ? (String) getModel().getValue(SELECTIDS):"";
        }
        return ! selectidsOldStr.equals(newListSelected);
    }

    /**
     * Saves from step 2. On step 1 it does nothing. The period must pass validation with the
     * billstatus "A" rule, then the selection record and the declaration are saved, and the step
     * is redrawn only when the declaration save succeeded.
     */
    private void saveStepTwo(String orgId, Long taxauthority, String sksqq, String sksqz, String reportType, String focusPage) {
        // nsrxxReviewed is called before anything is written; afterDoOperation catches the
        // KDBizException it throws and shows messages for the "nsrxxReviewed" and
        // "allRequiredField" codes.
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
        if("1".equals(focusPage)){
            return;
        }
        boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true,true);
        if(checkResult){
            saveStepOne(orgId,sksqq,sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
            if (saveDeclare(true)) {
                showInnerTbPage(focusPage,orgId,null);
            }
        }

    }

    /**
     * Persists manually adjusted cell amounts for the period. The child's "updata_cellid" map only
     * acts as a gate (null returns), while the amounts come from the "updateCellMap" JSON in this
     * page's cache. Each amount is parsed as a BigDecimal, and any failure, including an amount
     * that does not parse, is logged and the remaining cells are skipped.
     */
    private void saveAdjust(String orgid,String startdate,String enddate){
        try {
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));
            IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
            IPageCache childPageCache = childPage.getPageCache();
            Map<String, String> updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            Date skssqq = DateUtils.stringToDate(startdate);
            Date skssqz = DateUtils.stringToDate(enddate);
            if(updateMap==null){
                return ;
            }

            String updateCellListStr = getPageCache().get("updateCellMap");
            Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
            for (Map.Entry<String, String> entry : updateCellMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                saveAdjust(orgid, skssqq, skssqz, key, new BigDecimal(value));
            }
        }  catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存临时修改出现异常：{}", exceptionStackTraceMessage);
        }
    }

    /**
     * Updates or creates one adjustment for an org, period and cell id: an existing record gets
     * the new amount, otherwise saveNewAdjust creates one.
     */
    private void saveAdjust(String orgid,Date skssqq,Date skssqz,String cellId,BigDecimal value){
        QFilter orgFilter=new QFilter("org", QCP.equals, Long.parseLong(orgid));
        QFilter startFilter=new QFilter(SKSSQQ, QCP.equals,skssqq);
        QFilter endFilter=new QFilter(SKSSQZ,QCP.equals,skssqz);
        QFilter cellIdFilter=new QFilter("cellid",QCP.equals,cellId);
        QFilter[] filters={orgFilter,startFilter,endFilter,cellIdFilter};
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(TCVVT_MAIN_ADJUST,"adjustamount", filters);
        if(adjust==null){//不存在
            saveNewAdjust(cellId, Long.parseLong(orgid), skssqq, skssqz,value);
        }else{
            adjust.set("adjustamount", value);
            SaveServiceHelper.save(new DynamicObject[]{adjust});
        }
    }

    /**
     * The new record's title is the fixed text for manually entered adjustment amounts.
     */
    private void saveNewAdjust(String cellId, Object orgid, Date startdate, Date enddate,BigDecimal value) {
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType(TCVVT_MAIN_ADJUST));
        adjustObj.set("org", orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set(SKSSQQ, startdate);
        adjustObj.set(SKSSQZ, enddate);
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额", "TcvvtMainPlugin_17", "taxc-tcvvt", new Object[0]));
        adjustObj.set("adjustamount",value);
        SaveServiceHelper.save(new DynamicObject[]{adjustObj});
    }

    /**
     * Chooses the report type in this order: a "taxlimit" custom parameter converted by
     * DeclareCheckFacility, a "reporttype" custom parameter, the org's configured declare period,
     * and finally "aysb".
     */
    private String setReportType(String orgid) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String reportType;
        if(!ObjectUtils.isEmpty(customParams.get("taxlimit"))){
            reportType = DeclareCheckFacility.getReportType(customParams.get("taxlimit").toString());
        } else if (customParams.get(REPORTTYPE) != null) {
            reportType = customParams.get(REPORTTYPE).toString();
        } else {
            reportType = getReportTypeByOrgId(orgid);
            if(reportType== null){
                reportType = "aysb";
            }
        }
        getModel().setValue(REPORTTYPE, reportType);
        return reportType;
    }

    /**
     * Returns the org's "declareperiod" from its category info, or null when the org has none.
     */
    private String getReportTypeByOrgId(String orgId) {
        String reportType = null;
        DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
        if(!ObjectUtils.isEmpty(dynamicObject)){
            reportType= dynamicObject.getString("declareperiod");
        }
        return reportType;
    }

    /**
     * Formats both dates as yyyy-MM-dd and delegates; this catch always shows the message,
     * whatever showErrorInfo says.
     */
    private boolean checkBeforeOpt(String orgId,Long taxauthority, String reporttype, Date startdate, Date endata,boolean showErrorInfo, boolean isSave) {
        try {
            String startDateStr = DateUtils.format(startdate, "yyyy-MM-dd");
            String endDateStr = DateUtils.format(endata, "yyyy-MM-dd");
            return checkBeforeOpt(orgId, taxauthority,reporttype, startDateStr, endDateStr,showErrorInfo, isSave);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }
    /**
     * 选择点击下一步或者编制时校验当前报表的申报状态
     */
    private boolean checkBeforeOpt(String orgId,Long taxauthority, String reporttype, String startdate, String endata,boolean showErrorInfo, boolean isUpdate) {
        // The billstatus rule only applies with isUpdate true, and a declaration in any status
        // other than "A" is rejected with a message even when showErrorInfo is false. When no
        // declaration exists the period passes this rule.
        try {
            if(isUpdate) {
                DynamicObject declare = MainReportUtil.queryNsrxx(orgId,startdate,endata);
                if(declare != null){
                    String billStatus =declare.getString("billstatus");
                    if(!"A".equals(billStatus)){
                        this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                        return false;
                    }
                }
            }
            Date startDate = DateUtils.stringToDate(startdate, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate(endata, "yyyy-MM-dd");
            // Org, tax authority, report type and dates are checked by DeclareCheckFacility; its
            // KDBizException becomes false, with the message shown only when showErrorInfo is
            // true.
            DeclareCheckFacility.checkOrgAndDate(null, orgId, taxauthority, reporttype,
                    startDate, endDate, this.getView());

            return true;
        } catch (KDBizException e) {
            if (showErrorInfo) {
                this.getView().showErrorNotification(e.getMessage());
            }
            return false;
        }
    }

    /**
     * Opens a step in the content tab and redraws the surrounding page. It records the step and
     * status, fixes the action status (EDIT whenever no declaration exists), and collects the
     * child parameters: org, period, template, status, accounting details and, for step 2, a fully
     * built declaration request. It then shows the form and highlights the steps and buttons.
     */
    private void showInnerTbPage(String focuspage,String orgId,Map<String,String> customCalMap) {
        //判断当前的姿态表
        String maxStatus = getPageCache().get(MAX_STATUS);
        // MAX_STATUS only rises: cached "1" with step 2 becomes "2", and a later step 1 leaves it
        // at "2".
        if(maxStatus==null || Integer.parseInt(focuspage)>Integer.parseInt(maxStatus) ){
            getPageCache().put(MAX_STATUS,focuspage);
        }
        getModel().setValue(FOCUS_PAGE, focuspage);

        if("1".equals(focuspage)){
            // Going back to step 1 drops the pending manual cell amounts that saveAdjust would
            // otherwise write.
            getPageCache().remove("updateCellMap");
        }

        String actionStatus = getPageCache().get(ACTION_STATUS);
        Date startdate = (Date) getModel().getValue("startdate");
        Date enddate = (Date) getModel().getValue("enddate");
        Long taxauthority = ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getLong("id");
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        // Refreshes the cached accounting standards, new rule and register address that
        // saveStepOne later writes to the selection record.
        cacheTcvvtMessage(orgId,sksqq,sksqz);

        DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
        if (nsrxx==null) {
            actionStatus = OperationStatus.EDIT.name();
        }
        // pageRelease reads this id to free the edit lock; "0" marks a period with no declaration.
        getPageCache().put("sbbid", ObjectUtils.isNotEmpty(nsrxx) ? nsrxx.getString("id") : "0");
        // With a declaration, a status already cached is kept, and VIEW is used only when none is
        // cached yet.
        if (StringUtils.isEmpty(actionStatus)) {
            actionStatus = (nsrxx != null) ? OperationStatus.VIEW.name() : OperationStatus.EDIT.name();
        }
        getPageCache().put(ACTION_STATUS, actionStatus);

        String status = getStatus(orgId, sksqq, sksqz);
        getPageCache().put(STATUS, status);

        Map<String, Object> customParams = new HashMap<>(16);

        customParams.put(ORGID_KEY, orgId);
        customParams.put(STATUS, status);
        customParams.put("taxauthority", taxauthority);
        customParams.put("operation_status", actionStatus);
        String rootPageId = this.getView().getPageId();
        customParams.put("rootPageId", rootPageId);
        customParams.put(SKSSQQ, sksqq);
        customParams.put(REPORTTYPE, getModel().getValue(REPORTTYPE));
        customParams.put(SKSSQZ, sksqz);
        customParams.put("statusclass", getStatusService().getClass().getName());
        customParams.put("totalsteps",getDeclarePageMap().size());
        customParams.put(FOCUS_PAGE,focuspage );
        if (!ObjectUtils.isEmpty(customCalMap) && !ObjectUtils.isEmpty(customCalMap.get(CACHE_DECLARE_DATA))) {
            customParams.put(CACHE_DECLARE_DATA,customCalMap.get(CACHE_DECLARE_DATA));
        }
        customParams.put("planid",getPageCache().get("planid"));// 表单方案
        DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
        String templateType = ObjectUtils.isNotEmpty(template)? template.getString(NUMBER):"";
        String type = ObjectUtils.isNotEmpty(template)? template.getString(TYPE+".number"):"";
        String templateid= ObjectUtils.isNotEmpty(template)? template.getString("id"):"";
        customParams.put("templateType", templateType);
        customParams.put("type", type);
        getPageCache().put("templatetype",type);

        // A stored init report or an ISINIT of "1" in customCalMap sets "needRuleFeatch" in the
        // cache; the flag is never cleared here.
        Boolean isInit = TcvvtInitReportDataBusinessImpl.queryInitReport(Long.parseLong(orgId), DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz), type);
        if(!ObjectUtils.isEmpty(customCalMap) && !ObjectUtils.isEmpty(customCalMap.get(ISINIT))){
            String isInitParam = customCalMap.get(ISINIT);
            if("1".equalsIgnoreCase(isInitParam)){
                isInit = true;
            }
        }
        if(isInit){
            getPageCache().put("needRuleFeatch", "1");
        }
        customParams.put("templateid",templateid);
        QFilter orgFilter=new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        // Without a declaration the accounting details come from the first tax main record for the
        // org; with one they come from the saved selection record that matches the period, type
        // and template id.
        if(null ==nsrxx){
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsWithNoStatus(Collections.singletonList(Long.parseLong(orgId)),
                    TaxationsysMappingEnum.CHN.getId());
            if(!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())) {
                List<DynamicObject> data = result.getData();

                DynamicObject dTctb = data.get(0);
                customParams.put("accountingstandards", dTctb.get("accountingstandards.id"));
                customParams.put("newrule", dTctb.get("newrule"));
                customParams.put("registeraddress", dTctb.get("registeraddress"));
            }
        }else{
            QFilter skssqqQ=new QFilter("startdate", QCP.equals, startdate);
            QFilter skssqzQ=new QFilter("enddate", QCP.equals, enddate);
            QFilter typeQ=new QFilter("type", QCP.equals, type);
            QFilter templateidQ=new QFilter("templateid", QCP.equals, templateid);
            DynamicObject message=  QueryServiceHelper.queryOne(TCVVT_MESSAGE,"type,templateid,accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter,skssqqQ,skssqzQ,typeQ,templateidQ});
            if(null !=message){
                customParams.put("accountingstandards", message.get("accountingstandards"));
                customParams.put("newrule", message.get("newrule"));
                customParams.put("registeraddress", message.get("registeraddress"));
            }
        }
        // createShowParameter may also update the stored status to "2"; a null result means no
        // page type matched, and nothing is shown.
        FormShowParameter param = createShowParameter(focuspage, orgId, sksqq, sksqz, customParams);
        if(param==null){
            return;
        }
        if ("2".equals(focuspage)) {

            // Builds the step 2 request from the declaration (or a new generated id), the template
            // and the current selection; edit mode sets the operation to "edit".
            DeclareRequestModel requestModel = getDeclareRequestModel(orgId, actionStatus, nsrxx, sksqq, sksqz, template);
            if (OperationStatus.EDIT.name().equalsIgnoreCase(actionStatus)) {
                requestModel.setOperation(EDIT_KEY);
            }
            if (customCalMap != null) {
                requestModel.setBusinessMap(customCalMap);
            }

            // 处理期初
            if (EmptyCheckUtils.isEmpty(nsrxx) && FR0005.equals(templateType)) {
                // For an FR0005 template with no declaration yet, the most recently modified
                // declaration of the first init type with the same template is passed as
                // "kjzzsbbid".
                QFilter filter1 = new QFilter("org.id", "=", Long.parseLong(orgId));
                QFilter filter2 = new QFilter(TYPE, "=", INITREPORTTYPELIST.get(0));
                QFilter filter3 = new QFilter("templateid", "=", templateid);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tcvat_nsrxx", "id, skssqq,skssqz,org.id", new QFilter[]{filter1, filter2, filter3}, "modifytime desc", 1);
                if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                    requestModel.getBusinessMap().put("kjzzsbbid", String.valueOf(dynamicObjects[0].getLong("id")));
                }
            }
            if(!ObjectUtils.isEmpty(requestModel)){
                // A stored declaration whose billno does not start with "FIN" gets a new
                // declaration number, and so does a request id with no stored row; a "FIN" number
                // is kept.
                if(!ObjectUtils.isEmpty(requestModel.getId()) && !ObjectUtils.isEmpty(requestModel.getId())){
                    DynamicObject nsrxxObject = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno", new QFilter[]{new QFilter("id", QCP.equals, requestModel.getId())});
                    if(!ObjectUtils.isEmpty(nsrxxObject)){
                        String billno = nsrxxObject.getString("billno");
                        if(!billno.startsWith("FIN")){
                            String number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                            requestModel.setBillNo(number);
                        }
                    }else{
                        String number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                        requestModel.setBillNo(number);
                    }
                }
            }
            // The template id is parsed from the text read earlier; the metadata map for it goes
            // into the request before build.
            Map<String,String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(Long.parseLong(templateid));
            requestModel.setMetaDataMap(metaMap);
            requestModel.getBusinessMap().put("needremark","true");

            DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();
            //将元数据赋值给申报请求模型
            requestModel = declareRequestService.build(SerializationUtils.toJsonString(requestModel));

            // The request is serialized, rebuilt by DeclareRequestService, and serialized again
            // for the child as "declareRequestData".
            customParams.put("declareRequestData",SerializationUtils.toJsonString(requestModel));
        }

        customParams.put(SELECTIDS,  getModel().getValue(SELECTIDS));
        param.setCustomParams(customParams);
        // The child opens inside this page's "tabcontent" container; its page id is cached so
        // later calls can find the child view.
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        getPageCache().put("declarepageid",pageid);
        // Step highlighting and buttons are set before showForm, using the status and declaration
        // found above.
        lightenForStatus(focuspage, status, actionStatus, nsrxx);
        this.getView().showForm(param);
    }

    /**
     * Returns the stored status of the selection record that matches the period, type and
     * template; without one it returns the highest step reached on this page, and otherwise "1".
     */
    private String getStatus(String orgid, String startdate, String enddate) {
        List<QFilter> list = buildQFilters(orgid, startdate, enddate);// 查询条件
        DynamicObject object = QueryServiceHelper.queryOne("tcvvt_message", "id,status", list.toArray(new QFilter[0]));
        if (object != null) {
            return object.getString(STATUS);
        }
        String cacheStatus = getPageCache().get(MAX_STATUS);
        if (cacheStatus != null) {
            return cacheStatus;
        }
        return "1";
    }

    /**
     * Builds a request model for a declaration or a new one. The id is the declaration's or a
     * newly generated one, and refresh is true only in EDIT with no declaration; datatype "2"
     * always turns it off. The sheet name lists the template's unselected report names, a dash,
     * then the selected ones.
     */
    private DeclareRequestModel getDeclareRequestModel(String orgId, String actionStatus, DynamicObject dynamicObject, String startdate, String enddate, DynamicObject template) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(dynamicObject!=null?Long.valueOf(dynamicObject.getLong("id")):MainReportUtil.generateSBBId("tcvat_nsrxx"));
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(ObjectUtils.isNotEmpty(template) ? template.getString(TYPE+".number") : "");
        requestModel.setTemplateId(ObjectUtils.isNotEmpty(template) ? template.getLong("id") : null);
        requestModel.setSkssqq(startdate);
        requestModel.setSkssqz(enddate);
        requestModel.setOperation(actionStatus);
        boolean refresh =(OperationStatus.EDIT.name().equalsIgnoreCase(actionStatus) && dynamicObject==null);
        requestModel.setRefresh(refresh);
        if(dynamicObject!=null && "2".equalsIgnoreCase(dynamicObject.getString("datatype"))){
            requestModel.setRefresh(false );
        }

        // 批量获取表单模板，组装表名
        List<Long> selectedIds = new ArrayList<>();
        // An empty SELECTIDS leaves the selection empty, so every report of the template counts as
        // unselected.
        String newSelectidsStr = getModel().getValue(SELECTIDS) != null ? (String) getModel().getValue(SELECTIDS) : "";
        if(StringUtil.isNotEmpty(newSelectidsStr)){
            selectedIds = SerializationUtils.fromJsonStringToList(newSelectidsStr, Long.class);
        }

        DynamicObject[] selectReports = BusinessDataServiceHelper.load(selectedIds.toArray(), MetadataServiceHelper.getDataEntityType("tcvvt_check_report"));
        QFilter numberf = new QFilter(TYPE, QCP.equals, template.getString("number"));
        // Reports of the template's number that are not selected; their names go before the dash.
        QFilter idf = new QFilter("id", QCP.not_in, selectedIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("tcvvt_check_report", "mainname", new QFilter[]{numberf, idf});
        DynamicObject[] tcvvtCheckReports = new DynamicObject[reports.size()];
        for (int i = 0; i < reports.size(); i++) {
            tcvvtCheckReports[i] = reports.get(i);
        }

        StringBuilder name = new StringBuilder();
        for (int i = 0; i < tcvvtCheckReports.length; i++) {
            name.append(tcvvtCheckReports[i].getString("mainname"));
            if (i != tcvvtCheckReports.length - 1) {
                name.append(",");
            }
        }

        // For example, unselected X and Y with selected Z give "X,Y-Z"; with nothing unselected
        // the name is "-Z".
        name.append("-");
        for (int i = 0; i < selectReports.length; i++) {
            name.append(selectReports[i].getString("mainname"));
            if (i != selectReports.length - 1) {
                name.append(",");
            }
        }

        requestModel.setSheetName(name.toString());
        requestModel.getBusinessMap().put("needremark","true");
        return requestModel;
    }

    /**
     * Sets the start and end dates. Custom "skssqq"/"skssqz" parameters are used unless the
     * argument is true. Otherwise the dates are the last complete period before today: last
     * calendar year, the quarter that contained the date three months ago, or last month. An
     * unknown report type clears both dates.
     */
    private void initStartAndEndDate(boolean orgChange) {
        String taxLimit = getTaxLimits((String) getModel().getValue(REPORTTYPE));
        Date skssqq;
        Date skssqz;
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only the initial load honours the period passed by the caller; the report-type change
        // path passes true and always recomputes.
        if (customParams.get(SKSSQQ) != null && customParams.get(SKSSQZ) != null && !orgChange) {
            skssqq = DateUtils.stringToDate(customParams.get(SKSSQQ).toString(), "yyyy-MM-dd");
            skssqz = DateUtils.stringToDate(customParams.get(SKSSQZ).toString(), "yyyy-MM-dd");
        } else {
            switch (taxLimit) {
                case "year":
                    skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                    skssqz = DateUtils.getLastDateOfYear(skssqq);
                    break;
                case "season":
                    // Going back three months and taking that date's quarter gives the full
                    // quarter before the current one.
                    skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                    skssqz = DateUtils.getLastDateOfSeason(skssqq);
                    break;
                case "month":
                    skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                    skssqz = DateUtils.getLastDateOfMonth(skssqq);
                    break;
                default:
                    skssqq = null;
                    skssqz = null;
                    break;
            }
        }
        // Flags are set only when a date really changes, so propertyChanged skips exactly the one
        // change event it would otherwise treat as a user edit.
        if(orgChange){
            if(!StringUtil.equals(DateUtils.format(skssqq),DateUtils.format((Date) getModel().getValue("startdate"))) ){
                getPageCache().put("code_change_start2","true");
            }
        }
        getModel().setValue(START_DATE, skssqq);
        if(orgChange){
            if(!StringUtil.equals(DateUtils.format(skssqz),DateUtils.format((Date) getModel().getValue("enddate"))) ){
                getPageCache().put("code_change_end2","true");
            }
        }
        getModel().setValue(END_DATE, skssqz);
    }

    /**
     * Maps a step's page type to a show parameter. "Form" refreshes the data only until the stored
     * status is "2" and sets that status on first open; "Bill" opens the status record read-only;
     * "BillList" opens a list page; any other type returns null.
     */
    private FormShowParameter createShowParameter(String focuspage, String orgId, String startdate, String enddate, Map<String, Object> customParams) {
        DeclarePageType declarePageType= declarePageMap.get(focuspage);
        String entity = declarePageType.getEntity();
        switch (declarePageType.getShowType()) {
            case "Form": // 编制表单
                // A status of "2" means the data was already generated, so the child reuses it;
                // other statuses refresh it once and store "2", so the next open does not refresh
                // again.
                if(Objects.equals(customParams.get(STATUS), "2")){// 数据已生成，不需要重新刷新
                    customParams.put("refresh", Boolean.FALSE);
                }else{
                    customParams.put("refresh", Boolean.TRUE);
                    getStatusService().updateStatus(orgId, startdate, enddate, "2");
                }
                FormShowParameter param = new FormShowParameter();
                param.setFormId(entity);
                return param;
            case "Bill": // 自定义表单
                BillShowParameter billParam = new BillShowParameter();
                billParam.setStatus(OperationStatus.VIEW);
                // The bill opens on the status record for this org and period when one exists, and
                // without a primary key otherwise.
                DynamicObject object = getStatusService().queryOne(orgId, startdate, enddate);
                if (object != null) {
                    billParam.setPkId(object.get("id"));
                }
                billParam.setFormId(entity);
                return billParam;
            case "BillList":// 自定义列表
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("bos_list");
                listShowParameter.setFormId(entity);
                return listShowParameter;
        }
        return null;
    }

    /**
     * Highlights the step bar for the focused step and stored status, then applies the button
     * rules.
     */
    private void lightenForStatus(String focuspage,String status, String actionStatus, DynamicObject nsrxx) {
        DeclareStepsUtils.resetSteps(declarePageMap.size(),focuspage,status,this.getView());
        setButtonVisible(focuspage,actionStatus, nsrxx);
    }


    /**
     * Saves the step 1 selection for the period. It loads or creates the selection record by
     * status filters, type and template id, marks it status "2", copies the header and cached
     * accounting fields, replaces its entries with SELECTIDS, saves it through the "save"
     * operation, and then writes the manual cell adjustments. Imported periods skip all of this.
     */
    private void saveStepOne(String orgId, String sksqq, String sksqz, DynamicObject template) {
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
        if (MainReportUtil.isImport(orgId,sksqq,sksqz)) {
            return;
        }
        List<QFilter> qFilters = getStatusService().buildQFilters(orgId, sksqq, sksqz);
        String type = ObjectUtils.isNotEmpty(template)? template.getString(TYPE+".number"):"";
        String templateid= ObjectUtils.isNotEmpty(template)? template.getString("id"):"";
        QFilter nsrtypeQ = new QFilter(TYPE, "=", type);
        QFilter templateidQ = new QFilter("templateid", "=", templateid);
        qFilters.add(nsrtypeQ);
        qFilters.add(templateidQ);
        DynamicObject dynamicObjectNew = BusinessDataServiceHelper.loadSingle(TCVVT_MESSAGE, "status,orgid,startdate,enddate,reporttype,accountingstandards,newrule,registeraddress,declaretype,entryentity.selectid,type,templateid", qFilters.toArray(new QFilter[0]));
        if (dynamicObjectNew == null) {
            dynamicObjectNew = BusinessDataServiceHelper.newDynamicObject(TCVVT_MESSAGE);
        }

        Date startdate = DateUtils.stringToDate(sksqq,"yyyy-MM-dd");
        Date enddate = DateUtils.stringToDate(sksqz,"yyyy-MM-dd");
        dynamicObjectNew.set(STATUS,"2");
        dynamicObjectNew.set(ORGID_KEY,Long.parseLong(orgId));
        dynamicObjectNew.set(START_DATE,startdate);
        dynamicObjectNew.set(END_DATE,enddate);
        String reportType = (String) getModel().getValue(REPORTTYPE);
        dynamicObjectNew.set(REPORTTYPE, reportType);
        dynamicObjectNew.set("type",type);
        dynamicObjectNew.set("templateid",templateid);
        QFilter orgFilter=new QFilter(ORGID_KEY, QCP.equals, Long.parseLong(orgId));
        // These come from the page cache filled by cacheTcvvtMessage; an empty register address
        // stores null instead of parsing.
        dynamicObjectNew.set("accountingstandards",ObjectUtils.isNotEmpty(getPageCache().get("cache_accountingstandards"))?getPageCache().get("cache_accountingstandards"):null);
        dynamicObjectNew.set("newrule", getPageCache().get("cache_newrule"));
        dynamicObjectNew.set("registeraddress",ObjectUtils.isNotEmpty(getPageCache().get("cache_registeraddress")) ? Long.valueOf(getPageCache().get("cache_registeraddress")) : null);
        dynamicObjectNew.set("declaretype", getPageCache().get("declaretype"));

        DynamicObjectCollection entryentityAdd = dynamicObjectNew.getDynamicObjectCollection(ENTRYENTITY);

        String newSelectidsStr = getModel().getValue(SELECTIDS) != null ? (String) getModel().getValue(SELECTIDS):"";
        List<Long> selectidsNew = new ArrayList<>();
        // Entries are replaced only when SELECTIDS has text; a null or empty value keeps the old
        // entries, while "[]" clears them.
        if(StringUtil.isNotEmpty(newSelectidsStr)) {
            selectidsNew = SerializationUtils.fromJsonStringToList(newSelectidsStr, Long.class);
            entryentityAdd.removeIf(dynamicObject -> true);
            for (Long dynamicObject : selectidsNew) {
                entryentityAdd.addNew().set("selectid", dynamicObject);
            }
        }

        // saveAdjust runs after the selection save and before updateCellMap is cleared, so the
        // pending amounts are written exactly once.
        OperationServiceHelper.executeOperate("save", TCVVT_MESSAGE, new DynamicObject[]{dynamicObjectNew}, OperateOption.create());
        saveAdjust(orgId, sksqq, sksqz);

        // 将第一步的编辑单元格缓存清空
        getPageCache().remove("updateCellMap");
    }


    /**
     * Opens a save dialog whose callback id is listenerKey, with custom labels on the Cancel and
     * Yes buttons; the scene is cached for reduceCallBack.
     */
    private void showConfirm(String listenerKey, String mainDesc, String cancelDesc, String yesDesc, String scence) {
        getPageCache().put(SHOW_CONFIRM_SCENE, scence);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(listenerKey, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancelDesc);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesDesc);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Saves the step 2 declaration through the child page. It sets the cached request's refresh
     * flag, rebuilding the finance init record when ISINIT is "1". It then finds the child's
     * TaxDeclarePlugin and calls its saveClick. With showSucc it also returns to VIEW, shows a
     * success tip and releases the edit lock.
     */
    private boolean saveDeclare(boolean showSucc) {
        boolean saved = true;
        NsrxxValidatorUtils.nsrxxReviewed(getModel().getDataEntity().getLong("org.id"));
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        DeclareResponseModel responseModel = SerializationUtils.fromJsonString(childPageCache.get(CACHE_DECLARE_DATA), DeclareResponseModel.class);
        // 单元格编辑，处理响应报文
        String updata_cellid = childPageCache.get("updata_cellid");
        if(!ObjectUtils.isEmpty(updata_cellid)){
            Map<String,String> updata = SerializationUtils.fromJsonString(updata_cellid, Map.class);
            responseModel.getData().putAll(updata);
        }
        //计算引擎更新单元格，处理响应报文，赋值给响应报文
        Map<String,String> update_cellvalue = TreeUtils.getCache(childPageCache,CACHE_UPDATA_CELLID_SAVE,Map.class);
        if(!ObjectUtils.isEmpty(update_cellvalue)){
            responseModel.getData().putAll(update_cellvalue);
        }

        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(childPageCache.get(CACHE_DECLARE_REQUEST), DeclareRequestModel.class);
        // ISINIT "1" comes from initData for declaredatatype "0": the init record for the period
        // and type is deleted and saved again with the cached middle id, so one record remains.
        if(!ObjectUtils.isEmpty(getPageCache().get(ISINIT)) && "1".equalsIgnoreCase(getPageCache().get(ISINIT))){
            requestModel.setRefresh(Boolean.TRUE);

            deleteInitReport(requestModel.getOrgId(),requestModel.getSkssqq(),requestModel.getSkssqz(),requestModel.getTemplateType());
            String middlesbbid ="";
            if(!ObjectUtils.isEmpty(getPageCache().get(MIDDLESBBID))){
                middlesbbid = getPageCache().get(MIDDLESBBID);
            }
            saveInitReport(requestModel.getOrgId(),requestModel.getSkssqq(),requestModel.getSkssqz(),requestModel.getTemplateType(),middlesbbid);
        }else{
            requestModel.setRefresh(Boolean.FALSE);
        }

        TreeUtils.putCache(childPageCache,CACHE_DECLARE_REQUEST,requestModel);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();


        IFormPlugin taxDeclarePlugin = null;
        // The first plugin whose name ends with "TaxDeclarePlugin" is used; when none matches,
        // nothing is saved and the method still returns true.
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                // saveClick is looked up by name with the (IPageCache, DeclareRequestModel)
                // signature; a missing method ends in the catch below.
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                // The model passed to saveClick is rebuilt from the header, not the cached request
                // updated above.
                DeclareRequestModel declareRequestModel = getDeclareRequestModel();

                String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
                // For a zero-declaration org the cached response is marked with
                // "tcvat_nsrxx#1#zerodeclare" set to "1" before the save.
                if(MainReportUtil.isZeroDeclareOrg(orgId)){//免申报组织---设置免申报标识
                    DeclareResponseModel declareResponseModel = TreeUtils.getCache(childPageCache, "declareData", DeclareResponseModel.class);
                    declareResponseModel.getData().put("tcvat_nsrxx#1#zerodeclare", "1");//主表
                    TreeUtils.putCache(childPageCache, CACHE_DECLARE_DATA, declareResponseModel);
                }
                saveClick.invoke(taxDeclarePlugin, childPageCache,declareRequestModel);
                if(showSucc){
                    getPageCache().put(ACTION_STATUS,OperationStatus.VIEW.name());
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","TcvvtMainPlugin_18",  "taxc-tcvvt", new Object[0]));
                    releaseMutexLock(EDIT_KEY,orgId,requestModel.getSkssqq(),requestModel.getSkssqz());
                }
            } catch (Exception e) {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("保存数据出现异常:"+exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败","TcvvtMainPlugin_19", "taxc-tcvvt", new Object[0]));
                saved = false;
            }
        }
        // The model is always marked unchanged, even when no declaration plugin was found or the
        // save failed. Only a failed save returns false, so callers keep the page and its edits.
        getModel().setDataChanged(false);
        return saved;
    }

    /**
     * Builds a minimal request model from the header: the declaration id (null when none), the
     * org, the period and the current template; the current template's id replaces the
     * declaration's own template id.
     */
    private DeclareRequestModel getDeclareRequestModel() {
        DeclareRequestModel declareRequestModel = new DeclareRequestModel();
        String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
        Date startdate = (Date) getModel().getValue("startdate");
        Date enddate = (Date) getModel().getValue("enddate");
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        DynamicObject declare =  MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
        declareRequestModel.setId(declare != null ? declare.getLong("id") : null);
        declareRequestModel.setTemplateId(declare != null ? Long.parseLong(declare.getString("templateid")):null);
        declareRequestModel.setOrgId(Long.parseLong(orgId));
        DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
        declareRequestModel.setTemplateId(template.getLong("id"));
        declareRequestModel.setTemplateType(template.getString(TYPE+".number"));
        declareRequestModel.setSkssqq(sksqq);
        declareRequestModel.setSkssqz(sksqz);
        declareRequestModel.getBusinessMap().put("needremark", "true");
        return declareRequestModel;
    }

    /**
     * Runs submit, audit or unaudit through DeclareUtils, or with doOrCancel false sets the
     * declaration back to billstatus "A" directly. Before any of these, the declaration must
     * exist, no other user may hold a lock on it, and the first pre-declaration validation
     * message, if any, stops the action.
     */
    private void submit(boolean doOrCancel,String action,String orgId, String sksqq, String sksqz,String key) {
        DynamicObject declare = MainReportUtil.queryNsrxx(orgId,sksqq,sksqz);
        if(declare ==null){
            this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
            return;
        }
        // Another user's lock record on the declaration blocks submit, audit and unaudit.
        if(checkLockedMutexLock(declare.getString("id"))){
            return;
        }
        // 申报前数据校验
        List<String> msgList = new ArrayList<>();
        // The declaration is reloaded with all its fields so the validation sees the full record,
        // not only the fields queried earlier.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", MetadataUtil.getAllFieldToQuery("tcvat_nsrxx"), new QFilter[]{new QFilter("id",QCP.equals,declare.get("id"))});
        DeclareCheckFacility.setErrorMsgListWhenNSRXXOpt(msgList, key, dynamicObject);
        if (msgList.size() > 0) {
            this.getView().showErrorNotification(msgList.get(0));
            return;
        }

        String sbbid = declare.getString("id");
        if(!StringUtils.isEmpty(sbbid)){
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            if(doOrCancel){
                // A false result from DeclareUtils.submit leaves the page as it is; DeclareUtils
                // receives the view, so any message is left to it.
                boolean submit = DeclareUtils.submit(this.getView(), pklist, action, "tcvat_nsrxx",false);
                if(!submit){
                    return;
                }
            }else{
                // Cancel-submit saves directly with the current user and time as modifier,
                // bypassing the operation that submit uses.
                declare = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
                declare.set("billstatus","A");
                declare.set("modifier", RequestContext.get().getCurrUserId());
                declare.set("modifytime",new Date());
                SaveServiceHelper.save(new DynamicObject[]{declare});
            }
            // The current step is redrawn so buttons follow the new billstatus.
            showInnerTbPage((String) getModel().getValue(FOCUS_PAGE), orgId,null);
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
        }

    }

    /**
     * Asks for confirmation before a full recalculation; the answer comes back under RECALC_KEY to
     * recalCallBack.
     */
    private void recalc() {
        NsrxxValidatorUtils.nsrxxReviewed(getModel().getDataEntity().getLong("org.id"));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TcvvtMainPlugin_21", "taxc-tcvvt", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcvvtMainPlugin_22", "taxc-tcvvt", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("继续操作将重新计算并保存报表数据，确定要重置吗？", "TcvvtMainPlugin_23", "taxc-tcvvt", new Object[0]);
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Rebuilds a declaration from scratch on Yes. It needs an org and a declaration in billstatus
     * "A". The engine runs first, and only on success are the old declaration, its selection
     * record and its init record deleted and replaced with fresh engine values. A failed
     * calculation leaves the stored data untouched and returns to step 1.
     */
    private void recalCallBack(MessageBoxClosedEvent e, String orgId, String startdate, String enddate ) {
        if (e.getResult() == MessageBoxResult.Yes) {
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_24", "taxc-tcvvt", new Object[0]));
                return;
            }
            DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId, startdate, enddate);
            if (nsrxx == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
                return;
            }
            String billStatus = nsrxx.getString("billstatus");
            if(!"A".equals(billStatus)){
                this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                return;
            }
            // 计算
            List<DynamicObject> accountList = new ArrayList<>();
            boolean calDataResult = calData(orgId, startdate, enddate, accountList);
            if (calDataResult) {
                // 删除原有数据
                List<QFilter> qFilters = buildQFilters(orgId, startdate, enddate);
                // The reset request carries the old declaration's id, type and template so
                // resetBySbbId targets the existing data before the deletes below.
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                declareRequestModel.setId(nsrxx.getLong("id"));
                declareRequestModel.setTemplateType(nsrxx.getString(TYPE));
                declareRequestModel.setTemplateId(Long.parseLong(nsrxx.getString("templateid")));
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setSkssqq(startdate);
                declareRequestModel.setSkssqz(enddate);
                DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
                TcvvtDeclareServiceHelper.resetBySbbId(declareRequestModel);
                DeleteServiceHelper.delete("tcvvt_message", qFilters.toArray(new QFilter[0]));
                QFilter idFilter = new QFilter("id", QCP.equals, nsrxx.get("id"));
                DeleteServiceHelper.delete("tcvat_nsrxx", new QFilter[]{idFilter});
                deleteInitReport(Long.parseLong(orgId),startdate,enddate,nsrxx.getString(TYPE));
                getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                String actionStatus = getPageCache().get(ACTION_STATUS);
                // Building from the deleted declaration object keeps its id for the new one;
                // refresh is then forced on and a new declaration number is assigned.
                DeclareRequestModel requestModel = getDeclareRequestModel(orgId, actionStatus, nsrxx, startdate, enddate, template);

                String number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                requestModel.setBillNo(number);

                requestModel.setRefresh(Boolean.TRUE);
                // 设置各单元格的值并缓存
                HashMap<String, String> customCalMap = new HashMap<>();
                accountList.forEach(m -> {
                    customCalMap.put(m.getString("formulakey"), m.getString("fetchamount"));
                });
                // 处理期初
                if (FR0005.equals(template.getString(NUMBER))) {
                    // For FR0005 the opening-balance source is the latest declaration of the first
                    // init type with this template whose start date differs from this period's, so
                    // the one being rebuilt cannot match itself.
                    QFilter filter1 = new QFilter("org.id", "=", Long.parseLong(orgId));
                    QFilter filter2 = new QFilter(TYPE, "=", INITREPORTTYPELIST.get(0));
                    QFilter filter3 = new QFilter("templateid", "=", template.getString("id"));
                    QFilter startDateQ = new QFilter(SKSSQQ, "!=", DateUtils.stringToDate(startdate));
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tcvat_nsrxx", "id, skssqq,skssqz,org.id", new QFilter[]{filter1, filter2, filter3,startDateQ}, "modifytime desc", 1);
                    if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                        customCalMap.put("kjzzsbbid", String.valueOf(dynamicObjects[0].getLong("id")));
                    }
                }

                QFilter taxTypeFilter = new QFilter("taxtype", QCP.equals, template.getString("type.number"));
                QFilter formulaname = new QFilter("formula", QCP.like, "{P%");
                QFilter formulaTypeFilter = new QFilter("formulatype", QCP.equals, "1");
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter,formulaname,formulaTypeFilter});
                // As in nextStep, every fillable formula missing from the engine result is set to
                // "0.00".
                for (DynamicObject dynamicObject:dynamicObjectCollection){
                    if (!customCalMap.containsKey(dynamicObject.getString("formulakey"))){
                        customCalMap.put(dynamicObject.getString("formulakey"), "0.00");
                    }
                }

                requestModel.setBusinessMap(customCalMap);
                requestModel.getBusinessMap().put("needremark", "true");

                String pageid = getPageCache().get("declarepageid");
                IFormView childView = this.getView().getView(pageid);
                IPageCache childPageCache = childView.getService(IPageCache.class);

                // Fresh data is put into the child cache under all three keys, so saveDeclare
                // works on the recalculated values and not the ones shown before.
                DeclareResponseModel responseModel = TcvvtDeclareServiceHelper.queryData(requestModel);
                TreeUtils.putCache(childPageCache, CACHE_UPDATA_CELLID_SAVE, responseModel.getData());
                TreeUtils.putCache(childPageCache, CACHE_DECLARE_REQUEST, requestModel);
                TreeUtils.putCache(childPageCache, CACHE_DECLARE_DATA, responseModel);

                // 校验公式
                FormulaService formulaService = new FormulaServiceImpl();
                // Formula check results are cached in the child under "checkResultList" for the
                // child to display.
                List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, responseModel.getData(), responseModel.getParamMap(), null);
                childPageCache.put(CHECK_RESULT_LIST, SerializationUtils.toJsonString(checkFormulaList));

                //重置按钮创建单据在编辑态 - 保存
                saveStepOne(orgId,startdate,enddate,template);
                // ISINIT "0" stops saveDeclare from rebuilding the finance init record, which was
                // deleted above; saveDeclare(false) shows no tip and leaves the lock alone.
                getPageCache().put(ISINIT,"0");
                saveDeclare(false);
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage("2", orgId,null);
                this.getView().showSuccessNotification(ResManager.loadKDString("重置成功。", "TcvvtMainPlugin_25", "taxc-tcvvt", new Object[0]));
            }else{
                showInnerTbPage("1", orgId,null);
                this.getView().showTipNotification(ResManager.loadKDString("重置失败，请删除对应报表后再操作。", "TcvvtMainPlugin_26", "taxc-tcvvt", new Object[0]),2000);
            }
        }
    }

    /**
     * Asks before overwriting the declaration with the tax bureau's prefilled data; the answer
     * comes back under INIT_KEY to the overload below.
     */
    private void initData() {
        NsrxxValidatorUtils.nsrxxReviewed(getModel().getDataEntity().getLong("org.id"));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(INIT_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TcvvtMainPlugin_21", "taxc-tcvvt", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcvvtMainPlugin_22", "taxc-tcvvt", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("初始化操作会将税局端预填数据覆盖至当前编制的申报表，请确认当前报表维护的数据已保存，确定继续执行初始化？", "TcvvtMainPlugin_27", "taxc-tcvvt", new Object[0]);
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Initializes the declaration from tax bureau data on Yes. An existing declaration must be in
     * billstatus "A", the template type must be one of the init types, and a bureau record must
     * exist for the period. The bureau data is stored as a finance init record, the engine runs,
     * and step 2 opens with the fetched response and ISINIT set to "1".
     */
    private void initData(MessageBoxClosedEvent e, String orgId,String skssqq, String skssqz, String reportType) {
        if (e.getResult() == MessageBoxResult.Yes) {
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_24", "taxc-tcvvt", new Object[0]));
                return;
            }
            DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId, skssqq, skssqz);
            if (!ObjectUtils.isEmpty(nsrxx)) {
                String billStatus = nsrxx.getString("billstatus");
                if (!"A".equals(billStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                    return;
                }
            }
            // 获取标准模板信息
            DynamicObject template = MainReportUtil.getTemplateType(orgId, skssqq, skssqz);
            String templateType = ObjectUtils.isEmpty(template)? null:template.getString("type.number");
            if(!INITREPORTTYPELIST.contains(templateType)){
                this.getView().showErrorNotification(ResManager.loadKDString("无初始化操作对应数据，请在税企直连维护。", "TcvvtMainPlugin_28", "taxc-tcvvt", new Object[0]));
                return;
            }
            QFilter orgFilter=new QFilter("org", QCP.equals, Long.parseLong(orgId));
            QFilter skssqqFilter=new QFilter(SKSSQQ, QCP.equals, DateUtils.stringToDate(skssqq));
            QFilter skssqzFiiter=new QFilter(SKSSQZ,QCP.equals,DateUtils.stringToDate(skssqz));
            QFilter templateTypeFiiter=new QFilter(TYPE,QCP.equals,templateType);
            QFilter[] qFilters={orgFilter,skssqqFilter,skssqzFiiter,templateTypeFiiter};
            // Bureau records are matched on org, exact start and end dates and template type;
            // "declaredata_tag" holds the data that is saved as the init record.
            DynamicObject sbb = QueryServiceHelper.queryOne("bdtaxr_taxbureau_sbb", "id,declaredata_tag,type,declaredatatype", qFilters);
            // 获取税局报文，后续用于保存财务系统初始化记录表和申报表计算引擎赋值
            if(ObjectUtils.isEmpty(sbb)){
                this.getView().showErrorNotification(ResManager.loadKDString("无初始化操作对应数据，请在税企直连维护。", "TcvvtMainPlugin_28", "taxc-tcvvt", new Object[0]));
                return;
            }
            String data = sbb.getString("declaredata_tag");

            String middleSbbid ="";
            if( !(ObjectUtils.isEmpty(template) || ObjectUtils.isEmpty(template.getString(NUMBER)))) {
                //保存初始化记录
                String templateNum = template.getString(NUMBER);
                // Returns the id of the saved intermediate record; it stays empty when the
                // template has no number.
                middleSbbid = TcvvtInitReportDataBusinessImpl.saveTcvvtFinanceBureauData(Long.parseLong(orgId), skssqq, skssqz, templateNum, data);
            }

            // 计算
            List<DynamicObject> accountList = new ArrayList<>();
            // Only this calculation can stop initialization after the bureau data is saved; an
            // engine failure has already shown its message.
            boolean calDataResult = calData(orgId, skssqq, skssqz, accountList);
            if (!calDataResult) {
                return;
            }
            // 设置状态为编制态
            getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
            String actionStatus = getPageCache().get(ACTION_STATUS);
            DeclareRequestModel requestModel = getDeclareRequestModel(orgId, actionStatus, nsrxx, skssqq, skssqz, template);
            String number="";
            // An existing "FIN" declaration number is kept; any other existing number, or no
            // declaration, gets a new number.
            if (!ObjectUtils.isEmpty(nsrxx)) {
                String billno = nsrxx.getString("billno");
                if (!billno.startsWith("FIN")) {
                    number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                } else {
                    number = billno;
                }
            } else {
                number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
            }
            requestModel.setBillNo(number);
            requestModel.setRefresh(Boolean.TRUE);
            HashMap<String, String> customCalMap = new HashMap<>();
            accountList.forEach(m -> {
                customCalMap.put(m.getString("formulakey"), m.getString("fetchamount"));
            });
            // ISINIT "1" in the map makes showInnerTbPage treat the period as initialized; the
            // middle and current declaration ids let the child render cells from the bureau data.
            customCalMap.put(ISINIT, "1");
            // 传递中间表id和当前报表id，用于单元格渲染
            if(!ObjectUtils.isEmpty(middleSbbid)) {
                customCalMap.put(MIDDLESBBID, middleSbbid);
            }
            if(!ObjectUtils.isEmpty(nsrxx)) {
                customCalMap.put(CURRENTSBBID, String.valueOf(nsrxx.getLong("id")));
            }
            // Only a declaredatatype of "0" arms the page cache so the next saveDeclare rebuilds
            // the init record with this middle id.
            if("0".equalsIgnoreCase(sbb.getString("declaredatatype"))){
                getPageCache().put(ISINIT, "1");
                getPageCache().put(MIDDLESBBID, middleSbbid);
                getPageCache().put("needRuleFeatch", "1");
            }
            requestModel.setBusinessMap(customCalMap);
            requestModel.getBusinessMap().put("needremark", "true");
            DeclareResponseModel responseModel = TcvvtDeclareServiceHelper.queryData(requestModel);
            // The request model built here only feeds queryData; showInnerTbPage builds its own
            // request and passes this response to the child as "declareData".
            customCalMap.put(CACHE_DECLARE_DATA, SerializationUtils.toJsonString(responseModel));
            showInnerTbPage("2", orgId, customCalMap);

        }
    }

    private void fowardStepCallBack(MessageBoxClosedEvent e, String orgId,Long taxauthority, String sksqq, String sksqz,String reportType) {
        // 保存
        if (e.getResult() == MessageBoxResult.Yes) {
            // Saves only when the period passes the billstatus "A" rule; a failed check shows its
            // message and keeps step 2 in place.
            boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true, true);
            if(checkResult){
                // A failed check or save keeps the page on step 2.
                saveStepOne(orgId,sksqq,sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                if (saveDeclare(true)) {
                    showInnerTbPage("1", orgId,null);
                }
            }
        } else {
            // 不保存修改数据，但是需要恢复页面数据
            showInnerTbPage("1", orgId, null);
        }
    }

    /**
     * On Yes, saves both steps and forces EDIT. Then, whatever the answer, moves by the scene
     * showConfirm stored: back to step 2 in EDIT or VIEW, close, or step 1. The scene is always
     * removed, so a stale scene cannot affect the next dialog.
     */
    private void reduceCallBack(MessageBoxClosedEvent e, String orgId, String sksqq, String sksqz ) {
        if (e.getResult() == MessageBoxResult.Yes) {
            saveStepOne(orgId,sksqq,sksqz,MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
            saveDeclare(true);
            getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
        }
        String scene = getPageCache().get(SHOW_CONFIRM_SCENE);
        if(scene==null){
            scene ="";
        }
        switch (scene){
            case SAVE_KEY:
                getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                showInnerTbPage("2", orgId, null);
                break;
            case CANCEL_EDIT:
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage("2", orgId, null);
                break;
            case CLOSE_KEY:
                getView().close();
                break;
            case FORWARD_KEY:
                showInnerTbPage("1",orgId,null);
                break;
            default:
                break;
        }
        getPageCache().remove(SHOW_CONFIRM_SCENE);
    }

    private void closePageCallBack(MessageBoxResult messageBoxResult, String orgId, Long taxauthority, String sksqq, String sksqz){
        // 保存之后关闭页面
        getPageCache().put("hasShowCloseModal","Y");
        // The flag is set before any close so beforeClosed lets this close through; on No the page
        // closes without saving.
        if(messageBoxResult.equals(MessageBoxResult.Yes)){
            String value = (String) getModel().getValue(FOCUS_PAGE);
            // Yes on step 1, or a failed check or save on step 2, leaves the page open, and the
            // next close asks again.
            if("2".equals(value)){
                boolean checkResult = checkBeforeOpt(orgId, taxauthority, (String) getModel().getValue(REPORTTYPE), sksqq, sksqz, true,true);
                if (checkResult){
                    saveStepOne(orgId,sksqq,sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                    if (saveDeclare(true)) {
                        getView().close();
                        return;
                    }
                }
            }
            // Removing the flag makes the next close attempt ask again.
            getPageCache().remove("hasShowCloseModal");
        }else {
            getView().close();
        }
    }

    private void cancelEditCallBack(MessageBoxResult result, String orgId, Long taxauthority, String sksqq, String sksqz, String reportType) {
        String focusPage = (String) getModel().getValue(FOCUS_PAGE);
        // Step 1 never opens this dialog, so nothing is saved and the lock is kept.
        if("1".equals(focusPage)){
            return;
        }
        // 取消编辑,保存
        if (result.equals(MessageBoxResult.Yes)) {
            // 校验然后再保存
            boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true, true);
            // When the check fails, nothing is saved, the page stays in EDIT, and the lock is
            // still released below.
            if(checkResult){
                saveStepOne(orgId,sksqq,sksqz,MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                // A failed save stays in EDIT with its edits and lock.
                if (!saveDeclare(true)) {
                    return;
                }
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage(focusPage, orgId, null);
            }
        } else {
            // Discarding clears the pending manual amounts so a later save cannot write them.
            getPageCache().remove("updateCellMap");
            //判断该报表是否在数据库中有值
            boolean hasNsrxxInfo = MainReportUtil.queryNsrxx(orgId,sksqq,sksqz)!=null;
            // A period with no saved declaration has nothing to show in VIEW, so the page closes;
            // the flag stops beforeClosed from asking.
            if(!hasNsrxxInfo){
                getPageCache().put("hasShowCloseModal","Y");
                getView().close();
            }else{
                setSelectIds(orgId,sksqq,sksqz);
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage(focusPage, orgId, null);
            }
        }
        // The edit lock is released on both the save and discard paths, unless the save failed.
        releaseMutexLock(EDIT_KEY,orgId,sksqq,sksqz);
    }
    /**
     * Frees this user's lock on the period's declaration for the given operation key; without a
     * declaration there is nothing to free.
     */
    public void releaseMutexLock(String operateKey, String orgId,String sksqq, String sksqz){
        DynamicObject declare =  MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
        if(ObjectUtils.isNotEmpty(declare)){
            // The lock is released for the current user only, so another user's lock on the same
            // declaration stays in place.
            MutexServiceImpl.releaseMutexLock(declare.getString("id"), operateKey, RequestContext.get().getCurrUserId());
        }
    }
    /**
     * 检查申报表是否已被他人锁定，已锁定时提示锁定人
     */
    public boolean checkLockedMutexLock(String sbbid){
        // Another user's lock record on the declaration counts as locked. The tip names its holder.
        DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid",QCP.equals,sbbid).and(new QFilter("user",QCP.not_equals,RequestContext.get().getCurrUserId())));
        if(dynamicObject!=null){
            String user = dynamicObject.getString("user.name");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "TcvvtMainPlugin_30", "taxc-tcvvt", new Object[0]), user));
            return true;
        }
        return false;
    }

    /**
     * 页面关闭时释放锁
     * @param e 事件
     */
    @Override
    public void pageRelease(EventObject e) {
        // Uses the declaration id cached by showInnerTbPage, so the lock is freed even when the
        // header changed after the page was shown; the "0" marker is not blank and is also passed
        // on.
        String sbbid = getPageCache().get("sbbid");
        if (StringUtils.isNotBlank(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY ,RequestContext.get().getCurrUserId());
        }
    }
    /**
     * Adds the template type number and template id to the status service filters; without a
     * template both filters compare against null.
     */
    private List<QFilter> buildQFilters(String orgid, String startdate, String enddate) {
        List<QFilter> qFilters = getStatusService().buildQFilters(orgid, startdate, enddate);
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgid, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
        QFilter nsrtypeQ = new QFilter(TYPE, "=", ObjectUtils.isNotEmpty(template) ? template.getString(TYPE + ".number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        qFilters.add(nsrtypeQ);
        qFilters.add(templateidQ);
        return qFilters;
    }

    /**
     * Shows a six-second tip for a zero-declaration org unless the period's declaration has
     * declarestatus "declared"; with no declaration the status is empty and the tip is shown.
     */
    private void zeroDeclareCheckAndTipNotification(String orgId, String startdate, String enddate) {
        DynamicObject declare = MainReportUtil.queryNsrxx(orgId, startdate, enddate);
        String declarestatus = "";
        if(declare != null) declarestatus= declare.getString("declarestatus");
        boolean zeroDeclareOrg = MainReportUtil.isZeroDeclareOrg(orgId);
        if (zeroDeclareOrg && !declarestatus.equalsIgnoreCase("declared")) {
            DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(orgId, "bastax_taxorg");
            String orgName = taxOrg.getString("org.name");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。", "TcvvtMainPlugin_29", "taxc-tcvvt", new Object[0]), orgName),6000);
        }
    }

    /**
     * Caches accounting standards, new rule and register address for saveStepOne, taken from the
     * selection record for the period and template, or from the org's tax main record when there
     * is none. With neither, the previous cached values stay.
     */
    private void cacheTcvvtMessage(String orgId, String sksqq, String sksqz) {
        Date start = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        QFilter orgQ = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter startFilter = new QFilter(START_DATE, QCP.equals, start);
        QFilter endFilter = new QFilter(END_DATE, QCP.equals, end);
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz));
        QFilter nsrtypeQ = new QFilter(TYPE, "=", ObjectUtils.isNotEmpty(template) ? template.getString(TYPE + ".number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        DynamicObject tcvvtMessage = QueryServiceHelper.queryOne(TCVVT_MESSAGE, "accountingstandards,newrule,registeraddress", new QFilter[]{orgQ, startFilter, endFilter,nsrtypeQ,templateidQ});
        if (null != tcvvtMessage) {
            getPageCache().put("cache_accountingstandards", tcvvtMessage.getString("accountingstandards"));
            getPageCache().put("cache_newrule", tcvvtMessage.getString("newrule"));
            getPageCache().put("cache_registeraddress", tcvvtMessage.getString("registeraddress"));
        } else {
            QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
            DynamicObject dTctb = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter});
            if (dTctb != null) {
                getPageCache().put("cache_accountingstandards", dTctb.getString("accountingstandards"));
                getPageCache().put("cache_newrule", dTctb.getString("newrule"));
                getPageCache().put("cache_registeraddress", dTctb.getString("registeraddress"));
            }
        }
    }

    /**
     * 保存初始化数据
     */

    private static void saveInitReport(Long org, String skssqq, String skssqz, String templatetype,String sbbid) {
        // Creates a new init record each call, with isinit "1" and the middle id only when one was
        // given; saveDeclare deletes the old record first, so one remains per org, period and
        // type.
        DynamicObject initReport = BusinessDataServiceHelper.newDynamicObject(TCVVT_FINANCE_INIT_RECORD);
        initReport.set(SKSSQQ, DateUtils.stringToDate(skssqq));
        initReport.set(SKSSQZ, DateUtils.stringToDate(skssqz));
        initReport.set(TYPE, templatetype);
        initReport.set("org", org);
        if(!ObjectUtils.isEmpty(sbbid)){
            initReport.set("sbbid", sbbid);
        }
        initReport.set("isinit", "1");
        SaveServiceHelper.save(new DynamicObject[]{initReport});
    }

    /**
     * 删除初始化数据
     */

    private static void deleteInitReport(Long org, String skssqq, String skssqz, String templatetype) {
        // Removes every init record for the org, exact start and end dates and template type;
        // recalCallBack and saveDeclare both call it before rebuilding.
        QFilter orgF =new QFilter("org",QCP.equals,org);
        QFilter ssqqF = new QFilter(SKSSQQ,QCP.equals,DateUtils.stringToDate(skssqq));
        QFilter ssqzF = new QFilter(SKSSQZ,QCP.equals,DateUtils.stringToDate(skssqz));
        QFilter typeF = new QFilter(TYPE,QCP.equals,templatetype);
        DeleteServiceHelper.delete(TCVVT_FINANCE_INIT_RECORD,  new QFilter[]{orgF, ssqqF, ssqzF, typeF});
    }

    /**
     * Derives the report type from a date pair, checking month, then season, then year; a later
     * match overrides an earlier one. With no match an error is shown and false is returned.
     */
    private boolean setReportTypeBy(Date skssqq, Date skssqz) {
        boolean flag =false;
        String reporttype = "";
        if(DateUtils.validDateRange("month",skssqq,skssqz)){
            reporttype = "aysb";
        }
        if(DateUtils.validDateRange("season",skssqq,skssqz)){
            reporttype = "ajsb";
        }
        if(DateUtils.validDateRange("year",skssqq,skssqz)){
            reporttype = "ansb";
        }
        if(!ObjectUtils.isEmpty(reporttype)){
            getModel().setValue(REPORTTYPE, reporttype);
            // Marks this report-type change as coming from the dates, so propertyChanged does not
            // recompute the dates and overwrite the user's choice.
            getPageCache().put("reporttypeChanged","false");
            flag = true;
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("请选择完整的月度、季度或年度税期。","TcvvtMainPlugin_31",  "taxc-tcvvt", new Object[0]));
        }
        return flag;
    }

    /**
     * Generates a declaration number from the code rule of "tcvvt_main_declare_list" for the org;
     * a throwaway object carries the end date the rule needs.
     */
    private String getBillno(Date skssqz, String org) {
        String entry = "tcvvt_main_declare_list";
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entry);
        dyo.set(SKSSQZ, skssqz);
        return CodeRuleServiceHelper.getNumber(entry, dyo, org);
    }

}
