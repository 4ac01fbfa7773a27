// Tax base module stand-in: null checks.
package kd.taxc.bdtaxr.common.utils;

public class EmptyCheckUtils {
    public static boolean isNotEmpty(Object o) {
        return o != null;
    }
}
