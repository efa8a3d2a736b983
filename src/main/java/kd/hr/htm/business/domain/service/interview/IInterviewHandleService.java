package kd.hr.htm.business.domain.service.interview;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description: 面谈处理服务
 */
public interface IInterviewHandleService {

    /**
     * 获取实例
     *
     * @return 实例
     */
    static IInterviewHandleService getInstance() {
        // Looked up by interface class through ServiceFactory. Results come back as Tuples:
        // dealSubmit pairs a Boolean with a String message, and getActivityIns pairs the
        // DynamicObject array with a List of Long ids. Callers must read both halves.
        return ServiceFactory.getService(IInterviewHandleService.class);
    }

    /**
     * 提交数据
     *
     * @param submitObj 提交数据
     * @return 提交处理结果
     */
    Tuple<Boolean, String> dealSubmit(DynamicObject submitObj);

    /**
     * 获得面谈环节信息
     *
     * @param selectFields 要查询的字段
     * @param billIds     单据id数组
     * @return 面谈环节信息
     */
    Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> billIds);

    /**
     * 根据用户ID获得环节信息ID
     *
     * @param billIds 单据id集合
     * @return 环节信息ID集合
     */
    List<Long> getActivityInsOfUser(List<Long> billIds);

    /**
     * 处理面谈状态
     *
     * @param billStatus  离职申请单据状态
     * @param quitApplyId 离职申请id
     * @param interviewId 面谈单据id
     * @return 操作结果
     */
    boolean dealActivityStaus(String billStatus, Long quitApplyId, Long interviewId);
}
