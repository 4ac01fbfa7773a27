// Tax base module stand-in: the current user's permitted orgs for a form, and the user's leave to
// fetch a temporary file under an app, form and permission item (the grant is recorded).
package kd.taxc.bdtaxr.common.tctb.common.util;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String perm) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            view.getFormShowParameter().getAppId(), entityId, perm);
    }

    public static void putTempFilePermissionCache(String url, String appId, String formId, String permItemId) {
        Host.emit("tempFilePermission", url, "app", appId, "form", formId, "permItem", permItemId);
    }
}
