// Tax base module stand-in: lets the user fetch a temporary file under an app, form and permission
// item; the grant is recorded.
package kd.taxc.bdtaxr.common.tctb.common.util;

import host.Host;

public class PermissionUtils {
    public static void putTempFilePermissionCache(String url, String appId, String formId, String permItemId) {
        Host.emit("tempFilePermission", url, "app", appId, "form", formId, "permItem", permItemId);
    }
}
