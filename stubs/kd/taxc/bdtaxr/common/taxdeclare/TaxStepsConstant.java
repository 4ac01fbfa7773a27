// Tax base module stand-in: the steps of the older declaration workbenches: step to the form of
// its page.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxStepsConstant {
    /** Policy confirmation, then the declaration page. */
    public static Map<String, String> getTcvvt() {
        Map<String, String> steps = new LinkedHashMap<>();
        steps.put("1", "tcvvt_policy_confirm");
        steps.put("2", "tcvvt_declare");
        return steps;
    }
}
