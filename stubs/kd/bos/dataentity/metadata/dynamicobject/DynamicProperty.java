// Host stand-in: a field of an entity type. kind is the metadata's field kind: text, combo,
// number, integer, long, date, boolean, ref (to refEntity), entry (rows of entryType).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String kind = "text";
    private String refEntity;
    private DynamicObjectType entryType;
    private String alias;
    private DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    /** The column name in the database: "f" + name unless the metadata names one. */
    public String getAlias() {
        return alias != null ? alias : "f" + name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        switch (kind) {
            case "number":
                return BigDecimal.class;
            case "integer":
                return Integer.class;
            case "long":
            case "ref":
                return Long.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            default:
                return String.class;
        }
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    @Override
    public String toString() {
        return name;
    }
}
