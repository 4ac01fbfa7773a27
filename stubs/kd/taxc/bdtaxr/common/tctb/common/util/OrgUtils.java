// Tax base module stand-in: declaration plans of orgs (summary declaration) are not held here.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUtils {
    public static DynamicObject getOrgDeclarePlan(Long orgId, Date start, Date end) {
        return null;
    }
}
