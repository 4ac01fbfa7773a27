// Tax base module stand-in: an org's category records (bdtaxr_categoryinfo: org, category
// "qhjt" for large groups or "zdsy" for key tax sources, entry categoryentryentity with enable).
package kd.taxc.bdtaxr.common.finance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TcvvtCategoryInfoBusinessImpl {
    public static DynamicObject queryqhjtCategoryInfoByOrgId(String orgId) {
        return query(orgId, "qhjt");
    }

    /** The orgs among orgIds whose large-group category is enabled. */
    public static java.util.List<Long> queryqhjtCategoryInfoByOrgIds(java.util.List<Long> orgIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bdtaxr_categoryinfo", "org",
            new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("category", "=", "qhjt"),
                new QFilter("categoryentryentity.enable", "=", true)})
            .stream().map(r -> r.getLong("org")).distinct().collect(java.util.stream.Collectors.toList());
    }

    public static DynamicObject querycwbbCategoryInfoByOrgId(String orgId) {
        return query(orgId, "cwbb");
    }

    public static DynamicObject queryzdsyCategoryInfoByOrgId(String orgId) {
        return query(orgId, "zdsy");
    }

    private static DynamicObject query(String orgId, String category) {
        return BusinessDataServiceHelper.loadSingle("bdtaxr_categoryinfo", null,
            new QFilter[] {new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("category", "=", category)});
    }
}
