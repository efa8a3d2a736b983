/*
 * Tests of the base and extension quit activity services. They run against the stored bill, plan
 * pages and helpers (plan, task, record, load, lastCall) inherited from ActivityTestSupport. Each
 * scenario calls the base service and then the extension service on the same bill. It then reads
 * back the records linked to the bill through quitapply, the bill's own status fields, and the
 * remote calls that HRMServiceHelper recorded. Generation, termination, withdrawal, rejection and
 * revocation are checked in that order of use.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.activity.ActivityTestSupport;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;

class QuitActivityGenerateServiceTest extends ActivityTestSupport {

    /**
     * Queries the bill again on every call, so each service call sees the fields that an earlier
     * call saved.
     */
    private DynamicObject[] bills() {
        return QuitApplyHelper.getInstance().query("", List.of(billId));
    }

    /**
     * All rows of the given form whose quitapply points at the test bill; an empty array means
     * nothing was generated for it.
     */
    private DynamicObject[] records(String form) {
        return new HRBaseServiceHelper(form).query("", new QFilter[] {new QFilter("quitapply", "=", billId)});
    }

    @Test
    void planGivesOneRecordOfEachKindAndIsSetOnTheBill() {
        // The loop below expects the record of page i to reference activity 900 + i (the third
        // page gives 902) and person 101.
        plan(PAGES);
        IQuitActivityGenerateService.getInstance().initAllActivities(bills());
        IQuitActivityGenerateExtService.getInstance().initAllActivities(bills());

        for (int i = 0; i < PAGES.length; i++) {
            // The first page's record is stored in htm_coophandle rather than in a form named
            // after the page, so index 0 is swapped.
            String form = i == 0 ? "htm_coophandle" : PAGES[i];
            DynamicObject[] records = records(form);
            assertEquals(1, records.length, form);
            assertEquals(900L + i, records[0].getLong("activity.id"), form);
            assertEquals(101L, records[0].getLong("person.id"), form);
        }
        assertTrue(records("htm_certifymange")[0].getBoolean("iseffective"));
        assertTrue(records("htm_admintroletter")[0].getBoolean("iseffective"));
        // Only one scheme row exists here, so the first one found is the plan the bill must now
        // reference.
        long planId = new HRBaseServiceHelper("hrcs_activityscheme").queryOne("id", (QFilter) null).getLong("id");
        assertEquals(planId, load("htm_quitapply", billId).getLong("activityplan"));
    }

    @Test
    void noPlanLeavesTheBillWithoutRecords() {
        // Without a plan() call, generation creates no records and leaves activityplan at 0.
        IQuitActivityGenerateService.getInstance().initAllActivities(bills());
        assertEquals(0, records("htm_coophandle").length);
        assertEquals(0L, load("htm_quitapply", billId).getLong("activityplan"));
    }

    @Test
    void terminateWithdrawRejectAndRevoke() {
        // Five open records, each bound to its own task with ids 1 to 5; these ids reappear in the
        // terminate batches below.
        long coop = record("htm_coophandle", "coopstatus", "0", task(1L, "htm_workhandover", "1", 11));
        long interview = record("htm_interviewhandle", "interviewstatus", "1", task(2L, "htm_interviewhandle", "1", 11));
        long letter = record("htm_filetransletterhandle", "filetranstatus", "0", task(3L, "htm_filetransletterhandle", "1", 11));
        long certify = record("htm_certifymange", "iseffective", "1", task(4L, "htm_certifymange", "1", 11));
        long admin = record("htm_admintroletter", "iseffective", "1", task(5L, "htm_admintroletter", "1", 11));

        // After both terminations every record status and bill status field reads "2", and the two
        // effective flags are cleared.
        IQuitActivityGenerateService.getInstance().terminateActivity(bills()[0]);
        IQuitActivityGenerateExtService.getInstance().terminateActivity(bills()[0]);
        assertEquals("2", load("htm_coophandle", coop).getString("coopstatus"));
        assertEquals("2", load("htm_interviewhandle", interview).getString("interviewstatus"));
        assertEquals("2", load("htm_filetransletterhandle", letter).getString("filetranstatus"));
        assertFalse(load("htm_certifymange", certify).getBoolean("iseffective"));
        assertFalse(load("htm_admintroletter", admin).getBoolean("iseffective"));
        DynamicObject bill = load("htm_quitapply", billId);
        for (String field : new String[] {"activitystatus", "certissuestatus", "interviewstatus", "filetranstatus", "admintrostatus"}) {
            assertEquals("2", bill.getString(field), field);
        }
        List<HRMServiceHelper.Call> terminated = HRMServiceHelper.getCalls().stream()
                .filter(c -> c.method().equals("batchTerminateTask")).toList();
        // Termination goes out as two batchTerminateTask calls: the first carries tasks 1, 2 and
        // 4, the second tasks 3 and 5.
        assertEquals(List.of(1L, 2L, 4L), terminated.get(0).args()[0]);
        assertEquals(List.of(3L, 5L), terminated.get(1).args()[0]);

        // terminated records are left alone; a withdrawal blanks the bill's status fields
        int before = HRMServiceHelper.getCalls().size();
        // Calls recorded up to here are skipped using before. These four withdraw and reject calls
        // run on records that are already terminated.
        IQuitActivityGenerateService.getInstance().unSubmitActivity(bills()[0]);
        IQuitActivityGenerateExtService.getInstance().rejectActivity(bills()[0]);
        IQuitActivityGenerateService.getInstance().rejectActivity(bills()[0]);
        IQuitActivityGenerateExtService.getInstance().unSubmitActivity(bills()[0]);
        bill = load("htm_quitapply", billId);
        assertEquals(" ", bill.getString("activitystatus"));
        assertEquals(" ", bill.getString("admintrostatus"));
        // The four calls yield three batchTerminateTask calls, and their second argument is the
        // reason text; the last one carries an empty id list.
        assertEquals(List.of("Quit Apply Rejected", "Quit Apply Rejected", "Quit Apply unSubmit"), HRMServiceHelper.getCalls()
                .stream().skip(before).filter(c -> c.method().equals("batchTerminateTask")).map(c -> c.args()[1]).toList());
        assertEquals(List.of(), lastCall("batchTerminateTask").args()[0]);

        // Revocation sends the bill ids as strings, followed by the current user's id.
        IQuitActivityGenerateService.getInstance().batchRevocation(bills());
        assertEquals(List.of(String.valueOf(billId)), lastCall("batchRevocation").args()[0]);
        assertEquals(USER_ID, lastCall("batchRevocation").args()[1]);
    }
}
