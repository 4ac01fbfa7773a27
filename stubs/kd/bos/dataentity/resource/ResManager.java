// Host stand-in: resource strings; the given text is the text shown, with the args put in its
// %s places when args are given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String system, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
