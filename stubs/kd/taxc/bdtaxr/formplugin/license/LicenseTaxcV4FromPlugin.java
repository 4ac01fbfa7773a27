// Tax base module stand-in: the licence gate of a form. It ALWAYS refuses: the form does not open,
// with the "no licence" message. Nothing may pass it.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.setCancel(true);
        e.setCancelMessage("No licence of app " + e.getFormShowParameter().getAppId() + " to open "
            + e.getFormShowParameter().getFormId() + ".");
    }
}
