package kd.taxc.tcvvt.common.util.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * The step status of a workbench, kept on the status entity's record of an org and period
 * (fields orgid, startdate, enddate, status).
 */
public interface IStatusService {

    String getStatusEntity();

    /**
     * Filters of the org's record for the period; the dates are yyyy-MM-dd.
     */
    default List<QFilter> buildQFilters(String orgId, String startdate, String enddate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgid", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("startdate", "=", DateUtils.stringToDate(startdate, "yyyy-MM-dd")));
        filters.add(new QFilter("enddate", "=", DateUtils.stringToDate(enddate, "yyyy-MM-dd")));
        return filters;
    }

    default DynamicObject queryOne(String orgId, String startdate, String enddate) {
        return QueryServiceHelper.queryOne(getStatusEntity(), "id,status",
                buildQFilters(orgId, startdate, enddate).toArray(new QFilter[0]));
    }

    /**
     * Sets the status on the period's existing records; a period without a record is left alone.
     */
    default void updateStatus(String orgId, String startdate, String enddate, String status) {
        DynamicObject[] records = BusinessDataServiceHelper.load(getStatusEntity(), "id,status",
                buildQFilters(orgId, startdate, enddate).toArray(new QFilter[0]));
        for (DynamicObject record : records) {
            record.set("status", status);
        }
        if (records.length > 0) {
            SaveServiceHelper.save(records);
        }
    }
}
