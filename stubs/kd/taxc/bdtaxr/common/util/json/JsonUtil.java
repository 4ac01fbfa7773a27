// Tax base module stand-in: JSON text to and from objects.
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
