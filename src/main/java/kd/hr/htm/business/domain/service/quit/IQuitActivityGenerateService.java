package kd.hr.htm.business.domain.service.quit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description: 离职待办工作流流程初始化服务
 *
 */
public interface IQuitActivityGenerateService {

    /**
     * 获取实例
     *
     * @return 实例
     */
    static IQuitActivityGenerateService getInstance() {
        // Looked up by interface class through ServiceFactory. initCoopActivity, initCertify and
        // initInterview each have a deprecated four-argument overload; new callers should use the
        // overloads that add paramMap. The sla parameters are primitive int, so passing a null
        // Integer throws NullPointerException on unboxing. terminateActivity and
        // unSubmitActivity act on one record. batchRevocation takes an array. handleMessage
        // accepts any Object and reports the outcome as a primitive boolean.
        return ServiceFactory.getService(IQuitActivityGenerateService.class);
    }


    /**
     * 初始化待办数据
     *
     * @param bills 离职申请单
     */
    void initAllActivities(DynamicObject[] bills);

    /**
     * 生成离职待办
     *
     * @param bill         离职申请单
     * @param activityDy   待办配置
     * @param coopDys      协作办理单据集合
     * @param interviewDys 面谈单据集合
     * @param certifyDys   离职证明单据集合
     */
    Long generateActivity(DynamicObject bill, DynamicObject activityDy, DynamicObjectCollection coopDys, DynamicObjectCollection interviewDys, DynamicObjectCollection certifyDys);

    /**
     * @param bill
     * @param activityId
     * @param activityInsId
     * @param sla
     */
    @Deprecated
    Long initCoopActivity(DynamicObject bill, Long activityId, Long activityInsId, int sla);

    /**
     * 初始化积极与协同办理，移交已离职员工数据
     *
     * @param bill          离职申请单据
     * @param activityId    活动ID
     * @param activityInsId 待办ID
     * @param sla           时效（小时）
     * @param paramMap      重大变更申请单参数
     */
    Long initCoopActivity(DynamicObject bill, Long activityId, Long activityInsId, int sla, Map<String, Object> paramMap);

    /**
     * @param bill
     * @param activityId
     * @param activityInsId
     * @param sla
     */
    @Deprecated
    Long initCertify(DynamicObject bill, Long activityId, Long activityInsId, int sla);

    /**
     * 初始化离职证明
     *
     * @param bill          离职申请单据
     * @param activityId    活动ID
     * @param activityInsId 待办ID
     * @param sla           时效（小时）
     * @param paramMap      重大变更申请单参数
     */
    Long initCertify(DynamicObject bill, Long activityId, Long activityInsId, int sla, Map<String, Object> paramMap);

    /**
     * @param bill
     * @param activityId
     * @param activityInsId
     * @param sla
     */
    @Deprecated
    Long initInterview(DynamicObject bill, Long activityId, Long activityInsId, int sla);

    /**
     * 初始化面谈待办数据
     *
     * @param quitBill      离职申请
     * @param activityId    活动ID
     * @param activityInsId 待办ID
     * @param sla           时效（小时）
     * @param paramMap      重大变更申请单参数
     */
    Long initInterview(DynamicObject quitBill, Long activityId, Long activityInsId, int sla, Map<String, Object> paramMap);

    /**
     * 终止待办
     *
     * @param quitBill 离职申请单
     */
    void terminateActivity(DynamicObject quitBill);

    /**
     * 撤回待办
     *
     * @param quitBill 离职申请单
     */
    void unSubmitActivity(DynamicObject quitBill);

    /**
     * 根据离职申请id，批量撤回待办描述
     *
     * @param quitBills 离职申请单
     */
    void batchRevocation(DynamicObject[] quitBills);

    /**
     * 根据离职申请id，更新对应待办描述
     *
     * @param quitBill 离职申请单
     */
    void rejectActivity(DynamicObject quitBill);


    /**
     * 待办消息处理
     *
     * @param obj 消息
     * @return boolean
     */
    boolean handleMessage(Object obj);


    /**
     * 生成 证明 待办
     *
     * @param activityId 环节表Id
     * @param quitApply  离职申请单
     * @return 证明待办
     */
    DynamicObject generateCertifyActivity(Long activityId, DynamicObject quitApply);
}
