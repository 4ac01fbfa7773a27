package kd.taxc.tcvvt.common.util.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class YbnsrService {
    /**
     * 按组织、模板类型和属期查询申报表主表（tcvat_nsrxx）；类型为空时不按类型过滤，扩展参数中的 templateid 不为空时按模板过滤
     */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)));
        if (ObjectUtils.isNotEmpty(type)) {
            filters.add(new QFilter("type", "=", type));
        }
        if (extendParams != null && ObjectUtils.isNotEmpty(extendParams.get("templateid"))) {
            filters.add(new QFilter("templateid", "=", extendParams.get("templateid")));
        }
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,billstatus,declarestatus,datatype,templateid,type",
                filters.toArray(new QFilter[0]));
    }
}
