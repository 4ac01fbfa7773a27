// Tax base module stand-in: empty checks, as kd.taxc.bdtaxr.common.utils.EmptyCheckUtils.
package kd.taxc.bdtaxr.common.util;

public class EmptyCheckUtils {
    public static boolean isNotEmpty(Object obj) {
        return kd.taxc.bdtaxr.common.utils.EmptyCheckUtils.isNotEmpty(obj);
    }
}
