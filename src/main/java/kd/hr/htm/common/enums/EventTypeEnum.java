package kd.hr.htm.common.enums;

/**
 * Type of a work-calendar event (field eventtype). Contract-end entries ("5") are not stored and
 * have no constant here.
 */
public enum EventTypeEnum {
    APPLY_QUIT("0", "htm_quitapplybasebill"),
    EFFECT_QUIT("1", "htm_quitapplybasebill"),
    ACTIVITY_COOP("2", "htm_coophandle"),
    ACTIVITY_INTERVIEW("3", "htm_interviewhandle"),
    ACTIVITY_CERTIFY("4", "htm_certifymange");

    private final String value;
    private final String listFormId;

    EventTypeEnum(String value, String listFormId) {
        this.value = value;
        this.listFormId = listFormId;
    }

    public String getValue() {
        return value;
    }

    /** Bill form of the list the event links to. */
    public String getListFormId() {
        return listFormId;
    }

    /** The constant with this value, or null. */
    public static EventTypeEnum getEventTypeByValue(String value) {
        for (EventTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
