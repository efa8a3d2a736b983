package kd.hr.htm.common.constants;

/**
 * Ids of preset base data.
 */
public class PreSetDataValueConstants {
    /** Labour-relation stage "after employment ended". */
    public static final Long LABREL_STATUS_PRD_1020 = 1020L;

    private PreSetDataValueConstants() {
    }
}
