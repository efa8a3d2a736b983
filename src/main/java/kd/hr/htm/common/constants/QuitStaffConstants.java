package kd.hr.htm.common.constants;

/**
 * Action ids of the staffing messages (msgPubNo MP20220926002002..4).
 */
public class QuitStaffConstants {
    public static final Long ACTIONID_EFFECT = 3001L;
    public static final Long ACTINOID_TERM = 3002L;
    public static final Long ACTIONID_ACTIVITY_SUBMIT = 3003L;

    private QuitStaffConstants() {
    }
}
