/*
 * Tests IActivityHandleService, which handles activity records of a quit bill bound to hrcs
 * activity tasks. The tests cover transfer, reject and assign, the checks on handler, status and
 * permission before an operation, the bill's activity timeline and status roll-up, handler names,
 * and reminder templates and links. Records and tasks are stored by the support helpers, hrcs task
 * methods are faked through answer(), and sent() lists the messages in
 * "template[receivers]recordId" form.
 */
package kd.hr.htm.business.domain.service.impl.activity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.activity.ActivityTestSupport;
import kd.hr.htm.business.domain.service.activity.IActivityHandleService;
import kd.hr.htm.common.bean.dto.ActivityBean;
import kd.hr.htm.common.enums.ActivityTypeEnum;
import kd.hr.htm.example.QuitExample;

class ActivityHandleServiceTest extends ActivityTestSupport {

    private static final IActivityHandleService SERVICE = IActivityHandleService.getInstance();

    /**
     * The fields loaded for each record; both the coop and interview status fields are listed so
     * one constant serves both types.
     */
    private static final String FIELDS = "id,coopstatus,interviewstatus,finishdate,activityins,quitapply,activity";

    @Test
    void pendingTasksAreTransferredAndTheNewHandlerIsToldOfThoseThatWere() {
        long first = record("htm_coophandle", "coopstatus", "0", task(1L, "htm_workhandover", "1", 10));
        long second = record("htm_coophandle", "coopstatus", "0", task(2L, "htm_workhandover", "1", 10));
        List<Long> ids = List.of(first, second);
        // A list-page dialog check on two records with status "0" passes with an empty message.
        assertEquals("(true, )", SERVICE.checkDialogBeforeDoOp("coop", "donothing_transfer", false,
                Map.of("page_type", "list", "ids", ids)).toString());
        // From here, hrcs fails task 1 with "task locked" and passes task 2.
        answer("batchTransferTask", "task locked", "1");

        Tuple<DynamicObject[], List<Long>> handles = SERVICE.getActivityIns("coop", FIELDS, ids);
        // The failure map is keyed by the failed task id from hrcs, here 1.
        Tuple<Boolean, Map<Long, String>> result = SERVICE.dealTransfer("coop", handles, load("bos_user", 11L), "please");
        assertEquals("(false, {1=task locked})", result.toString());
        // One hrcs call carries both task ids, the new handler 11 and the note.
        assertArrayEquals(new Object[] {List.of(1L, 2L), 11L, "please"}, lastCall("batchTransferTask").args());
        // Only the record whose task succeeded sends a transfer message to user 11.
        assertEquals(List.of("htm_coop_transfer[11]" + second), sent());

        Map<String, Object> shown = SERVICE.buildOperateResultMap(handles, ids, result.item2);
        // One success and one failure give five head columns; row 0 is the failed record, with no
        // text and its reason, and row 1 has yes.
        assertEquals(List.of(1, 1), List.of(shown.get("successperson"), shown.get("failperson")));
        assertEquals(5, ((List<?>) shown.get("headDataList")).size());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) shown.get("exportDataList");
        assertEquals(List.of("Li Lei", "否", "task locked"), List.of(rows.get(0).get("quitapply.name"), rows.get(0).get("issuccess"),
                rows.get(0).get("reason")));
        assertEquals("是", rows.get(1).get("issuccess"));
        // A null failure map counts every record as a success.
        shown = SERVICE.buildOperateResultMap(handles, ids, null);
        assertEquals(List.of(2, 0), List.of(shown.get("successperson"), shown.get("failperson")));
    }

    @Test
    void finishedTasksAreRejectedBackToPendingAndAssignedToOthers() {
        long coop = record("htm_coophandle", "coopstatus", "1", task(1L, "htm_workhandover", "1", 10, 11));
        long skipped = record("htm_coophandle", "coopstatus", "1", task(2L, "htm_workhandover", "1", 10));
        // Task 2 gets taskswitch "2", and the reject below leaves its record unchanged.
        change("hrcs_activityins", 2L, "taskswitch", "2");
        // The bill's activitystatus is set to "1" so the reset by rejection can be seen.
        change("htm_quitapply", billId, "activitystatus", "1");
        assertEquals("(true, )", SERVICE.checkBeforeDoOp("donothing_reject", true, coop, "coop").toString());

        // Rejection sets the coop record back to "0", leaves the skipped one at "1", resets the
        // bill's activitystatus to "0", and messages handlers 10 and 11 of the coop record only.
        assertEquals("(true, null)", SERVICE.dealReject("coop", SERVICE.getActivityIns("coop", FIELDS, List.of(coop, skipped)),
                "redo").toString());
        assertEquals("0", load("htm_coophandle", coop).getString("coopstatus"));
        assertEquals("1", load("htm_coophandle", skipped).getString("coopstatus"));
        assertEquals("0", load("htm_quitapply", billId).getString("activitystatus"));
        assertEquals(List.of("htm_coop_reject[10, 11]" + coop), sent());

        long interview = record("htm_interviewhandle", "interviewstatus", "0", task(3L, "htm_interviewhandle", "1", 10));
        // The handlers of task 1 (users 10 and 11) are reused as the new handlers for the
        // interview task.
        DynamicObjectCollection handlers = load("hrcs_activityins", 1L).getDynamicObjectCollection("handlers");
        assertEquals("(true, null)", SERVICE.dealAssign("interview", SERVICE.getActivityIns("interview", FIELDS, List.of(interview)),
                handlers, null).toString());
        // Assignment sends task ids [3], the handler ids, and an empty string where the note was
        // null.
        assertArrayEquals(new Object[] {List.of(3L), List.of(10L, 11L), ""}, lastCall("batchAssignTask").args());
        // The assign message uses the interview transfer template and goes to both new handlers.
        assertEquals("htm_interview_transfer[10, 11]" + interview, sent().get(1));
    }

    @Test
    void aTaskInTheWrongStatusOrOfAnotherHandlerOrWithoutPermissionIsRefused() {
        long pending = record("htm_coophandle", "coopstatus", "0", task(1L, "htm_workhandover", "1", 10));
        long finished = record("htm_coophandle", "coopstatus", "1", task(2L, "htm_workhandover", "1", 10));
        // Status "2" on a record; the reject check below refuses it with its own message.
        long terminated = record("htm_coophandle", "coopstatus", "2", task(3L, "htm_workhandover", "1", 10));
        long others = record("htm_coophandle", "coopstatus", "0", task(4L, "htm_workhandover", "1", 11));
        // Rejection of a record with status "0" is refused, as is rejection of the status "2"
        // record and submission of a finished one.
        assertEquals("(false, 操作失败：当前单据为已被驳回，请刷新页面。)", SERVICE.checkHandlerAndStatus("coop", "donothing_reject", false, pending).toString());
        assertEquals("(false, 操作失败：当前单据为已终止，请刷新页面。)", SERVICE.checkHandlerAndStatus("coop", "donothing_reject", true, terminated).toString());
        assertEquals("(false, 操作失败：当前单据为已完成或已终止，请刷新页面。)", SERVICE.checkHandlerAndStatus("coop", "donothing_submit", true, finished).toString());
        // A record handled by user 11 is refused when the flag is false and accepted when it is
        // true.
        assertEquals("(false, 操作失败：当前处理人已发生变更，请刷新页面。)", SERVICE.checkHandlerAndStatus("coop", "donothing_transfer", false, others).toString());
        assertEquals("(true, )", SERVICE.checkHandlerAndStatus("coop", "donothing_transfer", true, others).toString());
        // The "certify" type is refused for a single record.
        assertEquals("(false, data error!)", SERVICE.checkHandlerAndStatus("certify", "donothing_transfer", true, pending).toString());
        // With a list, one record of another handler makes the whole selection fail with one
        // message.
        assertEquals("(false, 操作失败：所选单据已发生变更，请刷新页面。)", SERVICE.checkHandlerAndStatus("coop", "donothing_transfer", false,
                List.of(pending, others)).toString());
        assertEquals("(true, )", SERVICE.checkHandlerAndStatus("coop", "donothing_reject", true, List.of(finished)).toString());
        // The list form refuses the "certify" type with a message of its own.
        assertEquals("(false, illegal activity type!)", SERVICE.checkHandlerAndStatus("certify", "donothing_reject", true, List.of(finished)).toString());

        // Stored permission item 71 is numbered after the transfer permission from getPermissions,
        // so denying 71 denies transfer.
        change("perm_permitem", QuitExample.row("perm_permitem", 71L, "transfer").getLong("id"), "number",
                SERVICE.getPermissions().get("donothing_transfer"));
        PermissionServiceHelper.setPermission(USER_ID, "htm_coophandle", "71", false);
        // With 71 denied on htm_coophandle, transfer is refused when the flag is true and allowed
        // when it is false.
        assertEquals("(false, 您没有“转处理”操作的功能权限。)", SERVICE.checkBeforeDoOp("donothing_transfer", true, pending, "coop").toString());
        assertEquals("(true, )", SERVICE.checkBeforeDoOp("donothing_transfer", false, pending, "coop").toString());
        PermissionServiceHelper.setPermission(USER_ID, "htm_myhandle", "71", false);
        // A dialog check given pageperm reads the permission of that page, here htm_myhandle.
        assertEquals("(false, 您没有“转处理”操作的功能权限。)", SERVICE.checkDialogBeforeDoOp("coop", "donothing_transfer", false,
                Map.of("pageperm", "htm_myhandle", "id", pending)).toString());
        // Submission with null passes with a null message.
        assertEquals("(true, null)", SERVICE.checkPermission("coop", true, "donothing_submit", null).toString());
        // The "certify" type yields no tuple at all.
        assertNull(SERVICE.getActivityIns("certify", FIELDS, List.of(pending)));
    }

    @Test
    void timelineRollUpAndReminders() {
        long finished = record("htm_coophandle", "coopstatus", "1", task(1L, "htm_workhandover", "1", 10, 11));
        long pending = record("htm_interviewhandle", "interviewstatus", "0", task(2L, "htm_interviewhandle", "1", 11));
        long certify = record("htm_certifymange", "iseffective", "1", task(3L, "htm_certifymange", "1", 10));
        // A coop record with status "2" and no task; the timeline below lists three beans for the
        // four records.
        record("htm_coophandle", "coopstatus", "2", null);
        // Epoch zero as finish date makes the expected time easy to compute with the same
        // formatter.
        change("htm_coophandle", finished, "finishdate", new Date(0));
        change("bos_user", 11L, "picturefield", "u11.png");
        change("htm_quitapply", billId, "certissuestatus", "0");

        // With no status filter, the beans come back with statuses "0", "0", "1"; the last is the
        // finished coop, with its activity name, finish time to the minute, and both handlers as
        // id/name/number maps.
        Tuple<List<ActivityBean>, Map<String, String>> timeline = SERVICE.getActivitiesByStatus(billId, null);
        assertEquals(List.of("0", "0", "1"), timeline.item1.stream().map(ActivityBean::getStatus).toList());
        assertEquals("Hand over", timeline.item1.get(2).getName());
        assertEquals(HRDateTimeUtils.format(new Date(0), "yyyy-MM-dd HH:mm"), timeline.item1.get(2).getTime());
        assertEquals(List.of(Map.of("id", "10", "name", "user10", "number", "U10"), Map.of("id", "11", "name", "user11", "number", "U11")),
                timeline.item1.get(2).getHandler());
        // Picture paths are returned per user id with the host prefix added.
        assertEquals("http://localhost:8080/ierp/u11.png", timeline.item2.get("11"));
        // Filtering on status "1" leaves one bean.
        assertEquals(1, SERVICE.getActivitiesByStatus(billId, "1").item1.size());

        // The roll-up sets the bill's activitystatus to "1" and leaves interviewstatus null.
        SERVICE.handleActivityStatus(billId);
        assertEquals("1", load("htm_quitapply", billId).getString("activitystatus"));
        assertNull(load("htm_quitapply", billId).getString("interviewstatus"));

        DynamicObject coop = load("htm_coophandle", finished);
        // Handler names are joined with ";", and getAllHandlers writes each as name-number.
        assertEquals("user10;user11", SERVICE.getHandlerNames(coop));
        assertEquals("user11", SERVICE.getHandlerNames(load("htm_interviewhandle", pending), "activityins.handlers"));
        assertEquals("user10-U10;user11-U11", SERVICE.getAllHandlers(coop.getDynamicObjectCollection("activityins.handlers")));
        // Interview has a reminder template, and the file-transfer letter has none.
        assertEquals("htm_interview_remind", SERVICE.getRemindMessageTemplate(ActivityTypeEnum.INTERVIEW));
        assertNull(SERVICE.getRemindMessageTemplate(ActivityTypeEnum.FILETRANSLETTER));
        String url = SERVICE.buildUrl(coop);
        // The link holds the host, the record id as pkId, and the bound form as formId.
        assertTrue(url.startsWith("http://localhost:8080/ierp/?") && url.contains("pkId=" + finished) && url.contains("formId=htm_workhandover"), url);

        // Each reminder goes to its task's handlers with the type's template, in call order.
        SERVICE.remind(ActivityTypeEnum.COOP, coop);
        SERVICE.remind(ActivityTypeEnum.CERTIFY, load("htm_certifymange", certify));
        assertEquals(List.of("htm_coop_remind[10, 11]" + finished, "htm_certify_remind[10]" + certify), sent());
        MessageInfo reminded = MessageCenterServiceHelper.getSentMessages().get(0);
        // The coop reminder links to the record's form and nests the quit bill's id.
        assertEquals(List.of("http://localhost:8080/ierp/?formId=htm_workhandover&pkId=" + finished, billId),
                List.of(reminded.getContentUrl(), reminded.getNestBillId()));
        // The certify reminder carries no content link.
        assertNull(MessageCenterServiceHelper.getSentMessages().get(1).getContentUrl());
    }
}
