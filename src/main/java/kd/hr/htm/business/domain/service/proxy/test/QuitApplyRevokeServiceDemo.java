/*
 * Shows the quit-application revoke hooks in their simplest form: each method logs a fixed message
 * naming itself, and validBeforeRevoke returns false whatever ids are passed.
 */
package kd.hr.htm.business.domain.service.proxy.test;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.htm.business.apply.IQuitApplyRevokeService;

/**
 * 离职申请单撤销接口Demo
 *
 */
public class QuitApplyRevokeServiceDemo implements IQuitApplyRevokeService {
    private static final Log LOGGER = LogFactory.getLog(QuitApplyRevokeServiceDemo.class);


    @Override
    public void afterApplyRevoke(List<Long> pkIds) {
        // The ids are not read; only the log entry is written.
        LOGGER.info("proxy.test.QuitApplyRevokeServiceDemo.afterApplyRevoke");
        // 离职申请的业务处理
    }

    @Override
    public boolean validBeforeRevoke(List<Object> pkIds) {
        LOGGER.info("proxy.test.QuitApplyRevokeServiceDemo.validBeforeRevoke");
        return false;
    }
}
