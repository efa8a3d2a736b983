package kd.hr.htm.common.enums;

/**
 * Values written into a blacklist entry: issysperson and datasource.
 */
public enum BlackListEnum {
    INSYSTEM("1"),
    RESIGNATION_EFFECTIVE("2");

    private final String value;

    BlackListEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
