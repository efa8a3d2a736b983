/*
 * Checks QuitApplyVidUpgradeTask, which moves a bill's cmphis, dephis, poshis and jobhis
 * references to other version rows using answers registered for the haos, hbpm and hbjm services.
 * resignedBill writes version rows 521, 611, 911 and 811, each with a boid one less than its id,
 * and a bill with quitstatus 1 that points at them. versionAnswers makes each service answer boid
 * + 2, so the expected ids are 522, 612, 912 and 812. One test also expects a bill left at
 * putQuitApply's quitstatus to stay unset and the schedule to be switched off by one SQL update.
 * The other test makes the position lookup return null and expects nothing to change.
 */
package kd.hr.htm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class QuitApplyVidUpgradeTaskTest extends HostTestSupport {

    /** The other applications answer version boid + 2 of an org, position or job as of the bill's contract end date. */
    private static void versionAnswers(DynamicObject bill) {
        // Takes the first id of the list in a[0] and adds 2. For row 521 the boid is 520, which
        // yields 522, the id the first test expects.
        Function<Object[], Long> vid = a -> ((List<Long>) a[0]).get(0) + 2;
        // The org answer is keyed by the input id as a string (vid − 2), and it is non-empty only
        // when a[1] equals the bill's contractenddate. The test therefore also checks that the
        // task queries as of that date.
        HRMServiceHelper.register("haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", a ->
                bill.getDate("contractenddate").equals(a[1]) ? Map.of(String.valueOf(vid.apply(a) - 2), Map.of("vid", vid.apply(a))) : Map.of());
        // The position answer gives code as the string 200, while the job answer below gives the
        // number 200 and a string id. Both shapes must lead to an upgrade.
        HRMServiceHelper.register("hbpm", "IPositionService", "queryPositionHis", a -> Map.of("code", "200",
                "data", Map.of("hisdata", List.of(Map.of("id", vid.apply(a))))));
        HRMServiceHelper.register("hbjm", "IHBJMHisVerService", "selectJobHisinfo", a -> Map.of("code", 200,
                "data", List.of(Map.of("id", String.valueOf(vid.apply(a))))));
    }

    /**
     * Stores a row with this id whose boid is id − 1, the value the answers above add 2 to.
     */
    private static void version(String entity, long id) {
        DynamicObject row = QuitExample.row(entity, id, null);
        row.set("boid", id - 1);
        new HRBaseServiceHelper(entity).updateOne(row);
    }

    private static DynamicObject resignedBill() {
        version("haos_adminorghr", 521L);
        version("haos_adminorghr", 611L);
        version("hbpm_positionhr", 911L);
        version("hbjm_jobhr", 811L);
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("quitstatus", "1");
        bill.set("cmphis", 521L);
        bill.set("dephis", 611L);
        bill.set("poshis", 911L);
        bill.set("jobhis", 811L);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        return bill;
    }

    private static String versions(long id) {
        DynamicObject bill = load("htm_quitapply", id);
        // An unset reference reads as 0 through getLong, which is how the pending bill shows "0 0
        // 0 0".
        return bill.getLong("cmphis.id") + " " + bill.getLong("dephis.id") + " " + bill.getLong("poshis.id") + " " + bill.getLong("jobhis.id");
    }

    @Test
    void resignedBillsGetTheVersionsValidAtTheirContractEndAndTheScheduleIsSwitchedOff() {
        DynamicObject bill = resignedBill();
        long pending = QuitExample.putQuitApply().getLong("id");
        versionAnswers(bill);

        new QuitApplyVidUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("522 612 912 812", versions(bill.getLong("id")));
        // This bill's quitstatus was never set to 1, so the task skips it.
        assertEquals("0 0 0 0", versions(pending));
        // Only the first executed statement is checked, so the schedule update must be the first
        // SQL the task runs through HRDBUtil.
        HRDBUtil.Statement statement = HRDBUtil.getExecuted().get(0);
        assertEquals("update T_SCH_SCHEDULE set fstatus = 0 where FNUMBER = ? [htm_quitapply_vid_upgrade_task_SKDP_S]",
                statement.sql() + List.of(statement.params()));
    }

    @Test
    void failedLookupLeavesBillsAndScheduleAsTheyAre() {
        DynamicObject bill = resignedBill();
        versionAnswers(bill);
        // Overrides only the position lookup, so the org and job answers still succeed. Even so,
        // none of the four references may change, and no SQL may run.
        HRMServiceHelper.register("hbpm", "IPositionService", "queryPositionHis", a -> null);

        new QuitApplyVidUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("521 611 911 811", versions(bill.getLong("id")));
        assertEquals(0, HRDBUtil.getExecuted().size());
    }
}
