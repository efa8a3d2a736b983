/*
 * Tests IQuitApplyValidateService against the stubs of QuitApplyTestBase. The checks cover batch
 * submit, which warns about person changes still in process and refuses people with a later
 * assignment, along with the bill status rules, incumbency and bill existence. They also cover the
 * employee self-service entry, which answers a new page, a view of an open application, or a
 * refusal. Each test saves bills with bill() and then registers the particular hpfs, hrpi or hspm
 * answers it needs before calling the service.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.example.QuitExample;
import kd.sdk.hr.htm.business.apply.IEmpQuitApplyService;

class QuitApplyValidateServiceImplTest extends QuitApplyTestBase {

    private final IQuitApplyValidateService service = IQuitApplyValidateService.getInstance();

    @Test
    void personChangeWarningIsLoggedAndLaterAssignmentRefusesSubmit() {
        // Only the warned bill gets dep-emp 302, so only its person gets person changes from the
        // stub below.
        long warned = bill(101L, "A", "0");
        long moved = bill(102L, "A", "0");
        DynamicObject bill = load("htm_quitapply", warned);
        bill.set("depemp", QuitExample.row("hrpi_depemp", 302L, null));
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        // hpfs: the person changes in process, by dep-emp id
        HRMServiceHelper.register("hpfs", "IHPFSPersonChgService", "crossValidateBatch", a -> {
            Map<Long, List<Map<String, String>>> data = new HashMap<>();
            for (Map<String, Object> p : (List<Map<String, Object>>) a[0]) {
                // The stub matches the string "302"; the expected warning therefore depends on the
                // service sending dep-emp ids as strings.
                if ("302".equals(p.get("depEmpId"))) {
                    data.put(302L, List.of(Map.of("actionName", "Transfer", "billNo", "T1"), Map.of("actionName", "Promote", "billNo", "T2")));
                }
            }
            return Map.of("success", true, "data", data);
        });
        // hrpi: person 102 took a new assignment after the contract end day
        Date contractEnd = bill.getDate("contractenddate");
        // Person 102 has one relation starting three days after the first bill's contract end and
        // one starting thirty days before it. Person 101 has only the earlier one, so only the
        // moved bill should be refused.
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "listEmpposorgrels", a -> List.of(
                Map.of("person_id", 102L, "startdate", HRDateTimeUtils.addDay(contractEnd, 3L)),
                Map.of("person_id", 102L, "startdate", HRDateTimeUtils.addDay(contractEnd, -30L)),
                Map.of("person_id", 101L, "startdate", HRDateTimeUtils.addDay(contractEnd, -30L))));
        // Both maps are keyed by the bill's index in the array passed in: 0 is warned and 1 is
        // moved.
        Map<Integer, Tuple<Boolean, String>> errors = new HashMap<>();
        Map<Integer, String> perChg = new HashMap<>();

        service.batchSubmitValidate(bills(warned, moved), errors, perChg);

        // The two changes of person 101 are joined as name（bill number） with "、" between them. The
        // warning is recorded in perChg, not in errors.
        assertEquals(Map.of(0, "Transfer（T1）、Promote（T2）"), perChg);
        assertEquals(1, errors.size());
        assertEquals("该劳动关系结束日以后已发生其他人事事务，请检查数据。", errors.get(1).item2);
        // perchgValidate is keyed by person id; 102 has no change in process, so it answers
        // "success".
        assertEquals("success", service.perchgValidate(bills(moved)).get(102L).item1);
        assertFalse(service.contractEnddateValidate(bills(moved)).get(moved).item1);
        assertTrue(service.contractEnddateValidate(bills(warned)).get(warned).item1);
        // hpfs fails: every person is marked with its error
        HRMServiceHelper.register("hpfs", "IHPFSPersonChgService", "crossValidateBatch", a -> Map.of("success", false, "errorMsg", "down"));
        // When hpfs answers success false, the person is given item1 "error" and item2 the
        // errorMsg of hpfs.
        Tuple<String, String> failed = service.perchgValidate(bills(warned)).get(101L);
        assertEquals("error", failed.item1);
        assertEquals("down", failed.item2);
    }

    @Test
    void statusRulesIncumbencyAndDeletedBill() {
        long id = bill(101L, "A", "0");
        // Only 101 got a bill, so 102 is not incumbent and isIncumbentEmployee maps it to false.
        incumbents.remove(102L);
        assertEquals(Map.of(101L, true, 102L, false), service.isIncumbentEmployee(List.of(101L, 102L)));
        DynamicObject bill = load("htm_quitapply", id);
        // The status is only set on the loaded object, never saved, so the three predicates judge
        // the object or string they are given.
        String[] statuses = {"A", "B", "C", "D", "G"};
        StringBuilder submit = new StringBuilder();
        StringBuilder unsubmit = new StringBuilder();
        StringBuilder processing = new StringBuilder();
        for (String status : statuses) {
            bill.set("billstatus", status);
            submit.append(service.isEnableSubmiteByBillStatus(bill) ? status : "");
            unsubmit.append(service.isEnableUnSubmitByBillStatus(bill) ? status : "");
            processing.append(service.isProcessing(status) ? status : "");
        }
        // Submit is allowed for A and G, unsubmit for B and D, and B, C and D count as processing.
        assertEquals("AG", submit.toString());
        assertEquals("BD", unsubmit.toString());
        assertEquals("BCD", processing.toString());
        assertTrue(service.submiteffectValidate(id).item1);
        // An id of 0 passes like an existing bill; an id with no bill gets item1 false and the
        // deleted-data message.
        assertTrue(service.submiteffectValidate(0L).item1);
        Tuple<Boolean, String> deleted = service.submiteffectValidate(id + 1000);
        assertFalse(deleted.item1);
        assertEquals("数据已不存在，可能被其他人删除。", deleted.item2);
    }

    @Test
    void employeeWithoutOpenApplicationGetsTheNewPage() {
        // With no bill for person 101, the answer is "new" and carries the person, the file id 800
        // + 101 and the org 501 from employee().
        employee(101L);

        Tuple<String, Map<String, Object>> answer = service.empApplyValidate();

        assertEquals("new", answer.item1);
        assertEquals(Map.of("title", "新增离职申请", "person", 101L, "ermanfile", 901L, "org", 501L), answer.item2);
    }

    @Test
    void openApplicationIsViewedExcludedTypeAndFormerEmployeeAreProhibited() {
        employee(101L);
        // A bill in status B with isviewflow true leads to "view", titled with the bill's name
        // "P101".
        long open = bill(101L, "B", "0");
        DynamicObject bill = load("htm_quitapply", open);
        bill.set("isviewflow", true);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        Tuple<String, Map<String, Object>> view = service.empApplyValidate();
        assertEquals("view", view.item1);
        assertEquals(Map.of("title", "离职申请-P101", "applytype", "0", "id", open), view.item2);

        // an extension excludes the labour relation type class 41
        HRPlugInProxyFactory.register(IEmpQuitApplyService.class, IEmpQuitApplyService.class.getName(), cls -> cls != 41L);
        // The test expects this refusal even though an open application exists, so the type-class
        // check takes precedence over it.
        assertFalse(service.laborRelTypeClsValidate(41L));
        assertTrue(service.laborRelTypeClsValidate(42L));
        Tuple<String, Map<String, Object>> prohibit = service.empApplyValidate();
        assertEquals("prohibit", prohibit.item1);
        assertEquals(Map.of("content", "您没有该项业务权限，不允许进行操作。"), prohibit.item2);

        // With no incumbents the hspm stub returns no file, and the in-service message is expected
        // even while class 41 is still excluded.
        incumbents.clear();
        assertEquals(Map.of("content", "只可为在职人员发起离职申请。"), service.empApplyValidate().item2);
    }

    /** The current user is the person's employee; their primary file has labour relation type class 41. */
    private void employee(long personId) {
        // The current user resolves to this person; the saved labour relation type 31 belongs to
        // class 41, and the primary file carries type 31 and org 501.
        incumbents.add(personId);
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "getPersonModelId", a -> Map.of("data", Map.of("person", personId)));
        DynamicObject type = QuitExample.row("hbss_laborreltype", 31L, "Contract");
        type.set("laborreltypecls", QuitExample.row("hbss_laborreltypecls", 41L, "Labour"));
        new HRBaseServiceHelper("hbss_laborreltype").updateOne(type);
        HRMServiceHelper.register("hspm", "IHSPMService", "getPrimaryErmanfFile", a -> {
            DynamicObject file = ermanFile((Long) a[0]);
            file.getDynamicObject("empentrel").set("laborreltype", 31L);
            file.set("org", 501L);
            return file;
        });
    }
}
