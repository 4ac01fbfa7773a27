// Tax base module stand-in: an org's category records (bdtaxr_categoryinfo: org, category
// "qhjt" for large groups or "zdsy" for key tax sources, entry categoryentryentity with enable),
// and the financial statement (cwbb) category of taxpayer records: the tctb_tax_main
// categoryentryentity row of taxtype "cwbb" (declareperiod, submissionform, enable).
package kd.taxc.bdtaxr.common.finance;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvvtCategoryInfoBusinessImpl {
    public static DynamicObject queryqhjtCategoryInfoByOrgId(String orgId) {
        return query(orgId, "qhjt");
    }

    /** The orgs among orgIds whose large-group category is enabled. */
    public static List<Long> queryqhjtCategoryInfoByOrgIds(List<Long> orgIds) {
        return QueryServiceHelper.query("bdtaxr_categoryinfo", "org",
            new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("category", "=", "qhjt"),
                new QFilter("categoryentryentity.enable", "=", true)})
            .stream().map(r -> r.getLong("org")).distinct().collect(Collectors.toList());
    }

    public static DynamicObject queryzdsyCategoryInfoByOrgId(String orgId) {
        return query(orgId, "zdsy");
    }

    private static DynamicObject query(String orgId, String category) {
        return BusinessDataServiceHelper.loadSingle("bdtaxr_categoryinfo", null,
            new QFilter[] {new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("category", "=", category)});
    }

    private static final String FIELDS = "orgid,categoryentryentity.declareperiod declareperiod,"
        + "categoryentryentity.submissionform submissionform,categoryentryentity.enable enable,"
        + "categoryentryentity.taxtype taxtype";

    /** The orgs among these whose records have an enabled cwbb category. */
    public static List<Long> querycwbbCategoryInfoByOrgIds(List<Long> orgIds) {
        return QueryServiceHelper.query("tctb_tax_main", FIELDS, new QFilter[] {new QFilter("orgid", "in", orgIds)})
            .stream().filter(r -> "cwbb".equals(r.getString("taxtype")) && r.getBoolean("enable"))
            .map(r -> r.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    public static DynamicObject querycwbbCategoryInfoByOrgId(String orgId) {
        return QueryServiceHelper.query("tctb_tax_main", FIELDS,
            new QFilter[] {new QFilter("orgid", "=", Long.parseLong(orgId))})
            .stream().filter(r -> "cwbb".equals(r.getString("taxtype"))).findFirst().orElse(null);
    }
}
