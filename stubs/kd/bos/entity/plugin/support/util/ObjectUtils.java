// Host stand-in: emptiness of any value, as kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.entity.plugin.support.util;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(o);
    }
}
