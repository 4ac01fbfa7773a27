package kd.taxc.tcvvt.common.util.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * 申报表（tcvat_nsrxx）查询
 */
public class YbnsrService {

    /**
     * The org's declaration of a template type for the period (dates yyyy-MM-dd), or null. Each
     * entry of extendParams (may be null) narrows the query to records whose field equals it.
     */
    public static DynamicObject queryYbnsr(String orgId, String type, String startdate, String enddate,
            Map<String, Object> extendParams) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(startdate, "yyyy-MM-dd")));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(enddate, "yyyy-MM-dd")));
        if (extendParams != null) {
            for (Map.Entry<String, Object> e : extendParams.entrySet()) {
                filters.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
        }
        return BusinessDataServiceHelper.loadSingle("tcvat_nsrxx",
                "id,billno,billstatus,declarestatus,datatype,type,templateid,org,skssqq,skssqz",
                filters.toArray(new QFilter[0]));
    }
}
