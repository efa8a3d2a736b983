/*
 * Checks HtmPermissionUtil's permission and app lookups, and WorkflowUtil.approvalAgree, against
 * stubbed permission and workflow helpers. The first test writes bizapp rows for hssc and htm,
 * whose ids are the lengths of the app names (4 and 3) and whose names are in upper case. It then
 * denies QXX0010 to the test user and expects both checks to refuse it, while QXX0278, which was
 * never set, passes checkHtmPermission. The second test expects approvalAgree to do nothing for a
 * bill with no process. Once a process exists, the call should complete task 77 in the test user's
 * name with Consent and the comment ok, and end the process.
 */
package kd.hr.htm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class HtmPermissionUtilTest extends HostTestSupport {

    @Test
    void permissionIsTheUsersInTheApp() {
        for (String app : List.of("hssc", "htm")) {
            DynamicObject row = QuitExample.row("bos_devportal_bizapp", app.length(), app.toUpperCase());
            row.set("number", app);
            new HRBaseServiceHelper("bos_devportal_bizapp").updateOne(row);
        }
        PermissionServiceHelper.setPermission(USER_ID, "htm_quitapply", "QXX0010", false);

        assertFalse(HtmPermissionUtil.checkPermission("htm_quitapply", "QXX0010"));
        assertFalse(HtmPermissionUtil.checkHtmPermission("htm_quitapply", "QXX0010"));
        assertTrue(HtmPermissionUtil.checkHtmPermission("htm_quitapply", "QXX0278"));
        // With an empty field list the row comes back with its name.
        assertEquals("HTM", HtmPermissionUtil.getBizAppInfo("htm", "").getString("name"));
        // Asking only for id leaves name unread, so it is null, while the id, 4 from the length of
        // hssc, is still filled.
        assertNull(HtmPermissionUtil.getBizAppInfo("hssc", "id").getString("name"));
        assertEquals(4L, HtmPermissionUtil.getBizAppInfo("hssc", "id").getLong("id"));
    }

    @Test
    void approvalAgreeCompletesTheFirstApproversTask() {
        // No process has been started for bill 1 yet, so this first call must complete nothing.
        WorkflowUtil.approvalAgree(1L, WorkflowUtil.CONSENT, "ok");
        assertTrue(WorkflowServiceHelper.getCompletedTasks().isEmpty());
        WorkflowServiceHelper.startProcess("1", new WorkflowServiceHelper.Process(9L, 77L, List.of(20L, 21L)));

        WorkflowUtil.approvalAgree(1L, WorkflowUtil.CONSENT, "ok");

        assertEquals(List.of(new WorkflowServiceHelper.CompletedTask(77L, USER_ID, "Consent", "ok")), WorkflowServiceHelper.getCompletedTasks());
        assertFalse(WorkflowServiceHelper.inProcess("1"));
    }
}
