// Stand-in for the host platform: the scheduler; it keeps the jobs and schedules disabled, for the host's part.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleManager {
    private static final List<String> DISABLED_JOBS = new CopyOnWriteArrayList<>();
    private static final List<String> DISABLED_SCHEDULES = new CopyOnWriteArrayList<>();

    public void disableJob(String jobNumber) {
        DISABLED_JOBS.add(jobNumber);
    }

    public void disableSchedule(String scheduleNumber) {
        DISABLED_SCHEDULES.add(scheduleNumber);
    }

    /** For the host's part: the jobs disabled, oldest first. */
    public static List<String> getDisabledJobs() {
        return new ArrayList<>(DISABLED_JOBS);
    }

    /** For the host's part: the schedules disabled, oldest first. */
    public static List<String> getDisabledSchedules() {
        return new ArrayList<>(DISABLED_SCHEDULES);
    }

    /** For the host's part: forgets what was disabled. */
    public static void clear() {
        DISABLED_JOBS.clear();
        DISABLED_SCHEDULES.clear();
    }
}
