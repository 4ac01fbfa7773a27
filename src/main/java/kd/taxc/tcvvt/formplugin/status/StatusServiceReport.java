/*
 * Supplies tcvvt_message as the status entity name for the tcvvt step status interface.
 */
package kd.taxc.tcvvt.formplugin.status;

import kd.taxc.tcvvt.common.util.step.IStatusService;

/**
 * 状态实体
 */
public class StatusServiceReport implements IStatusService {
    @Override
    public String getStatusEntity() {
        return "tcvvt_message";
    }
}
