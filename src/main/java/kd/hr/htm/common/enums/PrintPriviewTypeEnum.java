package kd.hr.htm.common.enums;

/**
 * Where the last print preview was made (lastoperate); DETAIL equals YesNo.YES.
 */
public enum PrintPriviewTypeEnum {
    DETAIL("1"),
    LIST("2");

    private final String value;

    PrintPriviewTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
