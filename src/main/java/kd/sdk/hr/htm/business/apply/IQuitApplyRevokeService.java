package kd.sdk.hr.htm.business.apply;

import java.util.List;

/**
 * Extension point around revoking quit applies.
 */
public interface IQuitApplyRevokeService {

    /** Whether the bills may be revoked. */
    boolean validBeforeRevoke(List<Object> pkIds);

    /** Called after the bills were revoked. */
    void afterApplyRevoke(List<Long> pkIds);
}
