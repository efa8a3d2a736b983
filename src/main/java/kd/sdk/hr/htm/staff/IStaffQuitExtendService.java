package kd.sdk.hr.htm.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

/**
 * Extension point of the staffing parameters sent for a quit apply.
 */
public interface IStaffQuitExtendService {

    /** May change or add to the parameter built for the quit apply. */
    void setStaffUseParamExtend(StaffUseInParam staffUseInParam, DynamicObject quitApply);
}
