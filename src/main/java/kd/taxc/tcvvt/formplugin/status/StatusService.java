/*
 * Reports tcvvt_policy_confirm as the status entity for the bdtaxr declaration status interface.
 */
package kd.taxc.tcvvt.formplugin.status;

import kd.taxc.bdtaxr.common.taxdeclare.IStatusService;

@Deprecated
public class StatusService implements IStatusService {
    @Override
    public String getStatusEntity() {
        return "tcvvt_policy_confirm";
    }
}
