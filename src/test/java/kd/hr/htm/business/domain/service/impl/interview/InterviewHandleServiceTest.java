/*
 * Exercises the exit-interview service on records from ActivityTestSupport. Submitting an
 * interview stores its answers and consents its task. The bill's interviewstatus turns "1" on
 * success, and a refused consent is returned after the answers are already saved. Further tests
 * cover the instance lookups and the audited status check.
 */
package kd.hr.htm.business.domain.service.impl.interview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.activity.ActivityTestSupport;
import kd.hr.htm.business.domain.service.interview.IInterviewHandleService;

class InterviewHandleServiceTest extends ActivityTestSupport {

    private static final IInterviewHandleService SERVICE = IInterviewHandleService.getInstance();

    /**
     * Sets the question source "1" and the two answers on the loaded row without saving it; the
     * submit under test stores them.
     */
    private DynamicObject answered(long id, String one, String two) {
        DynamicObject interview = load("htm_interviewhandle", id);
        interview.set("questionsource", "1");
        interview.set("answerone", one);
        interview.set("answertwo", two);
        return interview;
    }

    private DynamicObject[] answers() {
        // Reads every stored answer row.
        return new HRBaseServiceHelper("htm_interviewanswer").query("", new QFilter[] {null});
    }

    @Test
    void submittedInterviewKeepsItsAnswersAndFinishesTheBillsInterview() {
        long interview = record("htm_interviewhandle", "interviewstatus", "0", task(1L, "htm_interviewhandle", "0", 11));

        // Task 1 is batch-assigned to handler 11 plus the current user and then consented. The
        // bill's interviewstatus turns "1" right away.
        assertEquals("(true, )", SERVICE.dealSubmit(answered(interview, "A", "B")).toString());
        assertArrayEquals(new Object[] {List.of(1L), List.of(11L, USER_ID), ""}, lastCall("batchAssignTask").args());
        assertArrayEquals(new Object[] {1L, USER_ID, ""}, lastCall("consentTask").args());
        assertEquals("1", load("htm_quitapply", billId).getString("interviewstatus"));
        DynamicObject[] answers = answers();
        assertEquals(1, answers.length);
        assertEquals(List.of(String.valueOf(interview), "A", "B"), List.of(answers[0].getString("interviewhandle"),
                answers[0].getString("answerone"), answers[0].getString("answertwo")));

        // A second submit overwrites the same answer row instead of adding one, and a null second
        // answer is stored as null.
        SERVICE.dealSubmit(answered(interview, "C", null));
        answers = answers();
        assertEquals(1, answers.length);
        assertEquals("C", answers[0].getString("answerone"));
        assertNull(answers[0].get("answertwo"));
    }

    @Test
    void aRefusedConsentIsReportedAfterTheAnswersAreSaved() {
        long interview = record("htm_interviewhandle", "interviewstatus", "0", task(1L, "htm_interviewhandle", "1", 10));
        answer("consentTask", "task closed", null);
        // Here no batch assignment call is made. The answer row is still saved before the refused
        // consent, and the bill stays null.
        assertEquals("(false, task closed)", SERVICE.dealSubmit(answered(interview, "A", "B")).toString());
        assertNull(lastCall("batchAssignTask"));
        assertEquals(1, answers().length);
        assertNull(load("htm_quitapply", billId).getString("interviewstatus"));
    }

    @Test
    void tasksOfTheRecordsAndOfTheUserAndTheRollUp() {
        long first = record("htm_interviewhandle", "interviewstatus", "0", task(1L, "htm_interviewhandle", "1", 10, 11));
        long second = record("htm_interviewhandle", "interviewstatus", "2", task(2L, "htm_interviewhandle", "1", 11));
        // Task 3 has no interview record, so no lookup returns it.
        task(3L, "htm_workhandover", "1", 10);

        assertEquals(List.of(1L, 2L), SERVICE.getActivityIns("id,activityins", List.of(second, first)).item2);
        // Only instance 1 comes back. Instance 2, whose record has status "2" and handler 11
        // alone, does not.
        assertEquals(List.of(1L), SERVICE.getActivityInsOfUser(null));
        assertEquals(List.of(), SERVICE.getActivityInsOfUser(List.of(second)));
        // As with co-ops, "B" and "A" return false. "C" returns true and writes "1", though the
        // second record has status "2".
        assertFalse(SERVICE.dealActivityStaus("B", billId, first));
        assertFalse(SERVICE.dealActivityStaus("A", billId, first));
        assertTrue(SERVICE.dealActivityStaus("C", billId, first));
        assertEquals("1", load("htm_quitapply", billId).getString("interviewstatus"));
    }
}
