// Host stand-in: loads whole rows of an entity from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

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

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entityType(entityName));
    }
}
