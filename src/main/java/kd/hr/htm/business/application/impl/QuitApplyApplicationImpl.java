/*
 * Submits or withdraws the submission of quit-apply bills in the "htm_quitapplybasebill" entity by
 * running a named platform operation on the given ids. Each call creates its own
 * OperationServiceImpl, and neither method returns the operation's result to the caller.
 */
package kd.hr.htm.business.application.impl;

import kd.bos.dataentity.OperateOption;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.htm.business.application.IQuitApplyApplication;

public class QuitApplyApplicationImpl implements IQuitApplyApplication {

    /**
     * Operation keys handed to invokeOperation together with the bill entity name; the operation
     * that runs is looked up by this exact string.
     */
    private static final String OP_SUBMIT_QUITAPPLY = "donoting_submitlist";
    private static final String OP_UNSUBMIT_QUITAPPLY = "donothing_unsubmitlist";

    /**
     * 提交离职申请单
     * @param ids
     */
    @Override
    public void commitQuitApply(Object[] ids) {
        OperationServiceImpl operationService = new OperationServiceImpl();
        // A null id array skips the operation entirely, while an empty array is still passed on to
        // invokeOperation.
        if (ids != null) {
            operationService.invokeOperation(OP_SUBMIT_QUITAPPLY,
                    "htm_quitapplybasebill", ids, OperateOption.create());
        }
    }

    /**
     * 撤销提交离职申请单
     * @param ids
     */
    @Override
    public void uncommitQuitApply(Object[] ids) {
        OperationServiceImpl operationService = new OperationServiceImpl();
        // Same null guard as commitQuitApply; only the operation key differs between the two
        // methods.
        if (ids != null) {
            operationService.invokeOperation(OP_UNSUBMIT_QUITAPPLY,
                    "htm_quitapplybasebill", ids, OperateOption.create());
        }
    }
}
