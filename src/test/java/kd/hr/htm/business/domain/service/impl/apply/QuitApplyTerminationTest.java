/*
 * Covers the ways a submitted quit application ends: termination from a data model, termination
 * while a workflow runs, list termination through the shared service, revocation, and rejection
 * back to the submitter. Each test builds a submitted bill with one pending coop activity and
 * calls the domain service. It then reads the stored bill, the coop row, the recorded remote
 * calls, the published queue messages and the sent messages to check every side effect. In these
 * assertions, an ended bill shows F with quit status 2, and a closed activity shows coop status 2.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.MapDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;

class QuitApplyTerminationTest extends QuitApplyTestBase {

    private final IQuitApplyService service = IQuitApplyService.getInstance();

    /** A submitted bill the person follows (isviewflow), with one pending coop activity. */
    private long submitted(long personId, String applytype) {
        long id = bill(personId, "B", applytype);
        DynamicObject bill = load("htm_quitapply", id);
        bill.set("isviewflow", true);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        // The coop activity id is the bill id plus 10, and the tests rely on this when they read
        // htm_coophandle.
        coop(id, id + 10);
        return id;
    }

    private static List<Object> terminatedTasks() {
        // Collects the argument array of each batchTerminateTask call, in call order. Element 0
        // holds the task ids and element 1 the reason text.
        List<Object> tasks = new ArrayList<>();
        HRMServiceHelper.getCalls().stream().filter(c -> c.method().equals("batchTerminateTask")).forEach(c -> tasks.add(c.args()));
        return tasks;
    }

    @Test
    void terminatedBillIsFWithReasonTerminatorAndActivities() {
        long id = submitted(101L, "0");

        // Reason 7 and the detail come from the model, not from the bill, and are copied onto the
        // stored bill.
        service.handleTerminationWithDataModel(id, new MapDataModel(id, Map.of("terminationreason", 7L, "terminationdetail", "moved")));

        DynamicObject bill = load("htm_quitapply", id);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("F", bill.getString("auditstatus"));
        assertEquals("2", bill.getString("quitstatus"));
        assertEquals(USER_ID, bill.getLong("terminator"));
        assertNotNull(bill.getDate("terminationtime"));
        assertEquals(7L, bill.getLong("terminationreason"));
        assertEquals("moved", bill.getString("terminationdetail"));
        assertEquals("2", bill.getString("activitystatus"));
        assertEquals("2", load("htm_coophandle", id + 10).getString("coopstatus"));
        // The task terminated is id + 110, which is 100 above the coop activity id.
        assertEquals(List.of(id + 110), ((Object[]) terminatedTasks().get(0))[0]);
        assertTrue(MQFactory.getPublished("hpfs_chgrecord_queue").get(0).toString().contains("\"operation\":\"termination\""));
        assertEquals("htm_quitapply_term", MessageCenterServiceHelper.getSentMessages().get(0).getTemplateNumber());
        // The termination message goes to user 1101 only.
        assertEquals(List.of(1101L), MessageCenterServiceHelper.getSentMessages().get(0).getUserIds());
    }

    @Test
    void billInWorkflowIsAbandonedAndTerminatedByTheCallback() {
        long id = submitted(101L, "0");
        long confirming = submitted(102L, "0");
        DynamicObject bill = load("htm_quitapply", confirming);
        // The second bill is marked isconfirmed 2. Its abandon callback below resets this to 1 and
        // leaves the bill in B.
        bill.set("isconfirmed", "2");
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        // Starting process 77 for the first bill makes termination abandon the process instead of
        // ending the bill at once.
        WorkflowServiceHelper.startProcess(String.valueOf(id), new WorkflowServiceHelper.Process(77L, 78L, List.of(USER_ID)));

        service.handleTerminationWithDataModel(id, new MapDataModel(id, Map.of("terminationdetail", "moved")));

        assertEquals(List.of(77L), WorkflowServiceHelper.getAbandoned());
        // Until the callback runs the bill stays in B, though the detail is already saved.
        assertEquals("B", load("htm_quitapply", id).getString("billstatus"));
        assertEquals("moved", load("htm_quitapply", id).getString("terminationdetail"));
        // the workflow's abandon callback
        service.handleTermination(id);
        service.handleTermination(confirming);
        assertEquals("F", load("htm_quitapply", id).getString("billstatus"));
        assertEquals("1", load("htm_quitapply", confirming).getString("isconfirmed"));
        assertEquals("B", load("htm_quitapply", confirming).getString("billstatus"));
        // an abandoned (E) bill keeps its status
        bill = load("htm_quitapply", confirming);
        bill.set("billstatus", "E");
        // On a bill in E, handleApplyTermination sets quit status 2 and keeps E.
        service.handleApplyTermination(bill);
        assertEquals("E", load("htm_quitapply", confirming).getString("billstatus"));
        assertEquals("2", load("htm_quitapply", confirming).getString("quitstatus"));
    }

    @Test
    void listTerminationClosesSharedServiceTicketsFirst() {
        long apply = submitted(101L, "0");
        long quick = submitted(102L, "1");
        // With the shared service switched on, the tickets are closed before any bill changes.
        HRBaseDataConfigUtil.setOpenhrssc(true);
        List<String> closed = new ArrayList<>();
        HRMServiceHelper.register("hstc", "ITaskService", "terminateOrDeleteTask", a -> {
            closed.add(a[0] + "" + ((Map<Long, ?>) a[1]).keySet());
            // The fake fails the quick bill's ticket until more than two close calls are recorded.
            // First attempt: apply closes (size 1), then quick fails (size 2), so the call throws.
            // Second attempt: apply (size 3), then quick succeeds (size 4).
            return Map.of("success", String.valueOf(!"htm_quitapplyfast".equals(a[0]) || closed.size() > 2));
        });
        MapDataModel model = new MapDataModel(null, Map.of("terminationdetail", "moved"));
        // The failed ticket aborts the whole list with this message. The apply bill stays in B
        // even though its own ticket closed.
        KDBizException refused = assertThrows(KDBizException.class, () -> service.handleTerminationWithDataModel(List.of(apply, quick), model));
        assertEquals("共享服务异常，请稍后重试", refused.getMessage());
        assertEquals("B", load("htm_quitapply", apply).getString("billstatus"));

        // item1 of the returned tuple reports the success of the second attempt.
        assertTrue(service.handleTerminationWithDataModel(List.of(apply, quick), model).item1);

        assertTrue(closed.containsAll(List.of("htm_quitapply[" + apply + "]", "htm_quitapplyfast[" + quick + "]")), closed.toString());
        assertEquals("F", load("htm_quitapply", apply).getString("billstatus"));
        assertEquals("F", load("htm_quitapply", quick).getString("billstatus"));
        assertEquals("moved", load("htm_quitapply", quick).getString("terminationdetail"));
        // a quick application has no activities to terminate
        assertEquals("0", load("htm_coophandle", quick + 10).getString("coopstatus"));
        // batchTerminateTask was called twice in all.
        assertEquals(2, terminatedTasks().size());
    }

    @Test
    void revokedBillIsFWithItsReasonAndNoChangeRecord() {
        long id = submitted(101L, "0");
        letters(id, 50L);

        // Revocation reads the model keys reason and detail, but stores them in the termination
        // fields.
        service.handleRevokeWithDataModel(List.of(id), new MapDataModel(null, Map.of("reason", 8L, "detail", "revoked")));

        DynamicObject bill = load("htm_quitapply", id);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("2", bill.getString("quitstatus"));
        assertEquals(8L, bill.getLong("terminationreason"));
        assertEquals("revoked", bill.getString("terminationdetail"));
        assertEquals("2", load("htm_coophandle", id + 10).getString("coopstatus"));
        assertTrue(lettersTerminated(50L));
        // Unlike termination, revocation publishes no change record.
        assertTrue(MQFactory.getPublished("hpfs_chgrecord_queue").isEmpty());
        assertEquals("htm_quitapply_term", MessageCenterServiceHelper.getSentMessages().get(0).getTemplateNumber());
    }

    @Test
    void rejectedBillWaitsForResubmitWithActivitiesReset() {
        long id = submitted(101L, "0");
        DynamicObject bill = load("htm_quitapply", id);
        // rejectToSubmit is given this in-memory status D, which is not saved.
        bill.set("billstatus", "D");
        letters(id, 50L);

        service.rejectToSubmit(bill);

        bill = load("htm_quitapply", id);
        // Rejection moves the bill to G, with audit status A and a blank activity status, and
        // closes the activity and the letters.
        assertEquals("G", bill.getString("billstatus"));
        assertEquals("A", bill.getString("auditstatus"));
        assertEquals(" ", bill.getString("activitystatus"));
        assertEquals("2", load("htm_coophandle", id + 10).getString("coopstatus"));
        // The task termination passes this fixed reason text.
        assertEquals("Quit Apply Rejected", ((Object[]) terminatedTasks().get(0))[1]);
        assertTrue(lettersTerminated(50L));
        // A producer message with this publish number is sent.
        assertEquals("MP20220926002003", HRProducerServiceHelper.getPublished().get(0).get("msgPubNo"));
        // isEmpApply is false for this type 0 bill, unlike the type 2 bill in the card test.
        assertFalse(IQuitApplyService.getInstance().isEmpApply(bill));
    }
}
