package kd.hr.htm.common.enums;

/**
 * Outcome of making a quit effective.
 */
public enum ResultStatusEnum {
    SUCCESS, WARNING, ERROR
}
