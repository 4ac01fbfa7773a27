// Host stand-in: org structures by view number, from bos_org_structure (view, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The root org: the first org of bos_org_structure that has no parent; 0 when there is none. */
    public static long getRootOrgId() {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "org",
            new QFilter[] {new QFilter("parent", "is null", null)});
        return row == null ? 0L : row.getLong("org");
    }

    /** The org's superiors in a view, nearest first. */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> chain = new ArrayList<>();
        long current = orgId;
        while (true) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                new QFilter[] {new QFilter("view", "=", viewNumber), new QFilter("org", "=", current)});
            long parent = row == null ? 0L : row.getLong("parent");
            if (parent == 0L || chain.contains(parent)) {
                return chain;
            }
            chain.add(parent);
            current = parent;
        }
    }
}
