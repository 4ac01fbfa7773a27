/*
 * Gathers an entity's metadata through setters and grows its field list with addField. The list is
 * final and created empty, so adding never meets null and the fields keep the order they were
 * added in.
 */
package kd.taxc.tcvvt.common.metadata.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体信息：an entity's id, name, table and fields.
 */
public class EntityInfo {
    private String entityId;
    private String entityName;
    private String tableName;
    private String allFields;
    private final List<EntityField> fields = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * entityName is the only value this class hands back.
     */
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The names of all fields, comma separated.
     */
    public void setAllFields(String allFields) {
        this.allFields = allFields;
    }

    /**
     * Appends without checking for null or duplicates, so adding the same field twice keeps both.
     */
    public void addField(EntityField field) {
        fields.add(field);
    }
}
