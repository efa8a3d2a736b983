/*
 * Lists three validation outcomes. Each carries the lowercase text code that getResult returns, so
 * callers can pass it on as plain text.
 */
package kd.hr.htm.common.enums;

/**
 * Outcome of validating a multi-row selection.
 */
public enum MultSelectValidateResultEnum {
    SUCCESS("success"),
    ALLSAMEFAIL("allsamefail"),
    PARTFAIL("partfail");

    /**
     * Each code matches its constant's name in lowercase, e.g. PARTFAIL holds "partfail".
     */
    private final String result;

    MultSelectValidateResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
