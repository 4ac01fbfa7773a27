// Tax base module stand-in: emptiness of values, collections, maps, arrays and texts.
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyCheckUtils {
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return ObjectUtils.isNotEmpty(obj);
    }
}
