/*
 * Checks the ActivityConsumer message handler. One test walks a quit apply through all five
 * activity pages; each message must create a handling record bound to its workflow task and send
 * notices. Another checks that a message with an eventType is neither acknowledged nor acted on.
 */
package kd.hr.htm.business.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.RecordingMessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;

class ActivityConsumerTest extends ActivityTestSupport {

    /**
     * Records every acknowledgement the consumer makes, so the tests can assert which messages
     * were acked.
     */
    private final RecordingMessageAcker acker = new RecordingMessageAcker();

    @Test
    void eachActivityOfThePlanBecomesPendingWhenTheWorkflowReachesIt() {
        plan(PAGES);
        DynamicObject[] bills = QuitApplyHelper.getInstance().query("", List.of(billId));
        // Both the standard and the extension generators set up the bill's activities before any
        // message is consumed.
        IQuitActivityGenerateService.getInstance().initAllActivities(bills);
        IQuitActivityGenerateExtService.getInstance().initAllActivities(bills);
        // Saves a person-to-user link, person 101 to user 12, before the messages arrive.
        DynamicObject rel = new HRBaseServiceHelper("hrpi_personuserrel").generateEmptyDynamicObject();
        rel.set("person", 101L);
        rel.set("user", 12L);
        new HRBaseServiceHelper("hrpi_personuserrel").saveOne(rel);
        for (int i = 0; i < PAGES.length; i++) {
            task(i + 1, PAGES[i], "1", 11, 12);
            // For i = 0 the message carries activityId 900, instanceId 1, the bill id, bindBizKey
            // PAGES[0] and sla 24, under id m0. Instance ids start at 1 to match task(i + 1, ...).
            new ActivityConsumer().onMessage("{\"activityId\":" + (900 + i) + ",\"instanceId\":" + (i + 1) + ",\"bizBillId\":" + billId
                    + ",\"bindBizKey\":\"" + PAGES[i] + "\",\"sla\":24}", "m" + i, false, acker);
        }

        // Every message is acknowledged exactly once, in the order it was sent.
        assertEquals(List.of("ack m0", "ack m1", "ack m2", "ack m3", "ack m4"), acker.getCalls());
        String[] forms = {"htm_coophandle", "htm_interviewhandle", "htm_certifymange", "htm_filetransletterhandle", "htm_admintroletter"};
        // Null marks forms whose status field is not checked; the rest must start at "0".
        String[] status = {"coopstatus", "interviewstatus", null, "filetranstatus", null};
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < forms.length; i++) {
            DynamicObject record = new HRBaseServiceHelper(forms[i]).queryOne("", new QFilter("quitapply", "=", billId));
            ids.add(record.getString("id"));
            // Record i must point at instance i + 1, the instance of its own message.
            assertEquals(i + 1, record.getLong("activityins.id"), forms[i]);
            // With sla 24, deadline minus triggertime must be 24 × 3,600,000 = 86,400,000 ms.
            assertEquals(24 * 3600_000L, record.getDate("deadline").getTime() - record.getDate("triggertime").getTime(), forms[i]);
            if (status[i] != null) {
                assertEquals("0", record.getString(status[i]), forms[i]);
            }
            // The workflow task of each instance must be bound to the id of the record created for
            // it.
            assertTrue(HRMServiceHelper.getCalls().stream().anyMatch(c -> c.method().equals("updateTaskBindBillInfo")
                    && c.args()[0].equals(record.getLong("activityins.id")) && c.args()[1].equals(record.getString("id"))), forms[i]);
        }
        DynamicObject bill = load("htm_quitapply", billId);
        // All five status fields on the quit apply must read "0" after the activities start.
        for (String field : new String[] {"activitystatus", "interviewstatus", "certissuestatus", "filetranstatus", "admintrostatus"}) {
            assertEquals("0", bill.getString(field), field);
        }
        // Each notice is recorded as name, recipient list, then record id. The file-transfer
        // letter goes out twice, first to 12 and then to 11; the other pages go to 11 and 12
        // together.
        assertEquals(List.of("htm_coop_trigger[11, 12]" + ids.get(0), "htm_interview_trigger[11, 12]" + ids.get(1),
                "htm_certify_trigger[11, 12]" + ids.get(2), "htm_filetransletter_trigger[12]" + ids.get(3),
                "htm_filetransletter_trigger[11]" + ids.get(3), "htm_admintroletter_trigger[11, 12]" + ids.get(4)), sent());
    }

    @Test
    void aMessageWithAnEventTypeIsLeftAlone() {
        // A message with an eventType for the bill must be ignored: no ack and no HRM calls.
        new ActivityConsumer().onMessage("{\"eventType\":\"change\",\"bizBillId\":" + billId + "}", "m", false, acker);
        assertEquals(List.of(), acker.getCalls());
        assertEquals(List.of(), HRMServiceHelper.getCalls());
    }
}
