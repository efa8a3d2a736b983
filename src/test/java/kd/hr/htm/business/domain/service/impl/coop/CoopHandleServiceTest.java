/*
 * Exercises the co-op handling service on records built by ActivityTestSupport, each tied to the
 * test bill and a task given by instance id, page number, status and handler ids. Submitting a
 * co-op consents its task. The bill's activitystatus turns "1" only when no other co-op of the
 * bill is still pending. Further tests cover the settlement update and the lookups of activity
 * instances by record and by user. Remote traffic is checked through the calls that
 * HRMServiceHelper records.
 */
package kd.hr.htm.business.domain.service.impl.coop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.activity.ActivityTestSupport;
import kd.hr.htm.business.domain.service.coop.ICoopHandleService;

class CoopHandleServiceTest extends ActivityTestSupport {

    /**
     * One service instance from getInstance is shared by every test here.
     */
    private static final ICoopHandleService SERVICE = ICoopHandleService.getInstance();

    @Test
    void submittingTheLastCoopFinishesTheBillsActivities() {
        long first = record("htm_coophandle", "coopstatus", "0", task(1L, "htm_workhandover", "1", 10));
        long second = record("htm_coophandle", "coopstatus", "0", task(2L, "htm_settlement", "0", 11));

        // "(true, )" is the tuple of success and an empty message. The bill stays null because the
        // second co-op is still pending.
        assertEquals("(true, )", SERVICE.dealSubmit(load("htm_coophandle", first)).toString());
        assertArrayEquals(new Object[] {1L, ""}, lastCall("consentTask").args());
        assertNull(load("htm_quitapply", billId).getString("activitystatus"));

        // the form saves the first as finished; the second finishes the bill's co-ops
        change("htm_coophandle", first, "coopstatus", "1");
        assertEquals("(true, )", SERVICE.dealSubmit(load("htm_coophandle", second)).toString());
        assertArrayEquals(new Object[] {2L, ""}, lastCall("consentTask").args());
        assertEquals("1", load("htm_quitapply", billId).getString("activitystatus"));
    }

    @Test
    void aRefusedConsentIsReportedAndATaskInAnotherStatusIsNotConsented() {
        long coop = record("htm_coophandle", "coopstatus", "0", task(1L, "htm_workhandover", "1", 10));
        // The stubbed consent answers "task closed". The service returns that text as its failure
        // and does not touch the bill.
        answer("consentTask", "task closed", null);
        assertEquals("(false, task closed)", SERVICE.dealSubmit(load("htm_coophandle", coop)).toString());
        assertNull(load("htm_quitapply", billId).getString("activitystatus"));

        long other = record("htm_coophandle", "coopstatus", "0", task(2L, "htm_workhandover", "3", 10));
        // The call count taken before the submit must match the one after. This shows a task in
        // status "3" causes no remote call, yet the submit still reports success.
        int calls = HRMServiceHelper.getCalls().size();
        assertEquals("(true, )", SERVICE.dealSubmit(load("htm_coophandle", other)).toString());
        assertEquals(calls, HRMServiceHelper.getCalls().size());
    }

    @Test
    void allFinishedMeansNoneOtherPendingOnceAuditedAndAllOthersFinishedBefore() {
        // The other co-op has status "2", so it does not count as pending. Of the bill statuses
        // passed, "B" and "A" return false and change nothing, and only "C" returns true and
        // writes "1".
        long coop = record("htm_coophandle", "coopstatus", "0", null);
        record("htm_coophandle", "coopstatus", "2", null);
        assertFalse(SERVICE.dealActivityStaus("B", billId, coop));
        assertFalse(SERVICE.dealActivityStaus("A", billId, coop));
        assertNull(load("htm_quitapply", billId).getString("activitystatus"));
        assertTrue(SERVICE.dealActivityStaus("C", billId, coop));
        assertEquals("1", load("htm_quitapply", billId).getString("activitystatus"));
    }

    @Test
    void settlementIsRecordedOnAPendingCoopOnly() {
        long coop = record("htm_coophandle", "coopstatus", "0", null);
        // The update returns (true, null) and stores coopstatus "1", settlestatus "2", coordinator
        // 11 and the description on the pending record.
        assertEquals("(true, null)", SERVICE.updateSettleInfo(coop, 11L, "1", "2", new LocaleString("paid")).toString());
        DynamicObject saved = load("htm_coophandle", coop);
        assertEquals(List.of("1", "2", "11", "paid"), List.of(saved.getString("coopstatus"), saved.getString("settlestatus"),
                saved.getString("coordinator"), saved.getString("description")));

        // The record is no longer "0", so a second update is refused with the
        // no-pending-settlement message. The unknown id -1 is refused the same way.
        assertEquals("(false, 暂无待处理的“离职结算”任务。)", SERVICE.updateSettleInfo(coop, 12L, "0", "3", null).toString());
        assertFalse(SERVICE.updateSettleInfo(-1L, 12L, "0", "3", null).item1);
    }

    @Test
    void tasksOfTheRecordsAndOfTheUser() {
        long first = record("htm_coophandle", "coopstatus", "0", task(1L, "htm_workhandover", "1", 10, 11));
        long second = record("htm_coophandle", "coopstatus", "0", task(2L, "htm_settlement", "1", 11));
        long third = record("htm_coophandle", "coopstatus", "0", task(3L, "htm_settlement", "1", 10));

        // item1 holds the loaded rows and item2 the instance ids. The ids come back ascending, 1
        // then 3, though the records were passed third then first.
        var ins = SERVICE.getActivityIns("id,activityins", List.of(third, first));
        assertEquals(List.of(1L, 3L), ins.item2);
        assertEquals(first, ins.item1[0].getLong("id"));
        // With null every record is searched. Instances 1 and 3, whose tasks list handler 10, come
        // back, and instance 2, handled by 11 alone, does not.
        assertEquals(List.of(1L, 3L), SERVICE.getActivityInsOfUser(null));
        // Limiting to second and third leaves only 3.
        assertEquals(List.of(3L), SERVICE.getActivityInsOfUser(List.of(second, third)));
        assertTrue(SERVICE.getCoopPageNumbers().containsAll(List.of("htm_settlement", "htm_workhandover", "htm_coopcommon")));
    }
}
