/*
 * Checks QuitCertificationStatusUpdateTask, which fills a quit bill's certificationstatus from its
 * certissuestatus and, where a certificate exists, from that certificate's log rows. Six bills
 * cover certissuestatus 1, 0, null and 2, the last with and without a logged certificate, plus one
 * bill whose certificationstatus is already 0. After one run the expected statuses are 1, 0, 0, 1,
 * 0 and 0. The run must also disable one job and one schedule, named by fixed numbers, through
 * ScheduleManager.
 */
package kd.hr.htm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class QuitCertificationStatusUpdateTaskTest extends HostTestSupport {

    private static long bill(String certissuestatus, String certificationstatus) {
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("certissuestatus", certissuestatus);
        bill.set("certificationstatus", certificationstatus);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        return bill.getLong("id");
    }

    private static DynamicObject certify(long billId) {
        DynamicObject certify = new HRBaseServiceHelper("htm_certifymange").generateEmptyDynamicObject();
        certify.set("quitapply", billId);
        new HRBaseServiceHelper("htm_certifymange").saveOne(certify);
        return certify;
    }

    @Test
    void emptyCertificationStatusIsFilledFromTheCertificateAndTheJobSwitchedOff() {
        long finished = bill("1", "");
        long pending = bill("0", null);
        long none = bill(null, "");
        long terminatedPrinted = bill("2", "");
        long terminated = bill("2", "");
        // This bill already holds 0 under certissuestatus 1, so reading 0 back shows that a set
        // value is left as it is.
        long set = bill("1", "0");
        DynamicObject log = new HRBaseServiceHelper("htm_certifylog").generateEmptyDynamicObject();
        // Only terminatedPrinted's certificate has a htm_certifylog row. That log turns its status
        // 2 into 1, while terminated, with a certificate but no log, gets 0.
        log.set("certifyhandle", certify(terminatedPrinted));
        new HRBaseServiceHelper("htm_certifylog").saveOne(log);
        certify(terminated);

        new QuitCertificationStatusUpdateTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(List.of("1", "0", "0", "1", "0", "0"), List.of(finished, pending, none, terminatedPrinted, terminated, set).stream()
                .map(id -> load("htm_quitapply", id).getString("certificationstatus")).toList());
        assertEquals(List.of("3QRV80JHRE69"), ScheduleManager.getDisabledJobs());
        assertEquals(List.of("3QRVGU5AA70L"), ScheduleManager.getDisabledSchedules());
    }
}
