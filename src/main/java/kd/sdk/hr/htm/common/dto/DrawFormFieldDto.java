/*
 * Carries one field's drawing settings through chained setters that each return this, so calls can
 * be strung together. The Object-taking setters store the value's toString() and keep null as
 * null. GenerateFieldUtils reads field, classSimpleName, lock, mustInput and baseEntityId from it.
 */
package kd.sdk.hr.htm.common.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * A field to draw on a dynamic form: its number, caption, alias, control kind (a FieldTypeEnum
 * simple name), lock and must-input flags, base-data entity and the raw field settings.
 */
public class DrawFormFieldDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String field;
    private String name;
    private String alias;
    /**
     * Compared with FieldTypeEnum.BASE_DATA's simple name to decide whether baseEntityId is
     * applied.
     */
    private String classSimpleName;
    /**
     * Boxed, so it may be null; GenerateFieldUtils treats null the same as false.
     */
    private Boolean lock;
    private Boolean mustInput;
    /**
     * Only applied for the base-data kind. With it, addProp declares a reference property; without
     * it, a plain field.
     */
    private String baseEntityId;
    private Map<String, Object> propMap;

    public String getField() {
        return field;
    }

    public DrawFormFieldDto setField(Object field) {
        // Stores the text form, so a number 5 becomes "5".
        this.field = field == null ? null : field.toString();
        return this;
    }

    public String getName() {
        return name;
    }

    public DrawFormFieldDto setName(Object name) {
        this.name = name == null ? null : name.toString();
        return this;
    }

    public DrawFormFieldDto setAlias(Object alias) {
        this.alias = alias == null ? null : alias.toString();
        return this;
    }

    public String getClassSimpleName() {
        return classSimpleName;
    }

    public DrawFormFieldDto setClassSimpleName(String classSimpleName) {
        this.classSimpleName = classSimpleName;
        return this;
    }

    public Boolean getLock() {
        return lock;
    }

    public DrawFormFieldDto setLock(Boolean lock) {
        this.lock = lock;
        return this;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public DrawFormFieldDto setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
        return this;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DrawFormFieldDto setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        return this;
    }

    /**
     * The map is stored as given, so later changes the caller makes to it show through here.
     */
    public DrawFormFieldDto setPropMap(Map<String, Object> propMap) {
        this.propMap = propMap;
        return this;
    }
}
