package kd.hr.htm.common.enums;

/**
 * isconfirmed of the quit apply; CONFIRMING while the workflow is being abandoned.
 */
public enum IsConfirmedEnum {
    NOTCONFIRMED("0"),
    CONFIRMED("1"),
    CONFIRMING("2");

    private final String status;

    IsConfirmedEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
