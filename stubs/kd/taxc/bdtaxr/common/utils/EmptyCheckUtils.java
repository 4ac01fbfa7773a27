// Tax base module stand-in: empty checks: null, a blank text, an empty collection, map or array.
package kd.taxc.bdtaxr.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyCheckUtils {
    public static boolean isEmpty(Object obj) {
        return obj == null || obj instanceof CharSequence && obj.toString().trim().isEmpty()
            || obj instanceof Collection && ((Collection<?>)obj).isEmpty() || obj instanceof Map && ((Map<?, ?>)obj).isEmpty()
            || obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
