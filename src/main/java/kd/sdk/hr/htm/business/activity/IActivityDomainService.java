package kd.sdk.hr.htm.business.activity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point for activities of third-party kinds.
 */
public interface IActivityDomainService {

    /** Called when a cooperation bill is submitted. */
    void handleTrdActivity(DynamicObject bill);

    /** Called when an activity of the quit apply is triggered. */
    void triggerTrdActivity(DynamicObject applyDy, Long activityId, Long instanceId, int sla);

    /** Like triggerTrdActivity; returns the id of the bill created for the activity, or null. */
    Long triggerTrdActivityNew(DynamicObject applyDy, Long activityId, Long instanceId, int sla);
}
