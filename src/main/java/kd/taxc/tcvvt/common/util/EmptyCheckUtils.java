package kd.taxc.tcvvt.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Empty checks for values of any type, such as ids, query results, maps and arrays.
 */
public class EmptyCheckUtils {

    /**
     * True for null, a blank string (only whitespace), an empty collection or map, and an array of
     * length 0, whatever its element type. Any other object, including a number such as 0L, is not
     * empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return StringUtils.isBlank((CharSequence) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * The opposite of isEmpty: a non-blank string, a non-empty collection, map or array, or any
     * other non-null object.
     */
    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
