package kd.hr.htm.common.enums;

/**
 * Operation of a person-change record sent to hpfs.
 */
public enum PerChgEnum {
    SUBMIT("submit"),
    MODIFYEFFECT("modifyeffect"),
    TERMINATION("termination");

    private final String value;

    PerChgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
