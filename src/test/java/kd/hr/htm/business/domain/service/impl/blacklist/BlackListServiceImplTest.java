/*
 * Tests IBlackListService against an in-memory blacklist that the hrpi stubs keep in blackList.
 * Running the effect task on a bill marked for blacklisting must add its leaver once, and add,
 * edit, delete and query are checked along with the failure answers from hrpi. New entries are
 * numbered "BL-" plus the list size plus one. Edits and deletes find entries by that number, and
 * queries find them by the "employee" value.
 */
package kd.hr.htm.business.domain.service.impl.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.blacklist.IBlackListService;
import kd.hr.htm.business.task.EffectQuitTask;
import kd.hr.htm.example.QuitExample;

class BlackListServiceImplTest extends HostTestSupport {

    private static final String HRPI = "IHRPIBlackListService";

    private final IBlackListService service = IBlackListService.getInstance();

    /** hrpi's blacklist, as the answers registered below keep it. */
    private final List<Map<String, Object>> blackList = new ArrayList<>();

    @BeforeEach
    void registerBlackList() {
        // Entries match when "employee" equals the "id" of a[0], so the id type the service passes
        // must equal the stored one.
        HRMServiceHelper.register("hrpi", HRPI, "queryBlackListByFieldId", a -> Map.of("success", true, "data",
                blackList.stream().filter(e -> e.get("employee").equals(((Map<?, ?>) a[0]).get("id"))).toList()));
        HRMServiceHelper.register("hrpi", HRPI, "newBlackListBatch", a -> {
            for (Map<String, Object> entry : (List<Map<String, Object>>) a[0]) {
                Map<String, Object> stored = new HashMap<>(entry);
                stored.put("number", "BL-" + (blackList.size() + 1));
                blackList.add(stored);
            }
            // A later test keeps success true but answers code "500" and expects the add to fail,
            // so the service judges the add by this code.
            return Map.of("success", true, "code", "300");
        });
        HRMServiceHelper.register("hrpi", HRPI, "editBlackListBatch", a -> {
            for (Map<String, Object> edit : (List<Map<String, Object>>) a[0]) {
                // Each edit map is merged over every entry with the same number; keys not in the
                // edit keep their values.
                blackList.stream().filter(e -> e.get("number").equals(edit.get("number"))).forEach(e -> e.putAll(edit));
            }
            return Map.of("success", true);
        });
        HRMServiceHelper.register("hrpi", HRPI, "deleteBlackList",
                a -> Map.of("success", blackList.removeIf(e -> e.get("number").equals(((Map<?, ?>) a[0]).get("number")))));
        HRMServiceHelper.register("hrpi", "IHRPIPersonGenericQueryService", "queryEmployeeInfo", a -> {
            Map<String, Map<String, Object>> info = new HashMap<>();
            // identifyId values are cast to String, so the service must pass them as strings. The
            // card number is "4403" followed by the id, which gives "4403201" for employee 201.
            for (Object id : (List<?>) ((Map<?, ?>) a[0]).get("identifyId")) {
                info.put((String) id, Map.of("hrpi_percre", List.of(Map.of("credentialstype_name", "ID card", "percardname", "LI LEI",
                        "number", "4403" + id)), "hrpi_pernontsprop", List.of(Map.of("name", ""))));
            }
            return info;
        });
    }

    /** The example's bill placed in Sales (601) on position 611 and job 621, to be blacklisted on effect. */
    private DynamicObject billToBlacklist() {
        // The example bill in status B, with the blacklist flag, reason, description and operator
        // set. The reason and operator are stored as the ids of saved rows.
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("billstatus", "B");
        bill.set("dephis", 601L);
        bill.set("poshis", QuitExample.row("hbpm_positionhr", 611L, "Seller"));
        bill.set("jobhis", QuitExample.row("hbjm_jobhr", 621L, "Sales"));
        bill.set("laborreltype", QuitExample.row("hbss_laborreltype", 631L, "Formal"));
        bill.set("aphone", "13800000000");
        bill.set("istoblacklist", true);
        bill.set("toblacklistid", QuitExample.row("htm_toblacklistreason", 641L, "Misconduct").getLong("id"));
        bill.set("toblacklistreasondes", "Took the customer list");
        bill.set("toblacklistoperator", QuitExample.row("bos_user", 11L, "Han Mei").getLong("id"));
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        return bill;
    }

