// Host stand-in: the type of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity and its entries, each as an entity type of its fields, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty d = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)p;
            if (d.isEntry()) {
                EntityType entry = new EntityType(d.getName());
                for (kd.bos.dataentity.metadata.IDataEntityProperty e : d.getEntryType().getProperties()) {
                    entry.getProperties().add(e);
                }
                all.put(d.getName(), entry);
            }
        }
        return all;
    }

    /** A field of the head or of an entry, or an entry, by name; null when there is none. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        return getProperty(name) != null ? getProperty(name) : getAllFields().get(name);
    }

    /** The fields of the head and of the entries, by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> all = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty d = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)p;
            if (d.isEntry()) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty e : d.getEntryType().getProperties()) {
                    all.put(e.getName(), e);
                }
            } else {
                all.put(d.getName(), d);
            }
        }
        return all;
    }
}
