/*
 * Exercises the file-transfer letter service on records from ActivityTestSupport, where FORM is
 * both the record entity and the task page number. Submitting a letter assigns and consents its
 * task. A later audited status check marks the bill's filetranstatus "1" once no other letter is
 * pending. Further tests cover a refused consent and the instance lookups by record and by user.
 */
package kd.hr.htm.business.domain.service.impl.filetransletter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.htm.business.activity.ActivityTestSupport;
import kd.hr.htm.business.domain.service.filetransletter.IFileTransLetterHandleService;

class FileTransLetterHandleServiceTest extends ActivityTestSupport {

    private static final IFileTransLetterHandleService SERVICE = IFileTransLetterHandleService.getInstance();

    private static final String FORM = "htm_filetransletterhandle";

    @Test
    void submittedLetterFinishesTheBillsLetterTask() {
        long letter = record(FORM, "filetranstatus", "0", task(1L, FORM, "1", 11));
        long other = record(FORM, "filetranstatus", "0", task(2L, FORM, "1", 11));

        // Before consenting, the service batch-assigns task 1 to handler 11 plus the current user,
        // then consents as that user. The bill stays null because the other letter is still open.
        assertEquals("(true, )", SERVICE.dealSubmit(load(FORM, letter)).toString());
        assertArrayEquals(new Object[] {List.of(1L), List.of(11L, USER_ID), ""}, lastCall("batchAssignTask").args());
        assertArrayEquals(new Object[] {1L, USER_ID, ""}, lastCall("consentTask").args());
        assertNull(load("htm_quitapply", billId).getString("filetranstatus"));
        // the form saves the letter as finished; once audited the other one's submit finishes the bill's letters
        change(FORM, letter, "filetranstatus", "1");
        // The first letter is now "1", so checking the other letter under bill status "C" returns
        // true and finishes the bill's letters.
        assertTrue(SERVICE.dealActivityStaus("C", billId, other));
        assertEquals("1", load("htm_quitapply", billId).getString("filetranstatus"));
    }

    @Test
    void aRefusedConsentStopsTheSubmit() {
        long letter = record(FORM, "filetranstatus", "0", task(1L, FORM, "0", 11));
        // The stubbed consent refuses with "not a handler", and the submit returns that text as
        // its failure.
        answer("consentTask", "not a handler", null);
        assertEquals("(false, not a handler)", SERVICE.dealSubmit(load(FORM, letter)).toString());
        // A status check under bill status "D" returns false and leaves the bill's filetranstatus
        // null.
        assertFalse(SERVICE.dealActivityStaus("D", billId, record(FORM, "filetranstatus", "2", null)));
        assertNull(load("htm_quitapply", billId).getString("filetranstatus"));
    }

    @Test
    void tasksOfTheRecordsAndOfTheUser() {
        long first = record(FORM, "filetranstatus", "0", task(1L, FORM, "1", 10, 11));
        long second = record(FORM, "filetranstatus", "0", task(2L, FORM, "1", 10));
        // This interview record shares handler 10 but belongs to another entity, so none of the
        // lookups below return its instance 3.
        record("htm_interviewhandle", "interviewstatus", "0", task(3L, "htm_interviewhandle", "1", 10));

        assertEquals(List.of(1L, 2L), SERVICE.getActivityIns("activityins", List.of(second, first)).item2);
        // An empty id list searches every letter record, giving 1 and 2 in ascending order.
        assertEquals(List.of(1L, 2L), SERVICE.getActivityInsOfUser(List.of()));
        assertEquals(List.of(2L), SERVICE.getActivityInsOfUser(List.of(second)));
    }
}
