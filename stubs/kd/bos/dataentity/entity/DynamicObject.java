// Host stand-in: one row of an entity. Values are read by property name or by a dotted path
// through references ("org.id", "org.name") and entries; a reference held as an id is loaded from
// the store when it is first read. An unset text field reads as "", as on the host.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient boolean fromDatabase;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The raw values, references as ids or rows; the store and the host read them. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || findKey(name) != null;
    }

    private String findKey(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public Object get(String name) {
        String key = findKey(name);
        DynamicProperty p = type.getProperty(name);
        if (key == null && p == null && name.indexOf('.') > 0) {
            String head = name.substring(0, name.indexOf('.'));
            String rest = name.substring(name.indexOf('.') + 1);
            String headKey = findKey(head);
            Object raw = headKey == null ? null : values.get(headKey);
            if ("id".equalsIgnoreCase(rest) && raw != null && !(raw instanceof DynamicObject)
                && !(raw instanceof DynamicObjectCollection)) {
                return raw;
            }
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject)v).get(rest);
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection)v;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        if (p != null && p.isEntry()) {
            Object v = key == null ? null : values.get(key);
            if (!(v instanceof DynamicObjectCollection)) {
                v = new DynamicObjectCollection(p.getEntryType(), this);
                values.put(p.getName(), v);
            }
            return v;
        }
        // A name that is neither a property of the type nor a stored key reads as null in this
        // stub, while the host's DynamicObject throws for a property its type does not have.
        Object v = key == null ? null : values.get(key);
        if (v == null && p != null && "boolean".equals(p.getKind())) {
            return Boolean.FALSE;
        }
        if (v == null && p != null && "text".equals(p.getKind())) {
            return "";
        }
        if (p != null && "mulref".equals(p.getKind()) && !(v instanceof MulBasedataDynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection items = new MulBasedataDynamicObjectCollection(p.getEntryType(), this);
            for (Object id : kd.bos.orm.query.QFilter.toList(v)) {
                items.addNew().set("fbasedataid", id instanceof DynamicObject ? ((DynamicObject)id).get("fbasedataid") : id);
            }
            values.put(p.getName(), items);
            return items;
        }
        if (p != null && p.isRef() && v != null && !(v instanceof DynamicObject)) {
            long id = Values.toDecimal(v).longValue();
            DynamicObject ref = id == 0L ? null : Store.get().loadReference(p.getRefEntity(), id);
            values.put(key, ref);
            return ref;
        }
        return v;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        String key = findKey(name);
        if (p != null) {
            key = p.getName();
            if (!p.isEntry()) {
                value = Values.convert(p.getKind(), value);
            }
        } else if (key == null) {
            // Here an unknown name is stored as a new key, while the host's DynamicObject throws
            // when a property is not in its type.
            key = name;
        }
        values.put(key, value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean)v ? "1" : "0";
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0L : Values.toDecimal(v).longValue();
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : Values.toDecimal(v).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : Values.toDecimal(v);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Values.toBoolean(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
