package kd.hr.htm.common.enums;

/**
 * certificationstatus of the quit apply; empty means not computed yet.
 */
public enum QuitCertificationStatusEnum {
    PENDING("0"),
    FINISHED("1");

    private final String status;

    QuitCertificationStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
