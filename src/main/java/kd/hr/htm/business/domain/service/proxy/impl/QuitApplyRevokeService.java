/*
 * Implements the quit-application revoke hooks by only logging each call; the pre-revoke check
 * always returns false and the post-revoke hook does no other work.
 */
package kd.hr.htm.business.domain.service.proxy.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.htm.business.apply.IQuitApplyRevokeService;

/**
 * 离职申请撤销接口测试类
 */
public class QuitApplyRevokeService implements IQuitApplyRevokeService {
    private static final Log LOGGER = LogFactory.getLog(QuitApplyRevokeService.class);


    @Override
    public boolean validBeforeRevoke(List<Object> pkIds) {
        LOGGER.info("proxy.impl.QuitApplyRevokeService.validBeforeRevoke");
        // Returns false for any list, including null or empty, without reading it.
        return false;
    }

    @Override
    public void afterApplyRevoke(List<Long> pkIds) {
        LOGGER.info("proxy.impl.QuitApplyRevokeService.afterApplyRevoke");
    }

}
