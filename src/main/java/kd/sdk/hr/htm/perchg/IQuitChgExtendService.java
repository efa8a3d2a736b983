package kd.sdk.hr.htm.perchg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

/**
 * Extension point of the person change made when a quit takes effect.
 */
public interface IQuitChgExtendService {

    /** May change the person-change parameters, keyed by bill id, built for the bills. */
    void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap);
}
