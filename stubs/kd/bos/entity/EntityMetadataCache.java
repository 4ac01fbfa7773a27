// Host stand-in: entity types read from the metadata files.
package kd.bos.entity;

import host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.entityType(entityName);
    }
}
