// Host stand-in: entity types read from the metadata files.
package kd.bos.servicehelper;

import host.Meta;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.entityType(entityName);
    }
}
