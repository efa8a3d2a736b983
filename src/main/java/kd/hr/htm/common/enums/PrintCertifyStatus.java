package kd.hr.htm.common.enums;

/**
 * Issue-status flag of a certificate or letter; shares its codes with ActivityStatusEnum.
 */
public enum PrintCertifyStatus {
    TERMINATED("2");

    private final String value;

    PrintCertifyStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
