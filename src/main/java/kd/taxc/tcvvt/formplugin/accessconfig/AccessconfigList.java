/*
 * Backs a list screen of access-configuration rules. It seeds the common filter defaults, and it
 * rebuilds the report-type choices from the accounting standard the user picked. It also decides
 * which tax organization and rule type a newly opened form receives, and it checks toolbar actions
 * before they run. A toolbar click stores its key under "newtype" in the page cache, and
 * beforeShowBill reads that key and then clears it. Assigning rules to sharing plans takes two
 * steps: afterDoOperation opens the plan list, and closedCallBack writes the chosen rules into the
 * plans and saves them.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.finance.TcvvtAccessconfigBusinessImpl;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.OrgUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin whose handlers pass state to each other through page-cache keys
 * ("accountstandardJson", "newtype", "tblcopy", the copy org and the accounting-standard filter)
 * rather than through fields.
 */
public class AccessconfigList extends AbstractListPlugin {
    /**
     * Filter-column and property paths used to match common filter columns and QFilter properties
     * by name.
     */
    private static final String ACCOUNTSTANDARD = "accountstandard.projectname";
    private static final String ACCOUNTSTANDARD_ID = "accountstandard.id";
    private static final String REPORTTYPE = "reporttype.name";
    /**
     * Entity holding tax-organization records, queried for taxpayer flag and status.
     */
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    /**
     * Runs when a common filter is applied and saves the chosen accounting-standard values as JSON
     * so that filterContainerInit can build the report-type combo from them; a null value is
     * stored as an empty string, which makes that later step skip the query.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        List list = (List) ((FilterColumnSetFilterEvent) args).getCommonFilterValue(ACCOUNTSTANDARD);
        getPageCache().put("accountstandardJson", null == list ? "" : SerializationUtils.toJsonString(list));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Filters are adjusted only when the list is not opened with openType "openbyf7";
        // otherwise the configured filter columns are left as they are.
        String openType = (String) this.getView().getFormShowParameter().getCustomParam("openType");
        if (ObjectUtils.isEmpty(openType) || !("openbyf7".equalsIgnoreCase(openType))) {
            FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            // 填充适用申报类型
            String selectValue = getPageCache().get("accountstandardJson");
            List<ComboItem> combos = new ArrayList<>(4);
            if (StringUtil.isNotBlank(selectValue)) {
                // Only the first selected accounting standard is used: with a cached list
                // ["123","456"], report types whose entry field sykjzzhzd equals 123 become the
                // combo items.
                List<String> list = (List<String>) SerializationUtils.fromJsonString(selectValue, List.class);

                DynamicObjectCollection collection = QueryServiceHelper.query("tpo_reporttype", "id,name",
                        new QFilter[]{new QFilter("entryentity.sykjzzhzd", "=", Long.valueOf(list.get(0)))});
                // Each matching report type becomes one combo item, with its id as the value and
                // its name as the caption.
                for (DynamicObject object : collection) {
                    ComboItem item = new ComboItem();
                    item.setValue(object.getString("id"));
                    item.setCaption(new LocaleString(object.getString("name")));
                    combos.add(item);
                }
            }

            // Both columns receive fixed default ids. The report-type items are replaced only when
            // the query returned rows; otherwise the column keeps its configured items.
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if (StringUtil.equalsIgnoreCase(fieldName, ACCOUNTSTANDARD)) {
                    filterColumn.setDefaultValue("1072508277482326016");
                } else if (StringUtil.equalsIgnoreCase(fieldName, REPORTTYPE)) {
                    CommonFilterColumn filter = (CommonFilterColumn) filterColumn;
                    filter.setDefaultValue("1277583623859502080");
                    if (!ObjectUtils.isEmpty(combos)) {
                        filter.setComboItems(combos);
                    }
                }
            }
        }
    }

    /**
     * Chooses the default organization id as a string. If the current request org is among the
     * eligible orgs, that org is used; otherwise the first eligible org is used; and an empty
     * string is returned when there are none. Example: eligible ids [10, 20] with current org 20
     * gives "20", and with current org 30 gives "10".
     */
    private String getDefaultOrg(IFormView view) {
        //组织默认值
        String defaultOrg = "";
        DynamicObjectCollection col = eligibleOrg();
        if (null != col) {
            long orgId = RequestContext.get().getOrgId();
            boolean useDefault = false;
            for (DynamicObject obj : col) {
                if (obj.getLong("id") == orgId) {
                    defaultOrg = String.valueOf(orgId);
                    useDefault = true;
                    break;
                }
            }
            if (!useDefault && col.size() > 0) {
                defaultOrg = col.get(0).getString("id");
            }
            return defaultOrg;
        }
        return defaultOrg;
    }

