// Tax base module stand-in: the orgs a user holds, as rows of bos_org.
package kd.taxc.bdtaxr.common.util.tree;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean withParent) {
        QFilter filter = perm.hasAllOrgPerm() ? null : new QFilter("id", "in", perm.getHasPermOrgs());
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[] {filter});
    }
}
