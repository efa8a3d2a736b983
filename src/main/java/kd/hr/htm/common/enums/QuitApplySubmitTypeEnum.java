package kd.hr.htm.common.enums;

/**
 * Submit button used on the quit apply.
 */
public enum QuitApplySubmitTypeEnum {
    SUBMIT("submit"),
    SUBMIT_EFFECT("submiteffect");

    private final String code;

    QuitApplySubmitTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