    /**
     * Copies six string fields of each eligible org into a map and lets OrgUtils turn the list
     * into combo items; when eligibleOrg returns null, an empty list is passed.
     */
    protected List<ComboItem> getComboItems() {
        List<Map<String, String>> orgItems = new ArrayList<>();
        DynamicObjectCollection col = eligibleOrg();
        if (null != col) {
            col.stream().forEach(v -> {
                Map<String, String> item = new HashMap<>(16);
                item.put("id", v.getString("id"));
                item.put("number", v.getString("number"));
                item.put("name", v.getString("name"));
                item.put("parentid", v.getString("parentid"));
                item.put("status", v.getString("status"));
                item.put("longnumber", v.getString("longnumber"));
                orgItems.add(item);
            });
        }
        return OrgUtils.getComboItems(orgItems);
    }

    /**
     * Starts from the orgs the user has permission on, as returned by TreeUtils, then removes in
     * place every org that mergeTaxOrgIds drops. Returns null, not an empty collection, when the
     * permission query gives null or nothing.
     */
    protected DynamicObjectCollection eligibleOrg() {
        //获取有权限的组织，并剔除非纳税人的税务组织
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        if (null != col && !col.isEmpty()) {
            List<Long> orgList = col.stream()
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            // The list passed here holds ids only, so the removeIf below keeps a row exactly when
            // its id survived the taxpayer check.
            List<Long> mergedOrgList = mergeTaxOrgIds(orgList, "3");
            col.removeIf(o -> !mergedOrgList.contains(o.getLong("id")));
            return col;
        }
        return null;
    }

    /**
     * Returns idList without the orgs that have a tax-org record whose istaxpayer is not "1",
     * keeping the original order. Orgs with no tax-org record are kept. Example: ids [1, 2, 3],
     * where org 2 has a record with istaxpayer "0", gives [1, 3].
     */
    public static List<Long> mergeTaxOrgIds(List<Long> idList, String status) {
        QFilter orgFilter = new QFilter("org.id", "in", idList);
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1");
        DynamicObjectCollection collection = QueryServiceHelper
                .query(BASTAX_TAXORG, "id,org.id as orgid", new QFilter[]{orgFilter, nsQFilter});
        List<Long> disabledOrgList = collection.stream()
                .map(o -> o.getLong("orgid"))
                .collect(Collectors.toList());
        return idList.stream()
                .filter(v -> !disabledOrgList.contains(v))
                .collect(Collectors.toList());
    }

