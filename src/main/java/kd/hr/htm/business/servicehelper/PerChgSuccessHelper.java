/*
 * Finishes a resignation application after the personnel change succeeds. It marks synresult as
 * yes, swaps its boid references for vids through IEffectQuitService, saves the record, and then
 * calls the registered external business RPC services.
 */
package kd.hr.htm.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitEffectCallBizRpcService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.common.enums.YesNo;

/**
 *@description 人员变动成功后的离职申请处理类
 */
public class PerChgSuccessHelper {

    private static final Log LOGGER = LogFactory.getLog(PerChgSuccessHelper.class);

    /**
     * 标记同步成功，将离职申请中的boid更新为vid并保存，再调用外部业务rpc服务
     * @param quitApply
     */
    public static void handleSuccess(DynamicObject quitApply) {
        // 离职申请单同步结果标记为成功
        quitApply.set("synresult", YesNo.YES.getValue());
        // The ids are swapped before update; otherwise the saved record would keep its boids.
        IEffectQuitService.getInstance().changeBoidToVid(quitApply);
        QuitApplyHelper.getInstance().update(quitApply);
        // 调用注册的外部业务rpc服务
        IQuitEffectCallBizRpcService.getInstance().callRpcService(quitApply);
    }
}
