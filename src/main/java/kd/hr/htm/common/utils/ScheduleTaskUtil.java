/*
 * Turns off a schedule by writing fstatus 0 straight into the schedule table on the sys route.
 */
package kd.hr.htm.common.utils;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * Schedule helpers.
 */
public final class ScheduleTaskUtil {

    private ScheduleTaskUtil() {
    }

    /** Disables the schedule with this number. */
    public static void disEnableTask(String taskNumber) {
        // The number is bound as a parameter; a number that matches no row updates nothing.
        HRDBUtil.execute(new DBRoute("sys"), "update T_SCH_SCHEDULE set fstatus = 0 where FNUMBER = ? ",
                new String[] {taskNumber});
    }
}