    /**
     * Prepares the form opened by a new, share or copy action. The org id and rule type are passed
     * as custom parameters, and "setnull" is set to true whenever the chosen org is rejected.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String newtype = getPageCache().get("newtype");
        String oid = null;
        if (newtype != null) {
            // For share and private-use actions, the org comes from the list's org.id control
            // filter. Blank values are dropped, and the first filtered org that is a taxpayer with
            // status "1" is taken.
            if (newtype.equalsIgnoreCase("tblshare") || newtype.equalsIgnoreCase("tblpriuse") ) {
                getPageCache().put(newtype, "1");  //记录新建类型
                List<Object> orgid = getControlFilters().getFilter("org.id");
                List<Long> ids = orgid.stream().filter(o1-> !StringUtil.isEmpty(String.valueOf(o1)))
                        .map(o1-> Long.valueOf(o1.toString())).collect(Collectors.toList());
                DynamicObject[] legalOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id",
                        new QFilter[]{
                                new QFilter("istaxpayer", "=", "1").and(new QFilter("status", "=", "1").and(new QFilter("id", "in", ids)))
                        });
                oid = legalOrgs.length > 0 ? legalOrgs[0].getString("id") : null;
            } else if (newtype.equalsIgnoreCase("tblcopy")) {
                oid = getPageCache().get("tblcopy");
            }
            // The candidate org is checked again: it must be a taxpayer with status "1", and the
            // current user must hold the ADDNEW permission on it, either through all-org
            // permission or by listing it. Failing either check clears the org and sets "setnull".
            if (oid != null) {
                DynamicObject[] load = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id",
                        new QFilter[]{
                                new QFilter("istaxpayer", "=", "1").and(
                                        new QFilter("status", "=", "1")
                                                .and(new QFilter("id", "=", Long.valueOf(oid))))
                        });
                if (load == null || load.length == 0) {
                    oid = null;
                    e.getParameter().setCustomParam("setnull", true);
                }else{
                    HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt","tcvvt_accessconfig",PermItemConst.ADDNEW,
                            RequestContext.get().getCurrUserId());
                    if(!allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(load[0].getLong("id"))){
                        oid=null;
                        e.getParameter().setCustomParam("setnull", true);
                    }

                }
            }
            // "orgid" is set even when null. Clearing "newtype" afterwards means a later open
            // without a toolbar click takes the else branch below.
            e.getParameter().setCustomParam("orgid", oid);
            getPageCache().put("newtype", null);
        }

        // The local newtype still holds the value read before the cache was cleared. Share forces
        // "public", copy and plain opens take the focused row's rule type, and private use sets no
        // rule type.
        if (newtype != null) {
            if (newtype.equalsIgnoreCase("tblshare")) {
                e.getParameter().getCustomParams().put("ruletype", "public");
            } else if (newtype.equalsIgnoreCase("tblcopy")) {
                setRuleType(e);
            }
        } else {
            setRuleType(e);
        }
    }

    /**
     * Loads the selected rows and copies the ruletype of the row whose id equals the focused row's
     * primary key. Nothing is set when no row is selected or none matches.
     */
    private void setRuleType(BeforeShowBillFormEvent e) {
        DynamicObject[] selectRowsDetails = getSelectRowsDetail();
        if (!ObjectUtils.isEmpty(selectRowsDetails)) {
            Long focusRowPkId = (Long) getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                if (selectRowsDetail.getLong("id") == focusRowPkId) {
                    String ruletype = selectRowsDetail.getString("ruletype");
                    e.getParameter().getCustomParams().put("ruletype", ruletype);
                }
            }

        }
    }

    /**
     * Runs before a toolbar item executes; setting cancel on the event stops the item.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtil.equalsIgnoreCase(itemKey, "tblshare") ||
                StringUtil.equalsIgnoreCase(itemKey, "tblpriuse") ||
                StringUtil.equalsIgnoreCase(itemKey, "tblcopy")) {
            // The previous copy org is removed so that a stale org from an earlier copy click
            // cannot reach beforeShowBill.
            getPageCache().put("newtype", itemKey);
            getPageCache().remove("tblcopy");
            {
                // Each getSelectRowsDetail call loads the selected rows from the data service
                // again, so this condition may load them up to three times.
                if (StringUtil.equalsIgnoreCase(itemKey, "tblcopy") &&
                        getSelectRowsDetail() != null
                        && getSelectRowsDetail().length == 1) {
                    getPageCache().put("tblcopy", String.valueOf(getSelectRowsDetail()[0].get("org.id")));
                }
            }
        } else if (StringUtil.equalsIgnoreCase(itemKey, "specifiedsharing")) {
            // Before sharing, at least one row must be selected, and every selected row must be
            // enabled ("1") and of rule type "public". A failing row cancels the click, and the
            // remaining rows are still examined.
            if (getSelectedRows().isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccessconfigList_0", "taxc-tcvvt", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            Arrays.stream(dynamicObjects).forEach(row -> {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {
                    getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "AccessconfigList_1", "taxc-tcvvt", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (!StringUtil.equalsIgnoreCase(row.getString("ruletype"), "public")) {
                    getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "AccessconfigList_2", "taxc-tcvvt", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            });
        } else if (StringUtil.equalsIgnoreCase(itemKey, "tblenable")) {
            // Enabling is checked only for private rules that are currently disabled. Each one is
            // counted by org-project key and declare type, and any count above one cancels the
            // click. Example: two such rows for org 5 and project 7, with declare types "A,B" and
            // "B", give key "5-7" with counts {A:1, B:2}, so the click is cancelled.
            DynamicObject[] selectedRows = getSelectRowsDetail();
            Set<Long> privateSet = new HashSet<>();
            Set<Long> orgSet = new HashSet<>();
            Set<Long> accessprojectSet = new HashSet<>();
            Map<String, Map<String, Integer>> accessconfigMap = new HashMap<>();
            for (DynamicObject o : selectedRows) {
                if (StringUtil.equalsIgnoreCase(o.getString("ruletype"), "private") &&
                        StringUtil.equalsIgnoreCase(o.getString("enable"), "0")) {
                    privateSet.add(o.getLong("id"));
                    orgSet.add(o.getLong("org.id"));
                    accessprojectSet.add(o.getLong("accessproject.id"));
                    //校验 创建组织、取数项目和申报类型相同情况下 自用规则启用时只允许单条
                    dealAccessconfigMap(o,accessconfigMap);
                }
            }
            determineAccessconfigUniqueness(evt,accessconfigMap);
            // All selected rows, not only the private disabled ones, are added to the sets. This
            // excludes them from the query and widens the org and project filters. The enabled
            // private rules found are counted into the same map, so one selected row with "A" and
            // an enabled rule with "A,C" under the same org and project makes A:2.
            if (!privateSet.isEmpty()) {
                //合并所有选中行，再查询其余已启用的自用规则
                Arrays.stream(selectedRows).forEach(o -> {
                    privateSet.add(o.getLong("id"));
                    orgSet.add(o.getLong("org.id"));
                    accessprojectSet.add(o.getLong("accessproject.id"));
                });
                QFilter status = new QFilter("enable", "=", Boolean.TRUE);
                QFilter ruletype = new QFilter("ruletype", "=", "private");
                QFilter noInid = new QFilter("id", "not in", privateSet.toArray());
                // Org and project are filtered separately, so cross pairs can come back; they fall
                // under their own "org-project" keys and only clash with rules that share both.
                QFilter org = new QFilter("org", "in", orgSet.toArray());
                QFilter accessproject = new QFilter("accessproject", "in", accessprojectSet.toArray());
                DynamicObjectCollection collection = TcvvtAccessconfigBusinessImpl
                        .queryAccessConfigByOrgAndProject(new QFilter[]{status, ruletype, noInid, org, accessproject});
                //也是一样的验证
                for (DynamicObject o : collection) {
                    dealAccessconfigMap(o,accessconfigMap);
                }
                determineAccessconfigUniqueness(evt,accessconfigMap);
            }
        }
    }

    /**
     * After a successful specified_sharing operation, the selected rules must all belong to one
     * accounting standard. Zero or two or more distinct standards show an error. Otherwise the
     * sharing-plan list opens, filtered to that standard, and its close returns under action id
     * "specifiedsharing".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if ("specified_sharing".equalsIgnoreCase(evt.getOperateKey())) {
            if (evt.getOperationResult().isSuccess()) {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tcvvt_sharingplan",true);
                ListSelectedRowCollection accessConfigRows = getSelectedRows();
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow accessConfigRow : accessConfigRows) {
                    ids.add((Long) accessConfigRow.getPrimaryKeyValue());
                }
                DynamicObjectCollection accessConfigList = QueryServiceHelper.query("tcvvt_accessconfig", "id,accountstandard.id",
                        new QFilter[]{new QFilter("id", "in", ids)});

                Set<Long> accountstandardIds = accessConfigList.stream().map(m -> m.getLong(ACCOUNTSTANDARD_ID)).collect(Collectors.toSet());
                if (accountstandardIds.size() != 1) {
                    getView().showErrorNotification(ResManager.loadKDString("只能选择一个会计制度。", "AccessconfigList_4", "taxc-tcvvt", new Object[0]));
                    return;
                }
                QFilter filter = new QFilter("accountstandard", "=",
                        accessConfigList.get(0).getLong(ACCOUNTSTANDARD_ID));
                listShowParameter.getListFilterParameter().setFilter(filter);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "specifiedsharing"));
                this.getView().showForm(listShowParameter);
            }
        }

    }

    /**
     * Handles the plans the user picked for the selected rules. Duplicate projects among the
     * selected rules stop the handler before anything is saved. Otherwise each plan gains entry
     * rows for the rules it can take, and conflicts are collected into one message.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (StringUtil.equalsIgnoreCase(closedCallBackEvent.getActionId(), "specifiedsharing")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                StringBuilder message = new StringBuilder();
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;

                List<Object> list = returnDataRows.stream()
                        .map(o1 -> o1.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                ListSelectedRowCollection accessConfigRows = getSelectedRows();
                List<Long> seletRules = accessConfigRows.stream()
                        .map(o1 -> (Long) o1.getPrimaryKeyValue())
                        .collect(Collectors.toList());

                DynamicObject[] objects = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_sharingplan"));
                DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_accessconfig"));

                // key:取数规则id,value:取数项目名称
                Map<Long, String> map = new HashMap<>();
                // key:取数项目id,value:取数规则id,
                Map<Long, List<Long>> accessProjectmap = new HashMap<>();
                // key:取数规则id,value:规则编号
                Map<Long, String> numberMap = new HashMap<>();
                // Both maps are keyed by rule id and supply the project name and rule number used
                // in the messages below.
                Arrays.stream(selRules).forEach(o1 -> {
                    map.put(o1.getLong("id"), o1.getString("accessproject.name"));
                    numberMap.put(o1.getLong("id"), o1.getString("number"));
                });

                // Groups the selected rule ids by project id, so that a group larger than one
                // means two selected rules share a project.
                for (DynamicObject selRule : selRules) {
                    // 取数项目id
                    long accessprojectId = selRule.getLong("accessproject.id");
                    // 取数规则id
                    long accessconfigId = selRule.getLong("id");

                    if (accessProjectmap.containsKey(accessprojectId)) {
                        List<Long> accessconfigIdList = accessProjectmap.get(accessprojectId);
                        accessconfigIdList.add(accessconfigId);
                        accessProjectmap.put(accessprojectId, accessconfigIdList);
                    } else {
                        List<Long> accessconfigIdList = new ArrayList<>();
                        accessconfigIdList.add(accessconfigId);
                        accessProjectmap.put(accessprojectId, accessconfigIdList);
                    }
                }

                // Example: rules N1 and N2 both under project P produce the message with "P" and
                // "N1、N2". deleteCharAt removes the trailing separator added by the loop.
                for (Map.Entry<Long, List<Long>> entry : accessProjectmap.entrySet()) {
                    List<Long> accessconfigIds = entry.getValue();
                    if (accessconfigIds.size() > 1) {
                        StringBuilder numberS = new StringBuilder();
                        String accessprojectName = map.get(accessconfigIds.get(0));
                        for (Long id : accessconfigIds) {
                            numberS.append(numberMap.get(id));
                            numberS.append("、");
                        }
                        // 已选择的取数规则存在相同的取数项目“%1$s”：%2$s。
                        String format = String.format(ResManager.loadKDString("已选择的取数规则存在相同的取数项目“%1$s”：%2$s。",
                                "AccessconfigList_8", "taxc-tcvvt", new Object[0]), accessprojectName, numberS.deleteCharAt(numberS.lastIndexOf("、")));

                        message.append(format);
                        message.append("\r\n");
                    }
                }
                // When any project repeats, the tip is shown and no plan is changed or saved.
                if (StringUtil.isNotBlank(message)) {
                    getView().showTipNotification(message.toString());
                    return;
                }

                // For each plan, a selected rule is added only if it is not already in the plan
                // and no rule in the plan has the same project name. Projects are compared by
                // name, so different projects with equal names also count as a clash.
                Arrays.stream(objects).forEach(o -> {
                    DynamicObjectCollection ruleCollection = o.getDynamicObjectCollection("ruleentity");
                    List<Long> rules = ruleCollection.stream()
                            .map(o1 -> o1.getLong("rule.id"))
                            .collect(Collectors.toList());
                    List<String> ruleNames = ruleCollection.stream()
                            .map(o1 -> o1.getString("rule.accessproject.name"))
                            .collect(Collectors.toList());
                    List<Long> existsRules = (List<Long>) CollectionUtils.intersection(rules, seletRules);

                    accessConfigRows.stream().forEach(o1-> {
                        Long ruleId = (Long) o1.getPrimaryKeyValue();
                        if (!rules.contains(ruleId) && !ruleNames.contains(map.get(ruleId))) {
                            DynamicObject dynamicObject = ruleCollection.addNew();
                            dynamicObject.set("rule", o1.getPrimaryKeyValue());
                        }
                        if (!rules.contains(ruleId) && ruleNames.contains(map.get(ruleId))) {
                            // 共享方案“%1$s”存在相同的取数项目“%2$s”。
                            String format = String.format(ResManager.loadKDString("共享方案“%1$s”存在相同的取数项目“%2$s”。",
                                    "AccessconfigList_5", "taxc-tcvvt", new Object[0]), o.getString("name"),map.get(ruleId));
                            message.append(format);
                            message.append("\r\n");
                        }
                    });

                    // Rules already present in the plan are listed by number, separated by spaces,
                    // in a message for that plan.
                    if (!existsRules.isEmpty()) {
                        StringBuilder orgMes = new StringBuilder();
                        ruleCollection.stream().forEach(o1 -> {
                            if (existsRules.contains(o1.get("rule.id"))) {
                                orgMes.append(o1.getString("rule.number"));
                                orgMes.append(" ");
                            }
                        });
                        // 共享方案“%1$s”已配置规则“%2$s”。
                        String format = String.format(ResManager.loadKDString("共享方案“%1$s”已配置规则“%2$s”。",
                                "AccessconfigList_6", "taxc-tcvvt", new Object[0]), o.getString("name"),orgMes);
                        message.append(format);
                        message.append("\r\n");
                    }
                });
                // All picked plans are saved even when messages were collected; the success notice
                // appears only when the message is empty, and otherwise the collected messages are
                // shown.
                SaveServiceHelper.save(objects);
                if (!StringUtil.isNotBlank(message)) {
                    getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "AccessconfigList_7", "taxc-tcvvt", new Object[0]));
                }else{
                    getView().showTipNotification(message.toString());
                }
            }
        }
    }

    /**
     * Stores the value of any accounting-standard id filter as JSON under the key
     * "accountstandard.id".
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> list = e.getQFilters();
        list.stream().forEach(o -> {
            if (StringUtil.equalsIgnoreCase(o.getProperty(), ACCOUNTSTANDARD_ID)) {
                getPageCache().put(ACCOUNTSTANDARD_ID, SerializationUtils.toJsonString(o.getValue()));
            }
        });
    }

    /**
     * Loads the full access-config records for the currently selected primary keys.
     */
    private DynamicObject[] getSelectRowsDetail() {
        List<Object> list = getSelectedRows().stream().map(row -> {
            return row.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_accessconfig"));
    }

    /**
     * Adds one row's declare types to the counts for its "orgId-projectId" key. For example, org 5
     * and project 7 give "5-7". The comma-separated declare types are split, empty pieces are
     * skipped, a type seen for the first time under the key gets 1, and a repeat adds 1.
     */
    private void dealAccessconfigMap(DynamicObject o, Map<String, Map<String, Integer>> accessconfigMap){
        Long orgId = o.getLong("org.id");
        Long accessProjectId = o.getLong("accessproject.id");
        String declareType = o.getString("declaretype");
        String[] split = declareType.split(",");
        String accessconfigMapKey = orgId +"-"+accessProjectId;
        if (!accessconfigMap.containsKey(accessconfigMapKey)){
            Map<String, Integer> delareTypeMap = new HashMap<>();
            for (String s : split) {
                if (!ObjectUtils.isEmpty(s)){
                    delareTypeMap.put(s,1);
                }
            }
            accessconfigMap.put(accessconfigMapKey,delareTypeMap);
        }else{
            Map<String, Integer> delareTypeMap = accessconfigMap.get(accessconfigMapKey);
            for (String s : split) {
                if (!ObjectUtils.isEmpty(s)){
                    if (!delareTypeMap.containsKey(s)){
                        delareTypeMap.put(s,1);
                    }else{
                        int count = delareTypeMap.get(s)+1;
                        delareTypeMap.put(s,count);
                    }
                }
            }
            accessconfigMap.put(accessconfigMapKey,delareTypeMap);
        }
    }

    /**
     * Shows one error and cancels the click at the first declare type counted more than once; the
     * map is not reset, so a later call still sees earlier counts.
     */
    private void determineAccessconfigUniqueness(BeforeItemClickEvent evt,Map<String, Map<String, Integer>> accessconfigMap){
        for (Map.Entry<String, Map<String, Integer>> accessconfigMapEntry : accessconfigMap.entrySet()) {
            Map<String, Integer> delareTypeMap = accessconfigMapEntry.getValue();
            for (Map.Entry<String, Integer> delareTypeMapEntry : delareTypeMap.entrySet()) {
                Integer value = delareTypeMapEntry.getValue();
                if (value>1){
                    getView().showErrorNotification(ResManager.loadKDString("创建组织、取数项目和申报类型相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigList_3", "taxc-tcvvt", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }
}
