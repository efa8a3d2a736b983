package kd.hr.htm.business.application;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Contract for operations that validate a whole selection on the server first, then run, show
 * errors, or ask for confirmation when only some rows pass.
 */
public interface IBatchOpFormService {
    /** 操作前调用服务端API验证时处理
     *
     * @param beforeDoOperationEventArgs 操作事件参数
     * @param operationKey 操作编号
     * @param formPlugin 表单实例
     */
    void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, String operationKey, AbstractFormPlugin formPlugin);

    /** 弹框关闭后回调
     *
     * @param returnData 返回
     * @param opKey 操作编号
     * @param formPlugin 表单实例
     */
    void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin);

    /**
     * 弹框关闭后回调，带option
     * @param returnData 返回
     * @param opKey 操作编号
     * @param formPlugin 表单实例
     * @param option option
     */
    void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin, OperateOption option);

    /** 弹框点击确定后回调
     *
     * @param formPlugin 表单实例
     */
    void doOperationConfirmCallBack(AbstractFormPlugin formPlugin);

    /**
     * 操作成功后统一处理刷新
     * @param args 操作参数
     * @param formPlugin 表单实例
     */
    void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin);
}
