// Host stand-in: the one in-memory store, entity name -> rows. Rows are kept as copies with
// references held as ids; loads hand out copies, saves give new rows and entry rows their ids. An
// entity whose metadata names another "entity" keeps its rows in that one's (they share a table).
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static volatile Store current = new Store();

    private final Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private long nextId = 1000001L;

    public static Store get() {
        return current;
    }

    public static void reset() {
        current = new Store();
    }

    public synchronized long newId() {
        return nextId++;
    }

    private List<DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Meta.storedIn(entity), k -> new ArrayList<>());
    }

    /** Adds a row given as plain values (references as ids, entries as lists of rows). */
    public synchronized DynamicObject seed(String entity, Map<String, Object> values) {
        DynamicObject row = fromMap(Meta.entityType(entity), values);
        save(row);
        return row;
    }

    private DynamicObject fromMap(DynamicObjectType type, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p != null && p.isEntry()) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(p.getName());
                for (Object r : (List<?>)e.getValue()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>)r;
                    rows.add(fromMap(p.getEntryType(), m));
                }
            } else {
                row.set(e.getKey(), e.getValue());
            }
        }
        return row;
    }

    public synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : table(entity)) {
            DynamicObject copy = copy(row, true);
            if (Filters.matches(copy, filters)) {
                out.add(copy);
            }
        }
        return out;
    }

    public synchronized DynamicObject loadReference(String entity, long id) {
        for (DynamicObject row : table(entity)) {
            if (Values.compare(row.getPkValue(), id) == 0) {
                return copy(row, true);
            }
        }
        return null;
    }

    /** Saves a row: a new one (id 0) gets an id; one with a stored id replaces the stored row. */
    public synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        List<DynamicObject> rows = table(entity);
        DynamicObject copy = copy(obj, false);
        for (int i = 0; i < rows.size(); i++) {
            if (Values.compare(rows.get(i).getPkValue(), obj.getPkValue()) == 0) {
                rows.set(i, copy);
                obj.setFromDatabase(true);
                return obj;
            }
        }
        rows.add(copy);
        obj.setFromDatabase(true);
        return obj;
    }

    private void assignIds(DynamicObject obj) {
        if (Values.compare(obj.getPkValue(), 0L) == 0) {
            obj.set("id", newId());
        }
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject r : (DynamicObjectCollection)v) {
                    assignIds(r);
                    if (r.getDynamicObjectType().getProperty("seq") != null) {
                        r.set("seq", seq++);
                    }
                }
            }
        }
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = table(entity);
        int before = rows.size();
        rows.removeIf(r -> Filters.matches(copy(r, true), filters));
        return before - rows.size();
    }

    /** A deep copy; references become ids in a stored copy and stay as ids in a loaded one. */
    private DynamicObject copy(DynamicObject src, boolean loaded) {
        DynamicObject d = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection)v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), d);
                for (DynamicObject r : from) {
                    to.add(copy(r, loaded));
                }
                v = to;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject)v).getPkValue();
            }
            d.rawValues().put(e.getKey(), v);
        }
        d.setFromDatabase(loaded);
        return d;
    }
}
