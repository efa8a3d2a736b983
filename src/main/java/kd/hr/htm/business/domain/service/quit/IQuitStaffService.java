package kd.hr.htm.business.domain.service.quit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description: 离职人员占编服务
 */
public interface IQuitStaffService {
    /**
     * 获取实例
     *
     * @return 实例
     */
    static IQuitStaffService getInstance() {
        // Looked up by interface class through ServiceFactory. sendQuitSubmitMsg and
        // sendQuitBillModifyMsg declare TCCTryException, so callers must handle or propagate it.
        // The other send methods declare no exception. queryStaffUseInfos returns a map keyed by
        // Long, and its String argument selects between revoke and submit.
        return ServiceFactory.getService(IQuitStaffService.class);
    }

    /**
     * 发送离职申请单待办变更消息
     *
     * @param curQuitApplyId 申请单id
     * @param changeType     待办变更类型
     */
    void sendQuitActivityMsg(Long curQuitApplyId, String changeType);

    /**
     * 发送离职终止消息
     *
     * @param curQuitApply 申请单
     */
    void sendQuitTermMsg(DynamicObject curQuitApply);

    /**
     * 发送离职生效消息
     *
     * @param quitApply 申请单
     */
    void sendQuitEffectMsg(DynamicObject quitApply);

    /**
     * 提交离职申请时，判断是否已占编，未占编进行占编回调和占编申请,占编失败则抛事务异常
     *
     * @param  quitApplies 申请单
     * @throws TCCTryException
     */
    void sendQuitSubmitMsg(DynamicObject[] quitApplies) throws TCCTryException;

    /**
     * 修改单据时的占编回调（离职待审时入结果影响离职是否审核通过）
     *
     * @param dataEntities 离职申请单
     */
    void sendQuitBillModifyMsg(DynamicObject[] dataEntities) throws TCCTryException;

    /**
     * 获取人员信息
     *
     * @param dataEntities 申请单
     * @param opCode       表示标记是撤销还是提交
     * @return 人员信息
     */
    Map<Long, StaffQueryOutParam> queryStaffUseInfos(DynamicObject[] dataEntities, String opCode);

    /**
     * 拼接人员查询参数
     *
     * @param properties 申请单属性
     * @return 行政组织属性
     */
    String getStaffAdminorgKey(DataEntityPropertyCollection properties);
}
