package kd.sdk.hr.htm.business.quit;

import java.util.Map;

/**
 * Extension point called after a quit took effect.
 */
public interface IQuitEffectBizService {

    /** params holds the person, employment and date values sent to the other applications. */
    void callbizInterface(Long quitApplyId, Map<String, Object> params);
}
