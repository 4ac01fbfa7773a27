/*
 * Reads a form entity's metadata from EntityMetadataCache and reshapes it into plain EntityInfo
 * and EntityField objects, a comma-joined list of stored field names, or a value-to-label map for
 * a combo field. Each method does its own cache lookup by entity id. The first two methods walk
 * only the main entity's top-level property collection, while getComboItemsMap can also reach into
 * an entry through an "entry.field" id. When the cache returns no entity, the methods give null,
 * the string " * " and an empty map respectively, and callers must handle those results.
 */
package kd.taxc.tcvvt.common.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.taxc.tcvvt.common.metadata.domain.EntityField;
import kd.taxc.tcvvt.common.metadata.domain.EntityInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 动态表单元数据获取工具
 */
public class MetadataUtil {

    /**
     * Builds one EntityField per top-level property, in collection order, and joins the same
     * property names with commas into allFields; returns null when the cache has no entity for the
     * id.
     */
    public static EntityInfo getEntityById(String entityid) {

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {

            EntityInfo entity = new EntityInfo();
            entity.setEntityId(entityid);
            // Display names can be absent, so the entity and field names are left unset instead of
            // being dereferenced.
            if (mainEntityType.getDisplayName() != null)
                entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
            entity.setTableName(mainEntityType.getAlias());


            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();

            StringBuilder sb = new StringBuilder();

            for (IDataEntityProperty property : mainPros) {

                EntityField entityField = new EntityField();
                entityField.setEntityId(entityid);
                entityField.setEntityName(entity.getEntityName());
                entityField.setFieldId(property.getName());

                if (property.getDisplayName() != null)
                    entityField.setFieldName(property.getDisplayName().getLocaleValue());

                // Only FieldProp subtypes carry the must-input flag; other properties keep the
                // EntityField default.
                if (property instanceof FieldProp) {
                    FieldProp field = (FieldProp) property;
                    entityField.setMustInput(field.isMustInput());
                }

                entityField.setColumnName(property.getAlias());
                // The type label is the property class's simple name with every "Prop" removed, so
                // DecimalProp becomes "Decimal" and BasedataProp becomes "Basedata".
                entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));

                // The branches are tried in order and a property fills only the first type it
                // matches, so a DecimalProp subclass never reaches the later branches.
                if (property instanceof DecimalProp) {
                    DecimalProp decProp = (DecimalProp) property;
                    entityField.setPrecision(decProp.getPrecision());
                    entityField.setScale(decProp.getScale());

                    // 需要特殊处理的地方
                    if ("tcvat_ybnsr_zb".equals(entityid)) {
                        entityField.setScale(2);
                        entityField.setFieldType("Decimal");
                    }

                } else if (property instanceof BasedataProp) {

                    BasedataProp baseProp = (BasedataProp) property;
                    entityField.setBaseEntityId(baseProp.getBaseEntityId());
                    entityField.setDisplayProp(baseProp.getDisplayProp());


                } else if (property instanceof ComboProp) {

                    entityField.setComboItems(((ComboProp) property).getComboItems());
                } else if (property instanceof TextProp) {
                    entityField.setMaxLength(((TextProp) property).getMaxLenth());
                } else if (property instanceof DateTimeProp) {
                    entityField.setFormat(((DateTimeProp) property).getDateFormat());
                }


                entity.addField(entityField);

                // A comma goes before every name except the first, so properties a, b and c give
                // "a,b,c".
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(property.getName());

            }

            entity.setAllFields(sb.toString());

            return entity;
        }

        return null;
    }


    /**
     * 输出查询全字段 可能含有 自定义字段
     */
    public static String getAllFieldString(String entityid) {
        // Properties whose alias is null or empty are left out, so the list holds only
        // column-mapped fields; if none qualify the result is the empty string, while an unknown
        // entity yields " * ".
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);

        if (mainEntityType != null) {

            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();

            StringBuilder sb = new StringBuilder();

            for (IDataEntityProperty property : mainPros) {

                if (!StringUtils.isEmpty(property.getAlias())) {

                    if (sb.length() > 0)
                        sb.append(',');
                    sb.append(property.getName());
                }
            }

            return sb.toString();
        }

        return " * ";
    }


    /**
     * Returns option value to localized option name. An id such as "entry.field" is resolved
     * inside the entity named before the dot via getAllEntities, otherwise among the main entity's
     * top-level properties; an unknown entity, a missing property or a non-combo property gives an
     * empty map.
     */
    public static Map<String,String> getComboItemsMap(String entityId , String fieldId){

        Map<String,String> itemMap = new HashMap<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if(mainEntityType!=null){

            IDataEntityProperty property = null;

            if(fieldId.contains(".")){

                Map<String, EntityType> allEntities =  mainEntityType.getAllEntities();
                // Only the first two dot-separated parts are used, so "e.f.g" looks up property f
                // in entity e.
                String[] splits = fieldId.split("\\.");
                property = allEntities.get(splits[0]).getProperty(splits[1]);
            }else{

                DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
               property = mainPros.get(fieldId);
            }

            if(property!=null && property instanceof ComboProp){
                List<ValueMapItem> items = ((ComboProp) property).getComboItems();

                for (ValueMapItem item : items) {

                    // When two items share a value, the later item's name replaces the earlier one
                    // in the map.
                    itemMap.put(item.getValue(), item.getName().getLocaleValue()) ;
                }


            }

        }


        return itemMap;


    }



}
