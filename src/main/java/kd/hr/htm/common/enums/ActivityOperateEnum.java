package kd.hr.htm.common.enums;

/**
 * Batch operations on activity bills (operation keys).
 */
public enum ActivityOperateEnum {
    REJECT("donothing_reject"),
    TRANSFER("donothing_transfer");

    private final String operate;

    ActivityOperateEnum(String operate) {
        this.operate = operate;
    }

    public String getOperate() {
        return operate;
    }
}
