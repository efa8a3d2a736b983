package kd.hr.htm.business.application;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * HTM调用HRCS相关服务的入口.
 */
public interface IHtmToHrcsAppService {

    /**
     * 获取当前实例
     * @return 实例
     */
    static IHtmToHrcsAppService getInstance(){
        // ServiceFactory maps this name to HtmToHrcsAppServiceImpl and hands every caller one
        // singleton from TypesContainer. Any field the implementation keeps is therefore shared
        // between all callers and threads, so per-call data must stay in locals or arguments. The
        // lookup fails with a RuntimeException if the map entry is removed.
        return ServiceFactory.getService(IHtmToHrcsAppService.class);
    }

    /**
     * 返回员工有权限的行政组织
     * Obtain f7 lookup filter information of ad-org for employees based on permission
     * @param permClassId 基础数据id [base date id]
     * @param bizObjId 业务模型id [biz model id]
     * @param permItemId 权限点id [permission item id]
     * @return AuthorizedOrgResult @see class AuthorizedOrgResult
     */
    AuthorizedOrgResult getAuthorizedAdminOrgsF7(String permClassId, String bizObjId, String permItemId);

    /**
     * 返回员工有权限的行政组织
     * Obtain the id list of ad-org for employees based on permission
     * @param permClassId 基础数据id [base date id]
     * @param bizObjId 业务模型id [biz model id]
     * @param permItemId 权限点id [permission item id]
     * @return ad-org id List
     */
    List<Long> getAuthorizedAdminOrgsF7Ids(String permClassId, String bizObjId, String permItemId);

    /**
     * 提交流程时的迁入提交操作, 若失败抛business异常.
     * 成功返回操作结果OperationResult.
     * @param activityObj 单据
     * @param userId      userId
     * @return OperationResult
     */
    OperationResult activityAddHandler(DynamicObject activityObj, Long userId);

    /**
     * 审批任务
     * @param activityTaskId    任务id
     * @param userId    用户id
     * @param entityNumber  提交审批时的 entityNumber
     * @return OperationResult
     */
    OperationResult consentTask(Long activityTaskId, Long userId, String entityNumber);

    /**
     * 判断当前单据是否允许提交
     * @param taskStatus 任务状态
     * @return boolean
     */
    boolean canSubmitStatus(String taskStatus);

    /**
     * 根据员工标识获取员工的姓名和工号看是否在职
     * get Hr's name and number by PersonFields
     *
     * @param dataList  datalist
     * @param personFeilds personFeilds
     * @return map <key:employee_id, value:"姓名（工号），...">
     */
    Map<Long, String> checkAndTipByPersonFields(final List<DynamicObject> dataList, final List<String> personFeilds);

    /**
     * 根据员工id 获取 职业信息id
     * @param employeeInfoIds EmployeeInfoId
     * @return map <employeeId, map<employeeInfoId, tipMessage>>
     */
    Map<String, Map<String, Object>> queryEmployeeInfoID(final List<String> employeeInfoIds);

    /**
     * 获取流程任务的审批方案
     * @param billObj  bill dynamicobject
     * @param selectProperties selectProperties
     * @return Map<String, Object>
     */
    Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject billObj, String selectProperties);
}
