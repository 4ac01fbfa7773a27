// Host stand-in: reads the forms' and entities' metadata that ships in
// src/main/resources/metadata/<id>.json. A file holds:
//   "fields": {"name": "text" | {"type": "ref", "entity": "bos_org"} | {"type": "entry", "fields": {...}}
//              | {"type": "mulref", "entity": "bos_org"}}
//   "app", "entity" (the entity a form edits, default its own id), "table" (SQL table name),
//   "plugins" (form plug-ins), "listPlugins", "importPlugin",
//   "ops": {"save": {"type": "save", "plugins": [...]}}, "listFilters": ["org.name"],
//   "listColumns": ["org.name", "startdate"] (cells a list shows, through packageData).
//   "listFilterDefaults": {"org.name": "currentOrg"}, "treeList": true (a list with a tree),
//   "lookupPlugins" (plug-ins of the entity's picker list; the runner's f7 then opens it).
//   A field {"type": ..., "mustInput": true} must be filled for a save to pass.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

public final class Meta {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> STORED = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static boolean exists(String id) {
        return Meta.class.getClassLoader().getResource("metadata/" + id + ".json") != null;
    }

    public static JSONObject form(String id) {
        return FILES.computeIfAbsent(id, k -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + k + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + k);
                }
                return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The entity whose rows an entity's rows are: the one its metadata names, else itself. */
    public static String storedIn(String entity) {
        return STORED.computeIfAbsent(entity, k -> exists(k) ? entityOf(k) : k);
    }

    /** The entity that a form edits or lists. */
    public static String entityOf(String formId) {
        String entity = form(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    public static MainEntityType entityType(String name) {
        return TYPES.computeIfAbsent(name, k -> {
            JSONObject file = form(k);
            MainEntityType type = new MainEntityType(k);
            type.setAppId(file.getString("app"));
            type.setAlias(file.getString("table"));
            addFields(type, file.getJSONObject("fields"));
            return type;
        });
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long"));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject)e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String)e.getValue() : spec.getString("type");
            DynamicProperty p = newProperty(kind, spec.getString("entity"));
            p.setName(e.getKey());
            p.setKind(kind);
            p.setRefEntity(spec.getString("entity"));
            p.setAlias(spec.getString("alias"));
            if ("mulref".equals(kind)) {
                DynamicObjectType itemType = new DynamicObjectType(e.getKey());
                DynamicProperty item = new BasedataProp();
                item.setName("fbasedataid");
                item.setKind("ref");
                item.setRefEntity(spec.getString("entity"));
                itemType.addProperty(item);
                p.setEntryType(itemType);
            }
            if (p instanceof ComboProp && spec.getJSONObject("items") != null) {
                for (Map.Entry<String, Object> item : spec.getJSONObject("items").entrySet()) {
                    ((ComboProp)p).getComboItems().add(new kd.bos.entity.ValueMapItem(item.getKey(), String.valueOf(item.getValue())));
                }
            }
            if ("entry".equals(kind)) {
                DynamicObjectType entryType = new DynamicObjectType(e.getKey());
                addFields(entryType, spec.getJSONObject("fields"));
                entryType.addProperty(new DynamicProperty("seq", "integer"));
                p.setEntryType(entryType);
            }
            type.addProperty(p);
        }
    }

    private static DynamicProperty newProperty(String kind, String entity) {
        switch (kind) {
            case "text":
                return new TextProp();
            case "combo":
                return new ComboProp();
            case "number":
                return new DecimalProp();
            case "date":
                return new DateTimeProp();
            case "ref":
                return "bos_org".equals(entity) ? new OrgProp() : new BasedataProp();
            case "entry":
                return new EntryProp();
            default:
                return new FieldProp();
        }
    }
}
