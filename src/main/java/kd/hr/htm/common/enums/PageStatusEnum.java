package kd.hr.htm.common.enums;

/**
 * How the employee quit page opens: a new apply, an existing one, or not at all.
 */
public enum PageStatusEnum {
    NEW("new"),
    VIEW("view"),
    PROHIBIT("prohibit");

    private final String value;

    PageStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
