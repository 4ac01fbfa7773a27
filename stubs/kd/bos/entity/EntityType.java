// Host stand-in: the type of an entity from the metadata in src/main/resources/metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String alias;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of the entity and of its entries, by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty d = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)p;
            if (d.isEntry()) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty e : d.getEntryType().getProperties()) {
                    fields.put(e.getName(), e);
                }
            } else {
                fields.put(d.getName(), d);
            }
        }
        return fields;
    }

    /** The metadata here holds no captions. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The table name: "t_" + name unless the metadata names one. */
    public String getAlias() {
        return alias != null ? alias : "t_" + getName();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
