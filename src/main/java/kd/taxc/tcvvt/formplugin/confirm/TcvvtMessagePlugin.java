/*
 * Prepares a child form that lists tcvvt_check_report entries as selectable cards before its data
 * is bound. It loads the reports for the requested templateType, limits the bill list to their
 * ids, sets each row's image, and pre-selects rows from the selectids parameter. It then copies
 * period, organization, report and rule parameters from the form's custom params into its own
 * model. Three of these fall back to the parent page cache. The selection step can write selectids
 * back to the parent model, so the form expects a parent view.
 */
package kd.taxc.tcvvt.formplugin.confirm;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TcvvtMessagePlugin extends AbstractFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billlistap = this.getControl("billlistap");
        // Selection is set up first. initCommonData only fills model fields and does not read the
        // selection.
        setSelectedItem(billlistap);
        initCommonData();
    }

    /**
     * 设置单选框是否选中
     *
     * @param billlistap
     */
    private void setSelectedItem(BillList billlistap) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing operation_status defaults to EDIT. The card selector then stays visible and
        // all reports of the type are listed.
        String operationStatus = customParams.get("operation_status") != null ? customParams.get("operation_status").toString() : OperationStatus.EDIT.name();
        if(OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)){
            this.getView().setVisible( false , new String[]{"cardselectorap"});
        }
        // selectids arrives as a JSON array of longs, for example "[101,102]". A missing or empty
        // value leaves the list empty.
        String newListSelected = customParams.get("selectids") != null ? (String) customParams.get("selectids") : "";
        List<Long> selectedIds = new ArrayList<>();
        if (StringUtil.isNotEmpty(newListSelected)) {
            selectedIds = SerializationUtils.fromJsonStringToList(newListSelected, Long.class);
        }

        List<DynamicObject> dynamicObjects = setValidSelectList(selectedIds, operationStatus);
        List<Long> idList = dynamicObjects.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        // The bill list shows only the loaded reports. An empty idList gives an in-filter with no
        // ids.
        QFilter idFilter = new QFilter("id", "in", idList);
        billlistap.setFilter(idFilter);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        // If a requested id is not among the loaded reports, the selection is replaced by the
        // first one or two loaded ids. For example, loaded ids [5,8,9] give [5,8], and that choice
        // is written to the parent's selectids as JSON. An empty request counts as contained, so
        // it is left empty.
        if (!idList.containsAll(selectedIds) && ObjectUtils.isNotEmpty(idList)) {
            selectedIds = idList.subList(0, Math.min(2, idList.size()));
            this.getView().getParentView().getModel().setValue("selectids", SerializationUtils.toJsonString(selectedIds));
        }

        // Rows are marked as selected only when at least one report was loaded.
        if (ObjectUtils.isNotEmpty(idList)) {
            for (Long newListSelectedId : selectedIds) {
                listSelectedRowCollection.add(new ListSelectedRow(newListSelectedId));
            }
            billlistap.putSelectedRows(listSelectedRowCollection);
        }
    }

    /**
     * 现在单选框的选中和不选中
     *
     * @param selectedIds         选中项id数组
     * @param operationStatus     状态
     */
    private List<DynamicObject> setValidSelectList(List<Long> selectedIds, String operationStatus) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String templateType = customParams.get("templateType") != null ? customParams.get("templateType").toString() : null;
        DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Returns empty only when templateType is missing and the entry entity also has no rows.
        // If the type is missing but rows exist, the query still runs with type = null.
        if (StringUtil.isEmpty(templateType) && entryentity.size() == 0) {
            return new ArrayList<DynamicObject>();
        }
        QFilter filter = new QFilter( "type", "=", templateType);
        // In VIEW status with a prior selection, the query is narrowed to those ids, so only the
        // chosen reports are shown.
        if(CollectionUtils.isNotEmpty(selectedIds) && OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)){
            filter.and(new QFilter("id", "in", selectedIds));
        }
        // Results are ordered by id. Each row index i below is paired with the i-th report in this
        // result.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_check_report",
                "iconsurl,mainname,introname,id",
                new QFilter[]{filter},
                "id");
        BillList billlistap = this.getControl("billlistap");
        for (int i = 0; i < dynamicObjects.size(); i++) {
            HashMap<String, Object> propertiesMap = new HashMap<>(8);
            HashMap<String, Object> pmap = new HashMap<>(8);
            propertiesMap.put("src",  dynamicObjects.get(i).getString("iconsurl"));
            pmap.put("imageap6",propertiesMap);
            // Sets the src of the imageap6 control in row i to that report's iconsurl.
            billlistap.setCustomProperties(billlistap.getKey(), i, pmap);
        }
        return dynamicObjects;
    }

    private void initCommonData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing orgid becomes "0". Missing dates stay null and are passed to
        // DateUtils.stringToDate as null.
        String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        String startDate = customParams.get("skssqq") != null ? (String) customParams.get("skssqq") : null;
        String endDate = customParams.get("skssqz") != null ? (String) customParams.get("skssqz") : null;
        String reporttype = customParams.get("reporttype") != null ? (String) customParams.get("reporttype") : "";
        String type = customParams.get("type") != null ? (String) customParams.get("type") : "";
        String templateid = customParams.get("templateid") != null ? (String) customParams.get("templateid") : "";

        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        this.getModel().setValue("startdate",start);
        this.getModel().setValue("enddate",end);
        this.getModel().setValue("reporttype",reporttype);
        this.getModel().setValue("orgid",orgid);
        this.getModel().setValue("status","1");

        // The parent page cache supplies accountingstandards, newrule and registeraddress when the
        // custom params lack them. A value found in neither source leaves 0L or an empty string.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        Long accountingstandards = 0L;
        if (ObjectUtils.isNotEmpty(customParams.get("accountingstandards"))) {
            // Whichever source is used must hold a numeric string, because the value is parsed
            // with Long.parseLong.
            accountingstandards = Long.parseLong(customParams.get("accountingstandards").toString());
        } else if (ObjectUtils.isNotEmpty(pageCache.get("cache_accountingstandards"))) {
            accountingstandards = Long.parseLong(pageCache.get("cache_accountingstandards"));
        }

        String newrule = "";
        if (ObjectUtils.isNotEmpty(customParams.get("newrule"))) {
            newrule = customParams.get("newrule").toString();
        } else if (ObjectUtils.isNotEmpty(pageCache.get("cache_newrule"))) {
            newrule = pageCache.get("cache_newrule");
        }

        String registeraddress = "";
        if (ObjectUtils.isNotEmpty(customParams.get("registeraddress"))) {
            registeraddress = customParams.get("registeraddress").toString();
        } else if (ObjectUtils.isNotEmpty(pageCache.get("cache_registeraddress"))) {
            registeraddress = pageCache.get("cache_registeraddress");
        }

        this.getModel().setValue("accountingstandards", accountingstandards);
        this.getModel().setValue("newrule", newrule);
        this.getModel().setValue("registeraddress", registeraddress);
        this.getModel().setValue("type", type);
        this.getModel().setValue("templateid", templateid);

    }
}
