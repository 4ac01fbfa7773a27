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

    /** The org function of an org field: its "orgFunc" in the metadata, "" when it names none. */
    public static String getOrgFun(String entityName, String entityKey, String orgFieldName) {
        com.alibaba.fastjson.JSONObject fields = host.Meta.form(entityName).getJSONObject("fields");
        Object spec = fields == null ? null : fields.get(orgFieldName);
        String func = spec instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject)spec).getString("orgFunc") : null;
        return func == null ? "" : func;
    }
}
