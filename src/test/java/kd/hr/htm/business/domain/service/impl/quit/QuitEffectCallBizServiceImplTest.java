/*
 * Checks that handling a successful person change marks the quit bill as synced (synresult "1")
 * and then calls downstream applications in a fixed order. Five of those calls share one parameter
 * map built from the bill. A final abandon-sign call gets its own map, and the registered
 * extension is invoked once for the bill's person.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.servicehelper.PerChgSuccessHelper;
import kd.hr.htm.example.QuitExample;
import kd.sdk.hr.htm.business.quit.IQuitEffectBizService;

class QuitEffectCallBizServiceImplTest extends HostTestSupport {

    private static List<List<Object>> calls() {
        // Reduces each recorded call to "app.method" plus its first argument, so the whole
        // sequence compares as plain lists.
        return HRMServiceHelper.getCalls().stream().map(c -> List.of(c.app() + "." + c.method(), c.args()[0])).toList();
    }

    @Test
    void personChangeSuccessMarksBillSyncedAndCallsDownstreamApplicationsWithItsData() {
        List<Object> extension = new ArrayList<>();
        // The extension records "billId:personId", which proves it ran exactly once and received
        // the bill's person.
        HRPlugInProxyFactory.register(IQuitEffectBizService.class, "kd.sdk.hr.htm.business.quit.IQuitEffectBizService",
                (id, params) -> extension.add(id + ":" + params.get("person_id")));
        DynamicObject bill = QuitExample.putQuitApply();

        PerChgSuccessHelper.handleSuccess(bill);

        assertEquals("1", load("htm_quitapply", bill.getLong("id")).getString("synresult"));
        Map<String, Object> params = (Map<String, Object>) HRMServiceHelper.getCalls().stream()
                .filter(c -> c.method().equals("quitInvalidContract")).findFirst().get().args()[0];
        assertEquals("101 201 301 401", params.get("person_id") + " " + params.get("employee_id") + " " + params.get("depemp_id")
                + " " + params.get("cmpemp_id"));
        // effecttime is the day after contractenddate; the contract is assumed to run through its
        // end date.
        assertEquals(HRDateTimeUtils.addDay(bill.getDate("contractenddate"), 1L), params.get("effecttime"));
        // The same params object goes to five calls. abandonSignProcess gets person 101, protocol
        // types "1" and "2" and cause 1020 instead.
        assertEquals(List.of(List.of("hlcm.quitInvalidContract", params), List.of("ham.quitEffectHam", params),
                List.of("hdm.quitNotice", params), List.of("hdm.dealPersonQuit", params), List.of("hdm.executePersonQuitEffect", params),
                List.of("hlcm.abandonSignProcess", Map.of("personIds", List.of(101L), "protocolTypes", List.of("1", "2"), "terminateCauseId", 1020L))),
                calls());
        assertEquals(List.of(bill.getLong("id") + ":101"), extension);
    }
}