    @Test
    void takingEffectPutsTheLeaverOnTheBlacklistOnce() {
        // This class does not extend QuitApplyTestBase, so it registers the example answers itself
        // before running the effect task.
        QuitExample.registerAnswers();
        billToBlacklist();
        // The bill is saved and the task run twice for the same leaver, yet one entry is expected,
        // so a second effect must not add the employee again.
        new EffectQuitTask().execute(RequestContext.get(), new HashMap<>());
        billToBlacklist();
        new EffectQuitTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(1, blackList.size());
        Map<String, Object> entry = blackList.get(0);
        assertEquals(201L, entry.get("employee"));
        assertEquals("LI LEI", entry.get("name"));
        assertEquals("4403201", entry.get("maincardnumber"));
        assertEquals("13800000000", entry.get("phone"));
        assertEquals("Misconduct", entry.get("toreason"));
        assertEquals("Took the customer list", entry.get("reasondetail"));
        assertEquals("Sales", entry.get("adminororg"));
        assertEquals(601L, entry.get("adminorg"));
        assertEquals(611L, entry.get("position"));
        assertEquals(621L, entry.get("job"));
        assertEquals(631L, entry.get("emptype"));
        assertEquals(11L, entry.get("creator"));
        assertTrue(service.isExistBlackList(201L));
        // With ID_TYPE "employee" the number of the stored entry is returned.
        assertEquals("BL-1", service.getBlackListNumber(Map.of("id", 201L, IBlackListService.ID_TYPE, "employee")));
    }

    @Test
    void entriesAreEditedDeletedAndHrpiFailuresReported() {
        // The entry map is copied into a HashMap, which stays mutable.
        assertTrue(service.batchAddBlackList(List.of(new HashMap<>(Map.of("employee", 202L, "name", "Wang Wu")))));
        // An empty add answers false, while an empty edit below throws KDBizException.
        assertFalse(service.batchAddBlackList(List.of()));
        assertTrue(service.editBlackListBatch(List.of(Map.of("number", "BL-1", "reasondetail", "Forged papers"))));
        assertEquals("Forged papers", service.queryBlackListByFieldId(Map.of("id", 202L)).get(0).get("reasondetail"));
        assertThrows(KDBizException.class, () -> service.editBlackListBatch(List.of()));

        assertTrue(service.deleteBlackList(Map.of("number", "BL-1")));
        assertFalse(service.deleteBlackList(Map.of("number", "BL-1")));
        assertFalse(service.isExistBlackList(202L));
        // With no entry for the employee, the number is the empty string.
        assertEquals("", service.getBlackListNumber(Map.of("id", 202L)));
        assertTrue(service.buildBlackListParamMap(List.of(), "r", "d").isEmpty());

        // A null hrpi answer makes isExistBlackList throw, while queryBlackListByFieldId answers
        // an empty list.
        HRMServiceHelper.register("hrpi", HRPI, "queryBlackListByFieldId", a -> null);
        assertThrows(KDBizException.class, () -> service.isExistBlackList(202L));
        assertTrue(service.queryBlackListByFieldId(Map.of("id", 202L)).isEmpty());
        HRMServiceHelper.register("hrpi", HRPI, "newBlackListBatch", a -> Map.of("success", true, "code", "500"));
        assertFalse(service.batchAddBlackList(List.of(new HashMap<>(Map.of("employee", 203L)))));
    }
}
