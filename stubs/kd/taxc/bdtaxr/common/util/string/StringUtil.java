// Tax base module stand-in: text helpers.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {
    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
