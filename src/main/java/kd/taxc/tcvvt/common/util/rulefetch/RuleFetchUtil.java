/*
 * Reads one custom data source's configuration into a map: its entity name under "entity", plus
 * the field names flagged as org, data, year and month fields.
 */
package kd.taxc.tcvvt.common.util.rulefetch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleFetchUtil {
    private static final String[] STATES = {"orgstate", "datastate", "yearstate", "monthstate"};

    /**
     * 取数数据源的字段配置：orgstate/datastate/yearstate/monthstate 对应勾选该标识的字段名，entity 为数据源实体
     */
    public static Map<String, String> getTableFields(Long tableId) {
        Map<String, String> fieldMap = new HashMap<>(8);
        String select = "name,entryentity.fieldname,entryentity." + String.join(",entryentity.", STATES);
        // The query yields one row per entry, each carrying the head's name. When a flag is set on
        // several entries, the last entry's field name wins, and an unknown id gives an empty map.
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource", select, new QFilter[]{new QFilter("id", "=", tableId)})) {
            fieldMap.put("entity", row.getString("name"));
            for (String state : STATES) {
                if (row.getBoolean("entryentity." + state)) {
                    fieldMap.put(state, row.getString("entryentity.fieldname"));
                }
            }
        }
        return fieldMap;
    }
}
