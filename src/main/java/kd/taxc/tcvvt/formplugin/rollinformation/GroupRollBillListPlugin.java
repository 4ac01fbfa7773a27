/*
 * Backs a list of roll records. It rewrites the user's filters into real query conditions, fills
 * display-only columns on each loaded page, builds the group-plan filter options and opens a
 * record for editing from a hyperlink. setFilter turns the "isvalid" choice into date ranges on
 * the group plan and widens "rollstatus" "1" to also match blank. It also maps "superorgname" and
 * "taxername" searches to id lists found in other entities. The data provider shows a blank status
 * as "1" and fills in taxpayer and parent names, so what is displayed matches what was filtered.
 * filterContainerInit shares a page-cache flag with getReflectData to tell the first
 * initialisation from later ones, and closing the edit tab refreshes the list.
 */
package kd.taxc.tcvvt.formplugin.rollinformation;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.StringUtil;

@Deprecated
public class GroupRollBillListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(GroupRollBillListPlugin.class);

    /**
     * Page-cache key whose value "true" marks that the filter panel has already been initialised
     * once.
     */
    private final static String VIEW_CACHE_ID = "isFilterInit";

    /**
     * Validity value meaning no date condition on group plans.
     */
    private final static int NO_VALUE = 0;

    private final static String BOOLEAN_TRUE = "true";

    /**
     * Name of the private field read by reflection in getReflectData; it must match a field
     * declared on the filter column's class.
     */
    private final static String FILTER_SELECTED_ITEM_KEY = "selectedCommomFilterFieldValues";

    public static final String GROUPPLAN_STARTDATE = "groupplan.startdate";

    public static final String GROUPPLAN_ENDDATE = "groupplan.enddate";

    public static final String TAXPAYER = "taxpayer";

    /**
     * Select-field list reading org and orgname from the roll list.
     */
    public static final String ORG_ORGNAME = "org,orgname";

    public static final String ORGNAME = "orgname";

    /**
     * Select-field list reading orgid and id from the tax main entity.
     */
    public static final String ORGID_ID = "orgid,id";


    /**
     * Replacements are gathered by index and written back after the loop, so each rewritten filter
     * keeps its position and the others keep their order. A filter on a property not handled here
     * passes through unchanged.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        HashMap<Integer, QFilter> map = new HashMap<>();
        for (int i = 0; i < qFilters.size(); i++) {
            QFilter qFilter = qFilters.get(i);
            if ("isvalid".equals(qFilter.getProperty())) {
                Date now = new Date();
                //已生效
                if ("1".equals(qFilter.getValue())) {
                    // "1" means effective now: started on or before now, and either without an end
                    // date or ending at or after now. For example, start yesterday with no end
                    // date is included.
                    QFilter endsLaterQ = QFilter.isNotNull(GROUPPLAN_ENDDATE).and(new QFilter(GROUPPLAN_ENDDATE, ">=", now));
                    QFilter noEndOrEndsLaterQ = QFilter.isNull(GROUPPLAN_ENDDATE).or(endsLaterQ);
                    QFilter newQFilter = new QFilter(GROUPPLAN_STARTDATE, "<=", now).and(noEndOrEndsLaterQ);
                    map.put(i, newQFilter);
                } else if("2".equals(qFilter.getValue())){
                    //未生效
                    QFilter newQFilter = new QFilter(GROUPPLAN_STARTDATE, ">=", now).or(new QFilter(GROUPPLAN_ENDDATE, "<=", now));
                    // "2" covers plans starting at or after now or ending on or before now. Any
                    // other value leaves the filter as it is.
                    map.put(i, newQFilter);
                }
            }
            //处理滚动状态为空的情况，当选择“滚动”时，将rollstatus为空的数据也加入到查询条件中。
            if("rollstatus".equals(qFilter.getProperty())){
                // A single value "1" is replaced by an OR with blank. A list of values is instead
                // widened in place by adding "" when it contains "1", so the original filter stays
                // with a longer list.
                Object value = qFilter.getValue();
                if(value instanceof String){
                    if ("1".equals(qFilter.getValue())) {
                        QFilter newQFilter = new QFilter("rollstatus", "=", "").or(new QFilter("rollstatus", "=", "1"));
                        map.put(i, newQFilter);
                    }
                } else if(value instanceof List){
                    List<String> values = (List<String>)value;
                    if(values.contains("1")){
                        values.add("");
                    }
                }
            }
            //通过指定汇总机构筛选。
            if("superorgname".equals(qFilter.getProperty())){
                ArrayList<Long> parentIds = new ArrayList<>();
                // The user's operator and value are applied to orgname in the roll list, and the
                // org ids of the matches become the parent ids searched. For example, two matching
                // rows with org 11 and 12 give parentid in (11, 12).
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_roll_list", ORG_ORGNAME, new QFilter[]{new QFilter(ORGNAME, qFilter.getCP(), qFilter.getValue())});
                for (DynamicObject object : dynamicObjects) {
                    parentIds.add(object.getLong("org"));
                }
                QFilter newQFilter = new QFilter("parentid", "in", parentIds);
                map.put(i,newQFilter);
            }
            //通过纳税人名称筛选。
            if("taxername".equals(qFilter.getProperty())){
                ArrayList<Long> orgIds = new ArrayList<>();
                // Taxpayer names are searched in the tax main entity with the user's operator, and
                // the matching orgid values replace the filter as an org id list.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_tax_main", ORGID_ID, new QFilter[]{new QFilter(TAXPAYER, qFilter.getCP(), qFilter.getValue())});
                for (DynamicObject object : dynamicObjects) {
                    orgIds.add(object.getLong("orgid"));
                }
                QFilter newQFilter = new QFilter("org", "in", orgIds);
                map.put(i,newQFilter);
            }
        }
        for (Map.Entry<Integer, QFilter> entry : map.entrySet()) {
            qFilters.set(entry.getKey(),entry.getValue());
        }
    }

    /**
     * Refreshes the list whenever a bill opened with a close callback to this plugin closes, such
     * as the edit tab from showBill, so saved changes appear.
     */
    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        BillList billList = this.getControl("billlistap");
        billList.refreshData();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each page is post-processed after loading. The page's
        // organization and parent ids are collected first, so the tax main and parent lookups run
        // as two batch queries per page rather than one per row.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection datas = super.getData(start, limit);
                //获取机构Id，汇总机构Id集合
                List<Object> superIds = new ArrayList<>();
                List<Object> orgIds = new ArrayList<>();
                for (DynamicObject dynamicObject : datas){
                    orgIds.add(dynamicObject.get("org.id"));
                    long parentid = dynamicObject.getLong("parentid");
                    // A parentid of 0 means the row has no parent, so it is left out of the
                    // lookup.
                    if(parentid!=0){
                        superIds.add(parentid);
                    }
                }
                Map<Long, DynamicObject> taxMainInformation = getTaxMainInformation(orgIds);
                Map<Long, DynamicObject> superOrg = getSuperOrg(superIds);
                for (int i = 0; i<datas.size(); i++){
                    DynamicObject dynamicObject = datas.get(i);
                    //当滚动状态为空时，默认展示为滚动
                    String rollStatus = dynamicObject.getString("rollstatus");
                    // This mirrors setFilter, which matches blank rows when "1" is chosen.
                    if("".equals(rollStatus)){
                        dynamicObject.set("rollstatus","1");
                    }
                    //当纳税人名称为空时，默认显示为主体档案的纳税人名称
                    long orgId = dynamicObject.getLong("org.id");
                    DynamicObject taxMain = taxMainInformation.get(orgId);
                    String taxpayer = dynamicObject.getString("taxername");
                    // The tax main taxpayer is used only when the row's own name is empty; rows
                    // without a tax main record keep their value.
                    if(taxMain != null && StringUtil.isEmpty(taxpayer)){
                        dynamicObject.set("taxername", taxMain.get(TAXPAYER));
                    }
                    //根据汇总机构Id设置汇总机构名称
                    long parentId = dynamicObject.getLong("parentid");
                    // A parentid with no roll list row for that org leaves superorgname as loaded.
                    DynamicObject parent = superOrg.get(parentId);
                    if(parent != null){
                        dynamicObject.set("superorgname", parent.get(ORGNAME));
                    }
                }
                return datas;
            }
        });
    }

    /**
     * Returns tax main records keyed by orgid from one query. Null or empty input gives an empty
     * map without querying, and if several records share an orgid the last one read wins.
     */
    private Map<Long, DynamicObject> getTaxMainInformation(List<Object> ids){
        Map<Long, DynamicObject> map = new HashMap<>();
        if(ids != null && ids.size() > 0){
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_tax_main", "taxpayer,registertype,registeraddress,codeandname,orgid,id", new QFilter[]{new QFilter("orgid", "in", ids)});
            for (DynamicObject object : dynamicObjects){
                map.put(object.getLong("orgid"), object);
            }
        }
        return map;
    }

    /**
     * Returns roll list records keyed by their org id, the value a child row stores as parentid.
     * Empty input skips the query, and duplicate org ids keep the last row.
     */
    private Map<Long, DynamicObject> getSuperOrg(List<Object> ids){
        Map<Long, DynamicObject> map = new HashMap<>();
        if(ids != null && ids.size() > 0){
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_roll_list", "orgname,org,id", new QFilter[]{new QFilter("org", "in", ids)});
            for (DynamicObject object : dynamicObjects){
                map.put(object.getLong("org"), object);
            }
        }
        return map;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        Map<String, FilterColumn> columnsByField = commonFilterColumns.stream().collect(Collectors.toMap(FilterColumn::getFieldName, a -> a));
        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) columnsByField.get("isvalid");
        String reflectData = getReflectData(commonFilterColumn);
        // An empty choice becomes NO_VALUE and lists all plans of that status. 1 keeps only plans
        // effective now, and any other number keeps the rest.
        DynamicObjectCollection groupPlanListDateSet = getGroupPlanListDateSet(StringUtil.isEmpty(reflectData)?NO_VALUE:Integer.parseInt(reflectData));
        List<ComboItem> combos = new ArrayList<>(groupPlanListDateSet.size());
        for (DynamicObject dy : groupPlanListDateSet) {
            ComboItem item = new ComboItem();
            item.setValue(dy.getString("id"));
            item.setCaption(new LocaleString(dy.getString("name")));
            combos.add(item);
        }
        FilterColumn groupPlanColumn = columnsByField.get("groupplan.name");
        if (groupPlanColumn != null) {
            CommonBaseDataFilterColumn planColumn = (CommonBaseDataFilterColumn) groupPlanColumn;
            planColumn.setComboItems(combos);
            // 第一次进入界面对默认填充值进行设置
            if (!BOOLEAN_TRUE.equals(getPageCache().get(VIEW_CACHE_ID))) {
                planColumn.setDefaultValue("");
            }
        }
        if (!BOOLEAN_TRUE.equals(getPageCache().get(VIEW_CACHE_ID))) {
            FilterColumn orgFlterColumn = columnsByField.get("org.name");
            if (orgFlterColumn != null) {
                orgFlterColumn.setDefaultValue("");
            }
            // 第一次进入界面后缓存默认填充值进行设置
            getPageCache().put(VIEW_CACHE_ID, BOOLEAN_TRUE);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled, and the record is reloaded by the selected
        // row's primary key so its values can be handed to the edit form.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        //根据选中的列表返回带编辑界面。
        DynamicObject rollInfo = BusinessDataServiceHelper.loadSingle("tcvvt_roll_list",
                "groupplan,org,electronicfileno,leverno,address,taxername,nationtaxsn,localtaxsn,creditcode," +
                        "registertype,accountway,codeandname,nationtaxorg,localtaxorg,isabroad,isvirtualnode," +
                        "commitername,commiterphone,grouproll,superorgname,ispointcompany,ispubliccompany,stockno",
                new QFilter[]{new QFilter("id", "=", currentSelectedRowInfo.getPrimaryKeyValue())});
        // The map returned by this list's own show parameter is filled and passed on as the edit
        // form's custom params. It carries org id, record id, plan name, parent name, register
        // type and code-and-name.
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        customMap.put("org", rollInfo.getString("org.id"));
        customMap.put("id", rollInfo.getLong("id"));
        customMap.put("groupplan.name",rollInfo.getString("groupplan.name"));
        customMap.put("superorgname",rollInfo.getString("superorgname"));
        customMap.put("registertype", rollInfo.getString("registertype"));
        customMap.put("codeandname",rollInfo.getString("codeandname"));
        showBill(rollInfo.getLong("id"), customMap);
    }

    /**
     * Opens the roll list form in a new main tab, in edit mode for a given pkId and add-new mode
     * for null; the hyperlink handler always passes a loaded id. The close callback routes the
     * form's closing back to billClosedCallBack.
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        billShowParameter.setFormId("tcvvt_roll_list");
        //在主页新标签页中打开
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "tcvvt_roll_list"));
        getView().showForm(billShowParameter);
    }

    /**
     * Returns "1" on first entry, so the plan list starts with effective plans. Afterwards it
     * returns the first selected "isvalid" value read from the column's private field. It returns
     * null when nothing is selected, the column is absent or reflection fails, and the caller
     * treats null as NO_VALUE.
     */
    private String getReflectData(CommonFilterColumn commonFilterColumn) {
        //初次进入页面，直接返回选择“已生效”
        if (!BOOLEAN_TRUE.equals(getPageCache().get(VIEW_CACHE_ID))) {
            return "1";
        }
        String selectedValue = null;
        try {
            //反射获取过滤项的已选值
            if(commonFilterColumn != null){
                // getDeclaredField searches only the column's runtime class, not its superclasses,
                // so a class without this field ends in the catch with a logged warning.
                Field selectedCommomFilterFieldValues = commonFilterColumn.getClass().getDeclaredField(FILTER_SELECTED_ITEM_KEY);
                AccessibleObject.setAccessible(new AccessibleObject[]{selectedCommomFilterFieldValues}, true);
                List<String> list = (List<String>)selectedCommomFilterFieldValues.get(commonFilterColumn);
                if(list != null && list.size() > 0){
                    selectedValue = list.get(0);
                }
            }
        } catch (Exception e) {
            logger.warn("getReflectData failed");
        }
        return selectedValue;
    }

    /**
     * Builds the date condition for plans by validity and always adds status "2"; NO_VALUE leaves
     * the date condition null. Comparisons use the current time of day, so an end date stored as
     * midnight today is already before now.
     */
    private DynamicObjectCollection getGroupPlanListDateSet(int isValid) {
        Date now = new Date();
        QFilter qFilter;
        //为NO_VALUE时，为全部，不过滤。
        if (isValid == NO_VALUE) {
            qFilter = null;
        } else {
            // 1是只要有效期。开始时间小于等于当前日期，并且 结束时间为空或大于等于当前日期
            if (isValid == 1) {
                QFilter endsLaterQ = QFilter.isNotNull("enddate").and(new QFilter("enddate", ">=", now));
                QFilter noEndOrEndsLaterQ = QFilter.isNull("enddate").or(endsLaterQ);
                qFilter = new QFilter("startdate", "<=", now).and(noEndOrEndsLaterQ);
            } else {
                qFilter = new QFilter("startdate", ">=", now).or(new QFilter("enddate", "<=", now));
            }
        }
        return QueryServiceHelper.query("tcvvt_group_book", "id,name", new QFilter[]{qFilter,new QFilter("status","=","2")});
    }

}
