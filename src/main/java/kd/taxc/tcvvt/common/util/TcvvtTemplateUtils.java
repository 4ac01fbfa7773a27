package kd.taxc.tcvvt.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvvtTemplateUtils {
    /**
     * 组织在属期内适用的申报模板（id、type.number、conditionjson），没有时为 null
     */
    public static DynamicObject getTemplateType(String orgid, Date start, Date end) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid)).and(new QFilter("startdate", "<=", start))
                .and(new QFilter("enddate", ">=", end));
        return QueryServiceHelper.queryOne("bdtaxr_template_main", "id,type.number,conditionjson", new QFilter[]{filter});
    }
}
