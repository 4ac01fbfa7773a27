package kd.taxc.tcvvt.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * 取数条件转过滤条件
 */
public class FilterBuilderUtils {

    /**
     * The filter of a rule's condition, {"filterRow": [{"fieldName", "compareType", "value"}]}, on
     * the entity's fields: every row must hold. Null when the condition has no rows.
     */
    public static QFilter buildFilter(String conditionJson, String entityName) {
        if (StringUtil.isBlank(conditionJson)) {
            return null;
        }
        JSONArray rows = JSON.parseObject(conditionJson).getJSONArray("filterRow");
        QFilter filter = null;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            QFilter f = new QFilter(row.getString("fieldName"), row.getString("compareType"), row.get("value"));
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }
}
