// Stand-in for the host platform: field types of a personnel-file field and the simple name of the
// control class that shows them; an unknown type is shown as text.
package kd.sdk.hr.hspm.common.enums;

public enum FieldTypeEnum {
    TEXT("text", "TextField"), DATE("date", "DateField"), BASE_DATA("basedata", "BasedataField"),
    COMBO("combo", "ComboField"), INTEGER("integer", "IntegerField"), DECIMAL("decimal", "DecimalField"),
    BOOLEAN("checkbox", "CheckBoxField");

    private final String fieldType;
    private final String codeSimpleName;

    FieldTypeEnum(String fieldType, String codeSimpleName) {
        this.fieldType = fieldType;
        this.codeSimpleName = codeSimpleName;
    }

    public static FieldTypeEnum geCodeByFieldType(Object fieldType) {
        for (FieldTypeEnum type : values()) {
            if (type.fieldType.equals(String.valueOf(fieldType))) {
                return type;
            }
        }
        return TEXT;
    }

    public String getCodeSimpleName() {
        return codeSimpleName;
    }
}
