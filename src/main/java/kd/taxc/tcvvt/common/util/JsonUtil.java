/*
 * Thin wrappers over fastjson: they parse text into a given class or turn an object into JSON
 * text.
 */
package kd.taxc.tcvvt.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换
 */
public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
