// Host stand-in: queries on the in-memory store; the select string shapes the rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Select;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        List<DynamicObject> rows = Store.get().find(entityName, filters);
        Select.sort(rows, orderBys);
        if (top >= 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return Select.shape(Meta.entityType(entityName), rows, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.get().find(entityName, filters).isEmpty();
    }

    /** The same rows as query(...), as a DataSet. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        // The algoKey argument is ignored in this stub; in the host it names the DataSet's query
        // in the algo engine.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBys)) {
            rows.add(row.rawValues());
        }
        return new DataSet(rows);
    }
}
