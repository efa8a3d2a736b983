package kd.hr.htm.business.domain.service.apply;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.hr.htm.common.enums.QuitApplySubmitTypeEnum;

/**
 * @Description 离职申请单
 */
public interface IQuitApplyValidateService {
    /**
     * Resolves the implementation through ServiceFactory. The void batch validators return
     * nothing, so callers must pass maps that can be written to. Results are keyed by Integer, not
     * by bill id. The submit validator has two overloads, and only one of them takes a submit
     * type. The unsubmit validator also has two overloads, and only one of them takes an app id.
     * Most other checks return a map keyed by Long.
     */
    static IQuitApplyValidateService getInstance() {
        return ServiceFactory.getService(IQuitApplyValidateService.class);
    }

    /**
     * @description
     * <p>批量必填信息+流程校验</p>
     * @param quitApplies 离职申请单集合
     * @param errorLog 失败数据集
     * @param perChgLog 人事变动提示数据集
     */
    void  batchSubmitValidate(DynamicObject[] quitApplies, Map<Integer, Tuple<Boolean, String>> errorLog, Map<Integer, String> perChgLog);


    /**
     * @description
     * <p>批量必填信息+流程校验</p>
     * @param quitApplies 离职申请单集合
     * @param errorLog 失败数据集
     * @param perChgLog 人事变动提示数据集
     * @param quitApplySubmitTypeEnum 提交类型
     */
    void  batchSubmitValidate(DynamicObject[] quitApplies, Map<Integer, Tuple<Boolean, String>> errorLog, Map<Integer, String> perChgLog,
                              QuitApplySubmitTypeEnum quitApplySubmitTypeEnum);

    /**
     * @description
     * <p>根据单据状态判断是否允许提交</p>
     * @param quitApply 离职申请单
     * @return 是否允许提交
     */
    boolean isEnableSubmiteByBillStatus(DynamicObject quitApply);
    /**
     * @description
     * <p>根据单据状态判断是否允许撤销</p>
     * @param quitApply 离职申请单
     * @return 是否允许撤销
     */
    boolean isEnableUnSubmitByBillStatus(DynamicObject quitApply);

    /**
     * @description
     * <p>是否处于流程中</p>
     * @param billStatus 单据状态
     * @return 是否处于流程中
     */
    boolean isProcessing(String billStatus);


    /**
     * @description
     * <p>撤销数据校验</p>
     * @param quitApplies 要撤销数据
     * @param errorLog 校验失败数据
     * @param appId 应用id
     */
    void batchUnSubmitValidate(DynamicObject[] quitApplies, Map<Integer, String> errorLog, String appId);
    /**
     * @description
     * <p>撤销数据校验</p>
     * @param quitApplies 要撤销数据
     * @param errorLog 校验失败数据
     */
    void batchUnSubmitValidate(DynamicObject[] quitApplies, Map<Integer, String> errorLog);

    /**
     * @description
     * <p>确认离职单-按钮状态校验</p>
     * @param quitApplyId 离职申请单
     * @return 按钮状态校验结果 true:按钮可用
     */
    Tuple<Boolean, String> submiteffectValidate(Long quitApplyId);

    /**
     * @description
     * 打开员工档案登记表单信息校验
     * @return 是否校验通过及错误信息
     */
    Tuple<String, Map<String, Object>> empApplyValidate();

    /**
     * @description
     * <p>根据任职记录校验离职申请是否有效，返回值第一个元素为是否有效，第二个为错误信息</p>
     */
    Map<Long, Tuple<String, String>> perchgValidate(DynamicObject[] quitApplies);

    /**
     * 是否在职员工
     * @param personIds 人员id
     * @return 人员id及是否在职
     */
    Map<Long, Boolean> isIncumbentEmployee(List<Long> personIds);

    /**
     * 劳动合同到期日期校验
     * @param quitApplies 离职申请单
     * @return 是否校验通过
     */
    Map<Long, Tuple<Boolean, String>> contractEnddateValidate(DynamicObject[] quitApplies);

    /**
     * 用工关系类型大类校验
     * @param laborRelTypeId 用工关系类型id
     * @return 是否校验通过
     */
    boolean laborRelTypeClsValidate(Long laborRelTypeId);
}
