/*
 * Gives yes and no as the stored text codes "1" and "0", read through getValue.
 */
package kd.hr.htm.common.enums;

/**
 * Yes/no flag.
 */
public enum YesNo {
    YES("1"),
    NO("0");

    private final String value;

    YesNo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
