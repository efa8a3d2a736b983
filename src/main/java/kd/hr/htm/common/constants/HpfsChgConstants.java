package kd.hr.htm.common.constants;

/**
 * Ids of the person-change actions (affaction) that are quits.
 */
public class HpfsChgConstants {
    /** Quit of a formal employee. */
    public static final Long CHANGE_ACTION_ID_FORMAL = 1001L;
    /** Quit of an intern. */
    public static final Long CHANGE_ACTION_ID_INTERN = 1002L;

    private HpfsChgConstants() {
    }
}
