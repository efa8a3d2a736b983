/*
 * Declares confirm-quit checks that each return a Tuple of a pass flag and an error message,
 * taking either an apply id or a loaded bill.
 */
package kd.hr.htm.business.domain.service.handle;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * description: 离职申请单校验接口
 *
 */
public interface IQuitHandleValidateService {

    static IQuitHandleValidateService getInstance() {
        return ServiceFactory.getService(IQuitHandleValidateService.class);
    }

    /**
     * 确认离职验证逻辑
     * @param quitApplyId 离职申请id
     * @return 是否校验通过及错误信息
     */
    Tuple<Boolean,String> confirmQuitValidate(Long quitApplyId);
    /**
     * This overload takes an already loaded bill instead of its id, just as the required-field
     * check below does.
     */
    Tuple<Boolean,String> confirmQuitValidate(DynamicObject dynamicObject);

    /**
     * 确认离职必填验证逻辑
     * @param dynamicObject 离职申请单
     * @return 是否校验通过及错误信息
     */
    Tuple<Boolean,String> confirmQuitMustInputValidate(DynamicObject dynamicObject);

}
