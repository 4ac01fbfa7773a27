package kd.taxc.tcvvt.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务报表申报模板
 */
public class TcvvtTemplateUtils {

    /**
     * The financial statement template (bdtaxr_template_main) for the org's declaration of a
     * period: the first by number of the templates for the accounting standard of the org's
     * taxpayer record (tctb_tax_main) that are in force over the whole period. Null when the org,
     * a date or such a template is missing.
     */
    public static DynamicObject getTemplateType(String orgId, Date start, Date end) {
        if (StringUtil.isBlank(orgId) || start == null || end == null) {
            return null;
        }
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "accountingstandards",
                new QFilter[]{new QFilter("orgid", "=", Long.parseLong(orgId))});
        if (taxMain == null) {
            return null;
        }
        QFilter standard = new QFilter("accountingstandards", "=", taxMain.getLong("accountingstandards"));
        QFilter from = new QFilter("startdate", "<=", start);
        QFilter to = new QFilter("enddate", ">=", end).or(new QFilter("enddate", "is null", null));
        DynamicObjectCollection templates = QueryServiceHelper.query("bdtaxr_template_main",
                "id,number,type.number,conditionjson", new QFilter[]{standard, from, to}, "number");
        return templates.isEmpty() ? null : templates.get(0);
    }
}
