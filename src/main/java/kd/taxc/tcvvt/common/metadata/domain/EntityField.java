/*
 * Collects one field's metadata through setters alone. There are no constructor arguments or
 * getters, so each value is written separately and kept exactly as given, with no checks.
 */
package kd.taxc.tcvvt.common.metadata.domain;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 实体字段：a field of an entity as its metadata describes it.
 */
public class EntityField {
    private String entityId;
    private String entityName;
    private String fieldId;
    private String fieldName;
    private String columnName;
    private String fieldType;
    /**
     * mustInput, precision, scale and maxLength are primitives, so any that is never set reads as
     * false or 0 rather than null.
     */
    private boolean mustInput;
    private int precision;
    private int scale;
    private int maxLength;
    /**
     * The reference values below, like the strings above, stay null unless their setter is called.
     */
    private String baseEntityId;
    private String displayProp;
    private String format;
    private List<ValueMapItem> comboItems;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * The property's kind without "Prop", e.g. "Decimal", "Basedata", "Text".
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show here.
     */
    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
