// Tax base module stand-in: the current user's permitted orgs for a form.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String perm) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            view.getFormShowParameter().getAppId(), entityId, perm);
    }
}
