package kd.taxc.tcvvt.common.util;

/**
 * 唯一标识生成
 */
public class UUID {

    /**
     * A random UUID as text without hyphens, fit for a file or folder name.
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
