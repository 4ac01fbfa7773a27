// Tax base module stand-in: turns cells ("entity#row#field" to value) into rows of the entities
// that tableMap names (cell entity to entity), a row per row number, each row's sbbid the main id.
package kd.taxc.bdtaxr.common.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MapToTableUtils {
    public static Map<String, DynamicObjectCollection> mapToTable(String mainEntity, String mainId,
        Map<String, String> cells, Map<String, String> tableMap) {
        Map<String, TreeMap<Integer, DynamicObject>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] key = cell.getKey().split("#");
            String entity = key.length == 3 ? tableMap.get(key[0]) : null;
            if (entity == null) {
                continue;
            }
            DynamicObject row = rows.computeIfAbsent(entity, k -> new TreeMap<>()).computeIfAbsent(
                Integer.valueOf(key[1]), k -> BusinessDataServiceHelper.newDynamicObject(entity));
            row.set(key[2], cell.getValue());
            if (row.getDynamicObjectType().getProperty("sbbid") != null) {
                row.set("sbbid", mainId);
            }
        }
        Map<String, DynamicObjectCollection> tables = new LinkedHashMap<>();
        for (Map.Entry<String, TreeMap<Integer, DynamicObject>> e : rows.entrySet()) {
            DynamicObjectCollection c = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(e.getKey()), null);
            c.addAll(e.getValue().values());
            tables.put(e.getKey(), c);
        }
        return tables;
    }
}
