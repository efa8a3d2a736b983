/*
 * Checks the sub-org lookups against a stubbed haos service. A null date is taken as today, a date
 * before 2020 gives no orgs, and a missing remote service gives an empty result instead of
 * failing.
 */
package kd.hr.htm.business.domain.service.impl.haos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.haos.IHaosDataDomainService;

class HaosDataDomainServiceTest extends HostTestSupport {

    @Test
    void subOrgsAreThoseOfTheDayAskedOrToday() {
        // haos: org n has itself and n * 10 below it, from 2020 on
        HRMServiceHelper.register("haos", "IHAOSBatchAdminOrgInfoQueryService", "batchGetAllSubOrg", a ->
                ((Date) a[1]).before(new Date(120, 0, 1)) ? List.of() : ((List<Long>) a[0]).stream()
                        .flatMap(id -> Stream.of(id, id * 10)).map(id -> Map.of("orgId", id)).toList());
        IHaosDataDomainService service = IHaosDataDomainService.getInstance();

        // With a null date each input org yields itself and its tenfold id, flattened in input
        // order: 6, 60, 7, 70.
        assertEquals(List.of(6L, 60L, 7L, 70L), service.batchGetAllSubOrgIds(List.of(6L, 7L), null));
        assertEquals(List.of(Map.of("orgId", 6L), Map.of("orgId", 60L)), service.batchGetAllSubOrg(List.of(6L), new Date()));
        // Date(100, 0, 1) is 2000-01-01, before the stub's 2020 start, so no org comes back.
        assertTrue(service.batchGetAllSubOrgIds(List.of(6L), new Date(100, 0, 1)).isEmpty());
        // With the stub cleared, the lookup returns an empty list.
        HRMServiceHelper.clear();
        assertTrue(service.batchGetAllSubOrg(List.of(6L), null).isEmpty());
    }
}
