/*
 * Completes a bill's pending workflow task as the current user, with a given decision option
 * number and comment.
 */
package kd.hr.htm.business.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.htm.common.utils.ObjectUtils;

public class WorkflowUtil {
    public static final String CONSENT = "Consent";

    public static void approvalAgree(Long billId, String decOptionNumber,String comment) {
        // The bill id, as a string, is the workflow business key. If there are no approvers, the
        // method returns and nothing is completed.
        List<Long> approvers = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(billId));
        if (ObjectUtils.isCollectionEmpty(approvers)) {
            return;
        }
        // Only the first approver is used to locate the task, but the task is completed as the
        // current user.
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(billId.toString(), approvers.get(0));
        WorkflowServiceHelper.completeTask(taskId, RequestContext.get().getCurrUserId(),
            decOptionNumber, comment);
    }
}
