/*
 * String helpers that extend commons-lang3 StringUtils, so callers also get methods such as
 * isEmpty and isBlank from this class. The helpers cover placeholder extraction, padding, hashing
 * normalised text and pattern checks for Chinese characters and numbers.
 */
package kd.taxc.tcvvt.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringUtil extends StringUtils {

    /**
     * Group 1 captures the text between "${" and the next "}".
     */
    private static Pattern REGEX_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * For example, "a${x}b${y}" gives "x,y", "${}${y}" gives ",y", and text without placeholders
     * is returned unchanged.
     */
    public static String getMatchContent(String content) {
        if (StringUtils.isBlank(content)) {
            return content;
        }
        Matcher matcher = REGEX_PATTERN.matcher(content);
        StringBuilder info = new StringBuilder();

        while (matcher.find()) {
            info.append(matcher.group(1));
            info.append(',');
        }

        if (info.length() > 0) {
            // Removes the trailing comma left by the loop.
            info.deleteCharAt(info.length() - 1);
        } else {
            info.append(content);
        }

        return info.toString();
    }


    public static String fillCharAtLeft(Object obj, int length, char fillChar) {
        return fillCharByPosition(obj, length, fillChar, "left");
    }

    public static String fillCharAtRight(Object obj, int length, char fillChar) {
        return fillCharByPosition(obj, length, fillChar, "right");
    }

    public static String fillCharByPosition(Object obj, int length, char fillChar, String type) {
        if (EmptyCheckUtils.isEmpty(obj)) {
            // Input that EmptyCheckUtils reports empty is returned unpadded; a null obj becomes
            // "null".
            return String.valueOf(obj);
        }
        String str = String.valueOf(obj);
        // The length test uses the trimmed text, but the fill count below uses the full length, so
        // "  7" padded to 5 gets two fill characters.
        if (str.trim().length() >= length) {
            return str;
        }

        StringBuilder sb = new StringBuilder();
        int fillLength = length - str.length();
        for (int i = 0; i < fillLength; i++) {
            sb.append(fillChar);
        }
        // For example, 42 padded to 5 with '0' gives "00042" for "left" and "42000" for any other
        // type.
        return "left".equalsIgnoreCase(type) ? sb.append(str).toString() : sb.insert(0, str).toString();
    }

    /**
     * @param content
     * @return java.lang.String
     */
    public static String getMd5(String content) {
        // Null or blank input is hashed as the empty string instead of failing.
        if (StringUtils.isBlank(content)) {
            content = "";
        }
        //去除空白并转小写，然后md5加密
        content = content.toLowerCase().replaceAll("\\s*", "");
        return MD5.md5(content);
    }


    /**
     * 检查字符串中是否包含汉字
     *
     * @param str 待校验字符串
     * @return 是否为中文
     * @warn 不能校验是否为中文标点符号
     */
    public static boolean isContainChinese(String str) {
        // Matches any single character in the CJK range U+4E00 to U+9FA5; find succeeds if one
        // such character appears anywhere.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * @param str
     * @return boolean
     * @Title: isNumeric
     *
     */
    public static boolean isNumeric(String str){
        if (null == str){
            return false;
        }
        // Accepts an optional sign, digits and an optional fraction with at least one digit, so
        // "+1.5" and "-3" pass but "1.", ".5" and "" fail.
        Pattern pattern = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+)?$");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * @param str
     * @return boolean
     * @Title: isOnlyNumber
     * @Description: 判断当前字符串仅包含数字
     **/
    public static boolean isOnlyNumber(String str){
        if (null == str){
            return false;
        }
        // matches requires the whole string to be ASCII digits, so the empty string, signs and
        // decimal points all fail.
        Pattern pattern = Pattern.compile( "\\d+");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }
}
