// Tax base module stand-in: text checks.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isBlank(String s) {
        return !isNotBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
