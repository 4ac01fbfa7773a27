// Tax base module stand-in: JSON text to a map of texts.
package kd.taxc.bdtaxr.common.refactor.formula.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class JsonUtils {
    public static Map<String, String> strToMap(String text) {
        return text == null ? new HashMap<>() : JSON.parseObject(text, new TypeReference<Map<String, String>>() {});
    }
}
