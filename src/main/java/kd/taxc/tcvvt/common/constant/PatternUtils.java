package kd.taxc.tcvvt.common.constant;

import java.util.regex.Pattern;

/**
 * 手机号码的正则表达式：中国大陆、香港、台湾、澳门，可带区号前缀
 */
public class PatternUtils {

    /**
     * 中国大陆手机号：1 开头的 11 位号码，可带 0、86、+86
     */
    public static final Pattern MOBILE = Pattern.compile("(?:0|86|\\+86)?1[3-9]\\d{9}");

    /**
     * 香港手机号：4-9 开头的 8 位号码，可带 852、+852
     */
    public static final Pattern MOBILE_HK = Pattern.compile("(?:852|\\+852)?[4-9]\\d{7}");

    /**
     * 台湾手机号：09 开头的 10 位号码，或带 886、+886 的 9 开头的 9 位号码
     */
    public static final Pattern MOBILE_TW = Pattern.compile("(?:(?:886|\\+886)9\\d{8}|09\\d{8})");

    /**
     * 澳门手机号：6 开头的 8 位号码，可带 853、+853
     */
    public static final Pattern MOBILE_MO = Pattern.compile("(?:853|\\+853)?6\\d{7}");

    private PatternUtils() {
    }
}
