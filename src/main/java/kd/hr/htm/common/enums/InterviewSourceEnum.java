/*
 * Holds the single interview questionsource code "1", returned by getSource.
 */
package kd.hr.htm.common.enums;

/**
 * questionsource of an interview bill.
 */
public enum InterviewSourceEnum {
    QUIT("1");

    private final String source;

    InterviewSourceEnum(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
