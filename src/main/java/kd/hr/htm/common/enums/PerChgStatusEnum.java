/*
 * Lists three check outcomes. Each holds the lowercase code that getStatus returns, equal to the
 * constant's name in lowercase.
 */
package kd.hr.htm.common.enums;

/**
 * Result of the person-change check.
 */
public enum PerChgStatusEnum {
    SUCCESS("success"),
    WARNING("warning"),
    ERROR("error");

    private final String status;

    PerChgStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
