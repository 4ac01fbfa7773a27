// Tax base module stand-in: the orgs (bos_org rows) a user holds.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    /** The permitted orgs (id, number, name); with taxOrgOnly only those with a tax org record
     * (bastax_taxorg). Null when there is none. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean taxOrgOnly) {
        List<QFilter> filters = new ArrayList<>();
        if (!perm.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        if (taxOrgOnly) {
            List<Long> taxOrgs = new ArrayList<>();
            for (DynamicObject t : QueryServiceHelper.query("bastax_taxorg", "org.id orgid", new QFilter[0])) {
                taxOrgs.add(t.getLong("orgid"));
            }
            filters.add(new QFilter("id", "in", taxOrgs));
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", filters.toArray(new QFilter[0]));
        return orgs.isEmpty() ? null : orgs;
    }
}
