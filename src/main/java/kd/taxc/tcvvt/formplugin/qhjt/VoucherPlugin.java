/*
 * Validates and fills in imported voucher rows, and drives the entry form's organization, year and
 * "kmdm" fields. On import, beforeImportData checks each row's "nd_dm" code and derives its "year"
 * date. initImportData then resolves each row's "kmdm" number to a record id through
 * SubjectQueryServiceImpl, using the row's organization and code. On the form, a new bill takes
 * its organization from the parent list's "org.id" filter, and changing "year" or "org" clears
 * "kmdm". The "kmdm" picker is limited to records of the chosen organization and year, so both
 * must be set before it opens.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tcvvt.business.impl.SubjectQueryServiceImpl;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

public class VoucherPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Rejects a row whose code is longer than 4 characters, not all digits, or outside 2000..2099.
     * For example "98" passes the digit test but parses to 98 and is cancelled with the range
     * message. A missing value becomes the text "null" through String.valueOf and fails the digit
     * test.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // 判断年度代码是否4位数字
        String ndDm = String.valueOf(sourceData.get("nd_dm"));
        if (ndDm.length() > 4 || !ndDm.matches("[0-9]+")) {
            e.addCancelMessage(0, 0, ResManager.loadKDString("年度代码格式不正确。", "VoucherPlugin_1", "taxc-tcvvt", new Object[0]));
            e.setCancel(true);
        } else {
            // 判断年度代码是否在一定年度之间，别出现1988这样的年度。
            if(Integer.parseInt(ndDm) < 2000 || Integer.parseInt(ndDm) > 2099){
                e.addCancelMessage(0, 0, ResManager.loadKDString("年度代码必须在2000~2099之间，请修改。", "VoucherPlugin_0", "taxc-tcvvt", new Object[0]));
                e.setCancel(true);
            }

            // "year" becomes January 1 of the code, e.g. "2023" gives 2023-01-01. This line also
            // runs for a row the range check has just cancelled.
            sourceData.put("year", DateUtils.stringToDate(ndDm + "-01-01"));
        }

    }

    /**
     * Writes the resolved record id into the "kmdm" object of each source row before import. Rows
     * missing "org", "nd_dm" or "kmdm" are left as they are. The org and kmdm values are
     * round-tripped through JSON into maps only to read their "number" entries.
     */
    @Override
    public void initImportData(InitImportDataEventArgs args) {
        List<Map<String,Object>> sourceDataList = args.getSourceDataList();
        for (Map<String, Object> data : sourceDataList) {
            if (!data.containsKey("org") || !data.containsKey("nd_dm") || !data.containsKey("kmdm")) {
                continue;
            }
            HashMap orgMap = JSONObject.parseObject(JSONObject.toJSONString(data.get("org")),HashMap.class);
            HashMap kmdmMap = JSONObject.parseObject(JSONObject.toJSONString(data.get("kmdm")),HashMap.class);
            // A row without a number is skipped; later rows are still resolved.
            if ((!orgMap.containsKey("number")) || (!kmdmMap.containsKey("number"))) {
                continue;
            }
            String orgNumber = orgMap.get("number").toString();
            String kmdmNumber = kmdmMap.get("number").toString();
            String nd_dm = data.get("nd_dm").toString();
            // A code that does not parse as a year gives null and the row is skipped, and so is a
            // row with an out-of-range year.
            Date date = getYear(nd_dm);
            int int_nd_dm = getIntValue(nd_dm);
            if (null != date) {
                if ((int_nd_dm < 2000) || (int_nd_dm > 2099)) {
                    continue;
                }
            } else {
                continue;
            }
            DynamicObject dynamicObject = SubjectQueryServiceImpl.getInstance().querySubject(orgNumber, nd_dm, kmdmNumber);
            // The id goes into the row's own "kmdm" object, so the imported data carries it. A
            // null id is stored when no record matches the organization, code and number.
            JSONObject jsonObject = (JSONObject) data.get("kmdm");
            if (dynamicObject != null) {
                jsonObject.put("id", dynamicObject.get("id"));
            } else {
                jsonObject.put("id", null);
            }
        }
    }
    /**
     * Returns 0 for any code that does not parse as an int, and 0 then fails the 2000..2099 check.
     */
    private int getIntValue(String nd_dm) {
        int year;
        try {
            year = Integer.parseInt(nd_dm);
        } catch (Exception e) {
            year = 0;
        }
        return year;
    }
    /**
     * Parses the code with pattern "yyyy" and returns null instead of throwing when that fails,
     * which makes initImportData skip the row.
     */
    private Date getYear(String nd_dm) {
        Date year;
        try {
            year = DateUtils.stringToDate(nd_dm, "yyyy");
        } catch (Exception e) {
            year = null;
        }
        return year;
    }

    //加载组织默认值
    @Override
    public void afterCreateNewData(EventObject e) {
        // Acts only when the form was opened from a list. The list's "org.id" filter value becomes
        // the default organization if the current user holds the add-new permission for all
        // organizations or for that one. Filters on other keys are ignored.
        HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_voucher", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
        if (!ObjectUtils.isEmpty(getView().getParentView()) && getView().getParentView() instanceof ListView) {
            ListView listView = (ListView) getView().getParentView();
            Map<String, ControlFilter> filterMap = listView.getControlFilters().getFilters();
            for (Map.Entry<String, ControlFilter> filter : filterMap.entrySet()) {
                ControlFilter cf = filter.getValue();
                // Only the first value of a multi-value filter is used.
                Object filterValue = ObjectUtils.isEmpty(cf.getValue()) ? null : cf.getValue().get(0);
                if (StringUtil.equalsIgnoreCase(filter.getKey(), "org.id")) {
                    if (filterValue != null && permOrgResult != null && ((permOrgResult.hasAllOrgPerm()) || (permOrgResult.getHasPermOrgs().contains(Long.valueOf(filterValue.toString())) ))) {
                        getModel().setValue("org", filterValue);
                    }
                }
            }
        }
    }

    /**
     * The "kmdm" picker filters by both year and organization, so a choice made earlier may no
     * longer belong to the new pair and is cleared.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("year".equals(name) || "org".equals(name)) {
            getModel().setValue("kmdm", null);
        }
    }

    /**
     * Registering here is what makes beforeF7Select run before the "kmdm" picker opens.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册F7的监听
        BasedataEdit kmdm = this.getControl("kmdm");
        kmdm.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("kmdm".equals(key)) {
            // The event is cancelled up front and re-enabled only at the end, so each early return
            // with an error keeps the picker closed.
            evt.setCancel(true);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“组织”。", "VoucherPlugin_2", "taxc-tcvvt", new Object[0]));
                return;
            }
            Date year = (Date) this.getModel().getValue("year");
            if (null == year) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“年度代码”。", "VoucherPlugin_3", "taxc-tcvvt", new Object[0]));
                return;
            }
            long oid = org.getLong("id");
            // The year is reduced to the first day of its year to match the stored value. The same
            // filter is added to both the list and the tree, so each shows only records of this
            // organization and year.
            QFilter filter = new QFilter("org", "=", oid).and("year", "=",
                    DateUtils.getFirstDateOfYear(year));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
            formShowParameter.getTreeFilterParameter().getQFilters().add(filter);
            HashMap<String, Object> hashMap = new HashMap<>();
            // The picker form also receives the organization id as text and the formatted year.
            hashMap.put(TaxConstant.CACHE_DEFAULT_ORG, String.valueOf(oid));
            hashMap.put("year", DateUtils.format(year));
            formShowParameter.setCustomParams(hashMap);
            evt.setCancel(false);
        }
    }

}
