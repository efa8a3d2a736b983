/*
 * Checks two read paths of the quit application services: building the person card for a bill, and
 * looking up data held by other applications. Each test first stores rows through
 * HRBaseServiceHelper. It then registers a lambda with HRMServiceHelper under an application,
 * service and method name, so the service under test gets canned answers in place of a remote
 * call. The card is expected to merge fields read from the bill and its referenced rows with the
 * single card returned for the bill's file.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.service.apply.IPersonInfoService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.example.QuitExample;

class PersonCardTest extends QuitApplyTestBase {

    /**
     * Builds the name and avatar-path pair that the fake card service returns for each person. The
     * same helper builds the expected values, so the card must pass these maps through unchanged.
     */
    private static Map<String, Object> person(String name) {
        return Map.of("name", name, "headsculpture", "img/" + name);
    }

    @Test
    void cardShowsThePersonTheirFileAndTheirLeaders() {
        // Person 101's bill, built with status B and type 2; the card and the isEmpApply check
        // below both read this bill.
        long id = bill(101L, "B", "2");
        DynamicObject bill = load("htm_quitapply", id);
        DynamicObject person = bill.getDynamicObject("person");
        // The avatar path lives on the person record, so the card reads it through the bill's
        // person reference. The expected avatar is this path prefixed with the server URL.
        person.set("headsculpture", "img/li");
        new HRBaseServiceHelper("hrpi_person").updateOne(person);
        // Company, department, gender and labour relation type are stored as referenced rows. The
        // card takes their names, and for gender also the id as a string, so 2 becomes "2".
        bill.set("cmphis", QuitExample.row("haos_adminorghr", 611L, "Kingdom Co"));
        bill.set("dephis", QuitExample.row("haos_adminorghr", 612L, "Sales"));
        bill.set("gender", QuitExample.row("hbss_sex", 2L, "Female"));
        bill.set("laborreltype", QuitExample.row("hbss_laborreltype", 31L, "Contract"));
        bill.set("ermanfile", ermanFile(101L));
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        // hspm: the card of each file: its position, its superior and the leaders of its org
        HRMServiceHelper.register("hspm", "IHSPMService", "getCardFields", a -> {
            List<Map<String, Object>> cards = new ArrayList<>();
            // Returns one card per requested file id, in request order; the bill's file 901 yields
            // Pos901 and Job901.
            for (Long fileId : (List<Long>) a[0]) {
                // Three org leaders are offered, but the expected card keeps only the first two,
                // as orgleader and orgleader2. The superior is the single entry of superiorinfo.
                cards.add(Map.of("position", "Pos" + fileId, "job", "Job" + fileId, "superiorinfo", List.of(person("Wang")),
                        "chargeinfo", List.of(person("Zhao"), person("Qian"), person("Sun"))));
            }
            return cards;
        });

        Map<String, Object> card = IQuitApplyService.getInstance().buildPersonCardParams(load("htm_quitapply", id));

        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "P101");
        expected.put("employeeno", "N101");
        expected.put("avatar", "http://localhost:8080/ierp/img/li");
        expected.put("company", "Kingdom Co");
        expected.put("department", "Sales");
        expected.put("gender", "Female");
        expected.put("genderid", "2");
        expected.put("laborreltype", "Contract");
        expected.put("position", "Pos901");
        expected.put("job", "Job901");
        expected.put("superior", person("Wang"));
        expected.put("orgleader", person("Zhao"));
        expected.put("orgleader2", person("Qian"));
        // These keys must be present with null values, because HashMap equality tells a missing
        // key from a key mapped to null.
        for (String empty : List.of("supervisor", "avatar_supervisor", "laborrelstatus", "apositiontype", "stdposition")) {
            expected.put(empty, null);
        }
        assertEquals(expected, card);
        assertTrue(IQuitApplyService.getInstance().isEmpApply(bill));
        // without a file the card has no position and no leaders
        bill.set("ermanfile", null);
        // The in-memory bill had its file cleared without being saved, and that alone leaves the
        // card with no position key.
        assertFalse(IQuitApplyService.getInstance().buildPersonCardParams(bill).containsKey("position"));
    }

    @Test
    void lookUpsReachTheApplicationsThatHoldTheData() {
        // hrcs: the HR business unit that serves an admin org for the business type asked
        HRMServiceHelper.register("hrcs", "IHRCSStrategyService", "getHrBuByBusinessType", a -> {
            List<Map<String, Long>> units = new ArrayList<>();
            ((Map<Long, Set<Long>>) a[0]).forEach((org, types) -> {
                // Only admin org 601 with business type 103010 maps to unit 501, so for 602 the
                // fake returns an empty list and the lookup must yield null.
                if (org == 601L && types.contains(103010L)) {
                    units.add(Map.of("adminOrgId", org, "hrBuId", 501L));
                }
            });
            return units;
        });
        assertEquals(501L, IQuitApplyService.getInstance().getOrgByAdminOrg(601L));
        assertNull(IQuitApplyService.getInstance().getOrgByAdminOrg(602L));

        // hspm: primary files by employee number
        DynamicObject file = ermanFile(101L);
        // Gives file 901 the employee number N101 so the fake query below can find it.
        file.set("empnumber", "N101");
        new HRBaseServiceHelper("hspm_ermanfile").updateOne(file);
        // The fake runs a real query with empnumber IN the given list, so a number with no file
        // simply drops out.
        HRMServiceHelper.register("hspm", "IHSPMService", "listPrimaryErmanFilesByEmpnumber", a -> new HRBaseServiceHelper("hspm_ermanfile")
                .query("id,empnumber", new QFilter[]{new QFilter("empnumber", QCP.in, a[0])}));
        IPersonInfoService service = IPersonInfoService.getInstance();

        assertEquals(901L, service.listPrimaryErmanFilesByEmpnumber(List.of("N101"))[0].getLong("id"));
        // The plural form is given the unknown number N9 as well and still returns only file 901.
        assertArrayEquals(new long[]{901L}, Arrays.stream(service.listPrimaryErmanFilesByEmpnumbers(List.of("N101", "N9")))
                .mapToLong(f -> f.getLong("id")).toArray());
    }
}
