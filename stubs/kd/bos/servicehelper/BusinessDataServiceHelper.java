// Host stand-in: loads whole rows of an entity from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Select;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * Every property of each row comes back whatever selectProperties names, unlike the platform's
     * load, which fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
        String orderBy) {
        List<DynamicObject> rows = Store.get().find(entityName, filters);
        Select.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
        String orderBy, int top) {
        DynamicObject[] rows = load(entityName, selectProperties, filters, orderBy);
        return rows.length > top ? java.util.Arrays.copyOf(rows, top) : rows;
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[] {new QFilter("id", "in", pkArray)});
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The host would serve it from its cache. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /**
     * Here selectProperties is ignored and the whole row is loaded, whereas the platform loads
     * only the named properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** Rows by id; the host would serve them from its cache. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
        QFilter[] filters) {
        java.util.Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
        for (DynamicObject row : load(entityName, selectProperties, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entityType(entityName));
    }
}
