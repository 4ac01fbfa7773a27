// Tax base module stand-in: field lists of an entity from its metadata.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {
    public static String getAllFieldToQuery(String entityName) {
        return getAllFieldString(entityName);
    }

    public static String getAllFieldString(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getProperties().stream()
            .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }
}
