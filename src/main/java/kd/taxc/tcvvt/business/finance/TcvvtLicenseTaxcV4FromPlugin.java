/*
 * Form plugin that inherits the license behavior of LicenseTaxcV4FromPlugin; its preOpenForm only
 * delegates to the parent.
 */
package kd.taxc.tcvvt.business.finance;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;

public class TcvvtLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {

    /**
     * 是否启动证照
     */
    private static final boolean ISOPENLICENSE = true;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
