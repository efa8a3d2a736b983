/*
 * Checks the quit-file init import. Setup seeds three employees and one existing quit file,
 * registers hrpi answers for lookup by number and for employment status, and hands the service
 * four import rows. validate records one result per mid-row id. save then stores only the rows
 * that passed, with the employee id resolved and the current user as creator.
 */
package kd.hr.htm.business.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.RecordingMessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.htm.business.HostTestSupport;

class QuitFileInitDataServiceTest extends HostTestSupport {

    private static final HRBaseServiceHelper EMPLOYEES = new HRBaseServiceHelper("hrpi_employee");
    private static final HRBaseServiceHelper FILES = new HRBaseServiceHelper("htm_quitfileinfo");

    private final QuitFileInitDataService service = new QuitFileInitDataService();

    /**
     * hrpi finds employees by number and tells their employment stage; E001 and E003 left (stage 1020),
     * E002 is still employed, E003 already has a quit file. The import holds one row a number.
     */
    @BeforeEach
    void putEmployeesAndImport() {
        employee(201L, "E001", 1020L);
        employee(202L, "E002", 1010L);
        employee(203L, "E003", 1020L);
        // An existing quit file for employee 203 makes E003 trip the duplicate check.
        DynamicObject file = FILES.generateEmptyDynamicObject();
        file.set("employee", 203L);
        FILES.saveOne(file);
        // The stub returns id and number for each employee whose number is in the requested list;
        // E404 was never seeded, so it gets no entry.
        HRMServiceHelper.register("hrpi", "IHRPIEmployeeService", "listEmployeesByNumber", a -> {
            List<Map<String, Object>> found = new ArrayList<>();
            for (DynamicObject e : EMPLOYEES.query("empnumber", new QFilter[] {new QFilter("empnumber", "in", a[0])})) {
                found.add(Map.of("id", e.getLong("id"), "empnumber", e.getString("empnumber")));
            }
            return found;
        });
        // The status stub returns each requested employee row keyed by id, and the service reads
        // labrelstatusprd from it.
        HRMServiceHelper.register("hrpi", "IHRPIEmployeeService", "getEmployeeStatus", a -> {
            Map<Long, DynamicObject> status = new HashMap<>();
            for (DynamicObject e : EMPLOYEES.query("labrelstatusprd", new QFilter[] {new QFilter("id", "in", a[0])})) {
                status.put(e.getLong("id"), e);
            }
            return status;
        });
        // Mid rows get ids 1–4, data rows 5001–5004, and idmapping links each data id to its mid
        // id, for example 5002 → {2} for E404. Results are reported by mid id.
        List<Map<String, Object>> midRows = new ArrayList<>();
        List<DynamicObject> data = new ArrayList<>();
        Map<Long, HashSet<Long>> idmapping = new HashMap<>();
        String[] numbers = {"E001", "E404", "E002", "E003"};
        for (int i = 0; i < numbers.length; i++) {
            midRows.add(Map.of("id", 1L + i, "number", numbers[i]));
            DynamicObject row = FILES.generateEmptyDynamicObject();
            row.set("id", 5001L + i);
            row.set("number", numbers[i]);
            data.add(row);
            // The map's declared value type is HashSet, so the immutable Set.of is copied into
            // one.
            idmapping.put(5001L + i, new HashSet<>(Set.of(1L + i)));
        }
        service.setInitData(midRows, data, idmapping);
    }

    private static void employee(long id, String number, long stage) {
        DynamicObject employee = EMPLOYEES.generateEmptyDynamicObject();
        employee.set("id", id);
        employee.set("empnumber", number);
        employee.set("labrelstatusprd", stage);
        EMPLOYEES.saveOne(employee);
    }

    @Test
    void onlyALeftEmployeeWithoutQuitFileIsImportedTheOthersAreReported() {
        RecordingMessageAcker acker = new RecordingMessageAcker();
        // An empty init message is simply acked.
        new QuitFileInitConsumer().onMessage("{}", "init-1", false, acker);
        assertEquals(List.of("ack init-1"), acker.getCalls());

        service.validate();
        Map<Long, InitOutMessage> out = service.getInitOutParam().getData();
        assertTrue(out.get(1L).getSuccess());
        // Row 2 is the unknown number, row 3 the still-employed E002, and row 4 E003 with its
        // existing file.
        assertEquals("该离职人员不存在。", out.get(2L).getMessage());
        assertEquals("只能导入用工关系阶段为“用工终止后”的员工。", out.get(3L).getMessage());
        assertEquals("已存在该离职人员的离职信息，不允许重复导入。", out.get(4L).getMessage());

        service.save();

        DynamicObject saved = FILES.queryOne("", 5001L);
        assertEquals(201L, saved.getLong("employee"));
        assertEquals(USER_ID, saved.getLong("creator"));
        // Two files: the one seeded for 203 plus the import of E001.
        assertEquals(2, FILES.query("id", new QFilter[0]).length);
        assertNull(FILES.queryOne("", 5002L));
    }

    @Test
    void noEmployeeListFromHrpiReportsEveryRowAndSavesNone() {
        // A null lookup result leaves no employee known, so even E001's row gets the not-found
        // message and only the seeded file remains.
        HRMServiceHelper.register("hrpi", "IHRPIEmployeeService", "listEmployeesByNumber", a -> null);

        service.validate();
        service.save();

        assertEquals("该离职人员不存在。", service.getInitOutParam().getData().get(1L).getMessage());
        assertEquals(1, FILES.query("id", new QFilter[0]).length);
    }
}
