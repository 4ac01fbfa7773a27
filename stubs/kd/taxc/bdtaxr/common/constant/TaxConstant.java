// Tax base module stand-in: names of the tax periods.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TaxConstant {
    public static Map<String, String> getTaxLimitNameMap() {
        Map<String, String> names = new HashMap<>();
        names.put("month", "按月");
        names.put("season", "按季");
        names.put("halfyear", "按半年");
        names.put("year", "按年");
        return names;
    }
}
