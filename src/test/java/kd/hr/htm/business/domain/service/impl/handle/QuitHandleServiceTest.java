/*
 * Checks quit confirmation. Confirming a due bill makes it take effect, publishes a person-change
 * message and notifies the leaver and the superiors. A batch confirm abandons the workflow of a
 * bill not yet due and returns the ids whose person-data save failed. The validator refuses bills
 * in the wrong state with a message. approvedBill also builds the bills for
 * QuitHandleCheckServiceTest.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.handle.IQuitHandleService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleValidateService;
import kd.hr.htm.example.QuitExample;

class QuitHandleServiceTest extends HostTestSupport {

    /** An approved (D) bill of the example, with these fields changed, stored. */
    static DynamicObject approvedBill(Object... fields) {
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("billstatus", "D");
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        return bill;
    }

    @Test
    void confirmingDueBillEffectsItAndTellsLeaverAndSuperiors() {
        QuitExample.registerAnswers();
        // The stub maps department-employee 301 to the superior person 102.
        HRMServiceHelper.register("hrpi", "IHRPIWorkRoleService", "getDirectSuperiorByDepempId",
                a -> Map.of(301L, List.of(Map.of("person.id", 102L))));
        // The user id is 10 plus the person id, so superior 102 gets user 112 and the leaver gets
        // 111.
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", a -> Map.of("success", true,
                "data", Map.of(1L, Map.of("user", 10L + ((Map<String, List<Long>>) a[0]).get("person").get(0)))));
        long id = approvedBill("isviewflow", true).getLong("id");

        IQuitHandleService.getInstance().confirmQuit(id);

        DynamicObject bill = load("htm_quitapply", id);
        assertEquals("1", bill.getString("quitstatus"));
        assertEquals("1", bill.getString("isconfirmed"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("H", bill.getString("auditstatus"));
        // Exactly one person-change message is published to the queue.
        assertEquals(1, MQFactory.getPublished("hpfs_perchg_queue").size());
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // The leaver's notice comes first, then the superior's notice under the template ending in
        // "2".
        assertEquals("htm_quitapply_confirmquit:[111]", sent.get(0).getTemplateNumber() + ":" + sent.get(0).getUserIds());
        assertEquals("htm_quitapply_confirmquit2:[112]", sent.get(1).getTemplateNumber() + ":" + sent.get(1).getUserIds());
    }

    @Test
    void batchConfirmEndsWorkflowOfBillNotDueAndReportsBillWhoseEffectWasNotSaved() {
        QuitExample.registerAnswers();
        HRMServiceHelper.register("hpfs", "IHPFSDevParamConfigService", "queryBusinessValueByBusinessKey", a -> "true");
        // A failed person save makes the due bill come back as a failure, with synresult "0".
        HRMServiceHelper.register("hrpi", "IHRPIPersonGenericService", "saveBatch", a -> Map.of("success", false));
        // The contract ends two days after today, so this bill is not yet due.
        DynamicObject notDue = approvedBill("contractenddate", HRDateTimeUtils.addDay(new Date(), 2L));
        DynamicObject due = approvedBill();
        // The process started here has id 7, the one the confirm must abandon.
        WorkflowServiceHelper.startProcess(notDue.getString("id"), new WorkflowServiceHelper.Process(7L, 8L, List.of(10L)));

        List<Long> failIds = IQuitHandleService.getInstance().confirmQuit(new DynamicObject[]{notDue, due});

        assertEquals(List.of(due.getLong("id")), failIds);
        assertEquals(List.of(7L), WorkflowServiceHelper.getAbandoned());
        DynamicObject confirming = load("htm_quitapply", notDue.getLong("id"));
        // The bill not yet due is stored as quitstatus "0", isconfirmed "2" and billstatus "C".
        assertEquals("0:2:C", confirming.getString("quitstatus") + ":" + confirming.getString("isconfirmed") + ":" + confirming.getString("billstatus"));
        DynamicObject failed = load("htm_quitapply", due.getLong("id"));
        // The failed bill still has quitstatus "1", and synresult "0" records the failed save.
        assertEquals("1:0", failed.getString("quitstatus") + ":" + failed.getString("synresult"));
    }

    @Test
    void confirmationIsRefusedWithItsMessage() {
        IQuitHandleValidateService validator = IQuitHandleValidateService.getInstance();
        // An approved bill with no changes passes.
        assertTrue(validator.confirmQuitValidate(approvedBill().getLong("id")).item1);
        assertRefused("待重新提交", approvedBill("billstatus", "G", "affaction", null));
        assertRefused("affaction", approvedBill("affaction", null, "quitstatus", "1"));
        assertRefused("待离职", approvedBill("quitstatus", "1"));
        assertRefused("已提交", approvedBill("billstatus", "A"));
        DynamicObject confirmed = approvedBill("isconfirmed", "1");
        // An already confirmed bill is refused with a message holding the day after its contract
        // end date, in yyyy-MM-dd form.
        assertRefused(HRDateTimeUtils.format(HRDateTimeUtils.addDay(confirmed.getDate("contractenddate"), 1L), "yyyy-MM-dd"), confirmed);
    }

    /**
     * Validates by id and by object and requires both to give the same refusal text. part must
     * appear in that text, and the text is printed when it does not.
     */
    private static void assertRefused(String part, DynamicObject bill) {
        Tuple<Boolean, String> byId = IQuitHandleValidateService.getInstance().confirmQuitValidate(bill.getLong("id"));
        Tuple<Boolean, String> byBill = IQuitHandleValidateService.getInstance().confirmQuitValidate(bill);
        assertFalse(byId.item1);
        assertTrue(byId.item2.contains(part), byId.item2);
        assertEquals(byId.item2, byBill.item2);
    }
}
