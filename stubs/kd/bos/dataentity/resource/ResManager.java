// Host stand-in: resource strings; the given text is the text shown.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String system, Object... args) {
        return text;
    }
}
