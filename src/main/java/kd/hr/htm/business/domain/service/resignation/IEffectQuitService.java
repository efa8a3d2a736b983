package kd.hr.htm.business.domain.service.resignation;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.hr.htm.common.enums.ResultStatusEnum;

/**
 * @description: 离职生效业务服务
 */
public interface IEffectQuitService {

    /**
     * 获取实例
     *
     * @return 实例
     */
    static IEffectQuitService getInstance() {
        // Looked up by interface class through ServiceFactory. autoEffectQuit returns nothing,
        // while manualEffectQuit returns a map keyed by Long with a ResultStatusEnum and a String
        // for each entry, and effectQuit returns that same Tuple for one bill. Manual callers can
        // therefore report results for each entry, and automatic runs cannot.
        return ServiceFactory.getService(IEffectQuitService.class);
    }

    /**
     * 自动离职生效
     */
    void excuteEffectQuit();

    /**
     * 自动离职生效
     *
     * @param quitApplies 离职申请单
     */
    void autoEffectQuit(DynamicObject[] quitApplies);

    /**
     * 手动离职生效
     *
     * @param quitApplies 离职申请单
     */
    Map<Long, Tuple<ResultStatusEnum, String>> manualEffectQuit(DynamicObject[] quitApplies);

    /**
     * 离职流程结束处理
     *
     * @param quitApply 离职申请单
     */
    Tuple<ResultStatusEnum, String> effectQuit(DynamicObject quitApply);

    /**
     * 流程自动结束
     *
     * @param quitApply 离职申请单
     */
    void finishWorkFlow(DynamicObject quitApply);

    /**
     * 自动更新授权账号为变身账号
     *
     * @param quitApply 离职申请单
     */
    void changeBoidToVid(DynamicObject quitApply);

    /**
     * 离职生效后更新当前离职员工的资质申请单的状态为审批中
     */
    void executeCertificationStatusUpdate();
}
