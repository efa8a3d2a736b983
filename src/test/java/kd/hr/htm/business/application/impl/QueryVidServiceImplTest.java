/*
 * Checks that IQueryVidService asks haos, hbpm and hbjm for the version id of an org, a standard
 * position, a position or a job at a date. It also checks that a repeated org query a minute later
 * is answered without a second remote call.
 */
package kd.hr.htm.business.application.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.application.IQueryVidService;

class QueryVidServiceImplTest extends HostTestSupport {

    @Test
    void versionIdsAreAskedOfTheirApplicationOnceADay() {
        Date day = new Date(1_700_000_000_000L);
        // Each service answers in its own shape: an org map keyed by the id as a string, a code
        // "200" with a data list, an error code 500, and a job id given as an int that must come
        // back as 812L.
        HRMServiceHelper.register("haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", a -> Map.of("520", Map.of("vid", 522L)));
        HRMServiceHelper.register("hbpm", "IStandardPositionQueryService", "queryStandardPosition",
                a -> Map.of("code", "200", "data", List.of(Map.of("id", 712L))));
        HRMServiceHelper.register("hbpm", "IPositionService", "queryPositionHis", a -> Map.of("code", 500));
        HRMServiceHelper.register("hbjm", "IHBJMHisVerService", "selectJobHisinfo", a -> Map.of("code", "200", "data", List.of(Map.of("id", 812))));
        IQueryVidService service = IQueryVidService.getInstance();

        assertEquals(522L, service.queryOrgVid(520L, day));
        // The same org a minute later gets the same vid, and the call list below shows it made no
        // second call.
        assertEquals(522L, service.queryOrgVid(520L, new Date(day.getTime() + 60_000L)));
        assertEquals(712L, service.queryStdPositionVid(710L, day));
        // An error code from the position service gives null.
        assertEquals(null, service.queryPositionVid(910L, day));
        assertEquals(812L, service.queryJobVid(810L, day));
        // A null id or a null date gives 0 and makes no remote call.
        assertEquals(0L, service.queryJobVid(null, day));
        assertEquals(0L, service.queryOrgVid(520L, null));

        // Exactly one call per method, each with the queried id as its first argument.
        assertEquals(List.of("adminOrgInfoQuery[520]", "queryStandardPosition[710]", "queryPositionHis[910]", "selectJobHisinfo[810]"),
                HRMServiceHelper.getCalls().stream().map(c -> c.method() + c.args()[0]).toList());
        // Every remote call gets the original date as its second argument.
        HRMServiceHelper.getCalls().forEach(c -> assertEquals(day, c.args()[1]));
    }
}
