/*
 * Scheduled task that runs the resignation-effect processing of IEffectQuitService each time it
 * fires. Any exception is logged and swallowed, so execute never reports a failure to the
 * scheduler.
 */
package kd.hr.htm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;

/**
 *@description 离职生效定时任务
 */
public class EffectQuitTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(EffectQuitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            IEffectQuitService.getInstance().excuteEffectQuit();
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
    }
}
