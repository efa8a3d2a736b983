package kd.sdk.hr.htm.business.handle;

import java.util.List;

/**
 * Extension point for shared-service tasks of quit applies.
 */
public interface IShareTaskService {

    /** Handles operation op (e.g. "breakup" on termination) for the quit applies. */
    void dealShareTask(String op, String param, List<Long> quitApplyIds);
}
