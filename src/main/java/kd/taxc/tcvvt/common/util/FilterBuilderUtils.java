package kd.taxc.tcvvt.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class FilterBuilderUtils {
    /**
     * 由过滤条件 json（字段 -> 值）构造实体的过滤条件，各字段相等且同时成立；无条件时返回 null
     */
    public static QFilter buildFilter(String conditionJson, String entityName) {
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        QFilter filter = null;
        for (Map.Entry<String, Object> entry : JSON.parseObject(conditionJson, JSONObject.class).entrySet()) {
            QFilter q = new QFilter(entry.getKey(), "=", entry.getValue());
            filter = filter == null ? q : filter.and(q);
        }
        return filter;
    }
}
