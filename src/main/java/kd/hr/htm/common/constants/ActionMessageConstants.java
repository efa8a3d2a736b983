package kd.hr.htm.common.constants;

/**
 * Action ids of the action messages the module publishes.
 */
public class ActionMessageConstants {
    /** Rollback of an effective quit (msgPubNo MP20230629001090). */
    public static final Long ACTION_ID_QUIT_ROLLBACK = 2001L;

    private ActionMessageConstants() {
    }
}
