package kd.hr.htm.common.enums;

/**
 * Task status of an activity instance (hrcs taskstatus).
 */
public enum ActivityStatusBaseEnum {
    TOASSIGN("0"),
    PROCESSING("1");

    private final String value;

    ActivityStatusBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
