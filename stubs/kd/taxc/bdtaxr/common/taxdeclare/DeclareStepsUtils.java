// Tax base module stand-in: the step bar of a declaration workbench: shows which step is in focus
// and how far the declaration has got.
package kd.taxc.bdtaxr.common.taxdeclare;

import host.Host;
import kd.bos.form.IFormView;

public class DeclareStepsUtils {
    public static void resetSteps(int totalSteps, String focusPage, String status, IFormView view) {
        Host.emit("steps", totalSteps, "focus", focusPage, "status", status, "form", view.getFormId());
    }
}
