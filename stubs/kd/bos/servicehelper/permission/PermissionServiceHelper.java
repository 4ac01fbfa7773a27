// Host stand-in: the user's permitted orgs come from the run's data (the script's "permOrgs";
// none given: all orgs). The same orgs hold for every app, entity and permission item.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = Host.userId() == userId ? Host.permOrgs() : new ArrayList<>();
        return new HasPermOrgResult() {
            public boolean hasAllOrgPerm() {
                return orgs == null;
            }

            public List<Long> getHasPermOrgs() {
                return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
            }
        };
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return Host.userId() == userId;
    }
}
