/*
 * Scheduled task that updates certificate status through IEffectQuitService and then disables a
 * fixed job and schedule through ScheduleManager. The disable calls come after the update in the
 * same try, so a failed update skips them and leaves them enabled. Any exception is only logged.
 */
package kd.hr.htm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;

/**
 * @description 证件状态更新任务
 */
public class QuitCertificationStatusUpdateTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(QuitCertificationStatusUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // 更新证件的证件状态
            IEffectQuitService.getInstance().executeCertificationStatusUpdate();
            //更新完成，停用任务
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.disableJob("3QRV80JHRE69");
            scheduleManager.disableSchedule("3QRVGU5AA70L");
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
    }
}
