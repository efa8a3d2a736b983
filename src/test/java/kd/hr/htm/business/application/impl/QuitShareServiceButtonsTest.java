/*
 * Tests IQuitShareService.getButtonViewByActivityId, which takes a stored activity record id and a
 * form number and answers the form to show with its buttons. form() stores form metadata with a
 * parent link, and buttons() flattens the answer to one string, or to the message when it fails.
 */
package kd.hr.htm.business.application.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.htm.business.activity.ActivityTestSupport;
import kd.hr.htm.business.application.IQuitShareService;
import kd.hr.htm.common.bean.dto.ButtonDto;
import kd.hr.htm.example.QuitExample;

class QuitShareServiceButtonsTest extends ActivityTestSupport {

    private static void form(long id, String number, Long parent) {
        // Gives the stored form row its number and parent, so forms can be linked as child and
        // parent.
        change("bos_formmeta", QuitExample.row("bos_formmeta", id, number).getLong("id"), "number", number);
        change("bos_formmeta", id, "parentid", parent);
    }

    private static String buttons(long activityId, String activityNumber) {
        Map<String, Object> answer = IQuitShareService.getInstance().getButtonViewByActivityId(Map.of("activityId", activityId,
                "activityNumber", activityNumber));
        // A failed answer is reduced to its message so each error case compares as a plain string.
        if (!Boolean.TRUE.equals(answer.get("success"))) {
            return String.valueOf(answer.get("message"));
        }
        Map<String, Object> data = (Map<String, Object>) answer.get("data");
        // For example "7 htm_workhandover [bar_submit/donothing_submit, bar_close/close]": record
        // id, form shown, and each button's key and operation.
        return data.get("activityId") + " " + data.get("showform") + " " + ((List<ButtonDto>) data.get("buttons")).stream()
                .map(b -> b.getKey() + "/" + b.getOperationKey()).toList();
    }

    @Test
    void aPendingActivityCanBeSubmittedAndClosedAFinishedOneOnlyClosed() {
        // Each handled form is given a parent form, such as htm_workhandover under htm_coopbase.
        form(61L, "htm_coopbase", null);
        form(62L, "htm_workhandover", 61L);
        form(63L, "htm_interviewbase", null);
        form(64L, "htm_interviewhandle", 63L);
        form(65L, "bos_billtpl", null);
        form(66L, "htm_certifymange", 65L);
        // Two hand-over records, one with status "0" and one with status "1", and one interview
        // record with status "0", each bound to its own task.
        long pending = record("htm_coophandle", "coopstatus", "0", task(1L, "htm_workhandover", "1", 10));
        long finished = record("htm_coophandle", "coopstatus", "1", task(2L, "htm_workhandover", "1", 10));
        long interview = record("htm_interviewhandle", "interviewstatus", "0", task(3L, "htm_interviewhandle", "1", 10));

        // A record with status "0" gets submit and close.
        assertEquals(pending + " htm_workhandover [bar_submit/donothing_submit, bar_close/close]", buttons(pending, "htm_workhandover"));
        // A record with status "1" gets close only.
        assertEquals(finished + " htm_workhandover [bar_close/close]", buttons(finished, "htm_workhandover"));
        assertEquals(interview + " htm_interviewhandle [bar_submit/donothing_submit, bar_close/close]", buttons(interview, "htm_interviewhandle"));
        // An id with no stored record is refused.
        assertEquals("not find anyone record by activityId", buttons(-1L, "htm_workhandover"));
        // A number other than the record's form is refused.
        assertEquals("activityNumber is error", buttons(pending, "htm_certifymange"));
        // An empty number is refused before any lookup.
        assertEquals("activityId || activityNumber is null", buttons(pending, ""));
    }
}
