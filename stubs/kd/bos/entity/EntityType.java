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
