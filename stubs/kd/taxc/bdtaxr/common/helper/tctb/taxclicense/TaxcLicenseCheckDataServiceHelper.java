// Tax base module stand-in: the licence check. It ALWAYS refuses: every org is answered "no licence"
// (success code, data true, with the message). Nothing may pass it.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {
    public static TaxResult<Boolean> check(Long orgId, String appId) {
        TaxResult<Boolean> result = TaxResult.ok(Boolean.TRUE);
        result.setMessage("No licence of app " + appId + " for org " + orgId + ".");
        return result;
    }

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> refused = new HashMap<>();
        for (Long orgId : orgIds) {
            refused.put(orgId, Boolean.TRUE);
        }
        TaxResult<Map<Long, Boolean>> result = TaxResult.ok(refused);
        result.setMessage("No licence of app " + appId + ".");
        return result;
    }
}
