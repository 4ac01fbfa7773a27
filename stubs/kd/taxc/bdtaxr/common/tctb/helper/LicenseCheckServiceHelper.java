// Tax base module stand-in: the licence check. There is no licence here: it always refuses
// (true) and says so.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;

public class LicenseCheckServiceHelper {
    public static boolean check(String orgId, IFormView view, String app) {
        view.showErrorNotification("没有许可：" + app);
        return true;
    }
}
