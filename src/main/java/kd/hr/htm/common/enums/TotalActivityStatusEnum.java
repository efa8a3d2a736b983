package kd.hr.htm.common.enums;

/**
 * Overall status of a quit handling node.
 */
public enum TotalActivityStatusEnum {
    TERMINATED, FINISHED, UNFINISHED
}
