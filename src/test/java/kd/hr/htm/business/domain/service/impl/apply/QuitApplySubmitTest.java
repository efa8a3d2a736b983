/*
 * Exercises submitting and withdrawing quit applications through the application layer's list
 * operations and through the batch validators directly. The application layer passes the selected
 * ids to a named host operation. Each test registers that operation as a lambda that loads the
 * bills, validates them and only then calls the domain service. The refusal tests validate several
 * bills at once and read each error by the bill's index in the array, so the argument order given
 * to bills() fixes which message is expected at which index.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.application.IQuitApplyApplication;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.common.enums.QuitApplySubmitTypeEnum;
import kd.hr.htm.example.QuitExample;

class QuitApplySubmitTest extends QuitApplyTestBase {

    @Test
    void submitListOperationSubmitsTwoPersonsBills() {
        long a = bill(101L, "A", "0");
        long b = bill(102L, "A", "0");
        // the host's submit list operation: validate, then submit the bills that passed
        OperationServiceHelper.register("donoting_submitlist", (op, entity, ids, option) -> {
            // Ids arrive as Object values and are cast to Long to reload the bills.
            DynamicObject[] selected = bills(Arrays.stream(ids).map(Long.class::cast).toArray(Long[]::new));
            Map<Integer, Tuple<Boolean, String>> errors = new HashMap<>();
            IQuitApplyValidateService.getInstance().batchSubmitValidate(selected, errors, new HashMap<>());
            IQuitApplyService.getInstance().commitQuitApply(errors.isEmpty() ? selected : new DynamicObject[0]);
            OperationResult result = new OperationResult();
            result.setSuccess(errors.isEmpty());
            return result;
        });

        IQuitApplyApplication.getInstance().commitQuitApply(new Object[]{a, b});

        // The host operation runs against the base bill entity, not htm_quitapply.
        assertEquals("htm_quitapplybasebill", OperationServiceHelper.getInvoked().get(0).entity());
        // Both bills move from A to B, so both passed validation and were submitted.
        assertEquals("B", load("htm_quitapply", a).getString("billstatus"));
        assertEquals("B", load("htm_quitapply", b).getString("billstatus"));
        // One change record message is published per submitted bill: two for two persons.
        assertEquals(2, MQFactory.getPublished("hpfs_chgrecord_queue").size());
    }

    @Test
    void submitRefusesRepeatedOpenAndUnsubmittableBills() {
        // Person 101 already has an open bill in B. It is left out of the batch but still blocks
        // the second bill, and its number appears in the message.
        long open = bill(101L, "B", "0");
        long second = bill(101L, "A", "0");
        long terminated = bill(102L, "F", "0");
        // Two bills for person 103 in one batch both get the same duplicate message, so the check
        // also runs within the batch; status G does not refuse the second one.
        long twiceA = bill(103L, "A", "0");
        long twiceB = bill(103L, "G", "0");
        long quick = bill(104L, "A", "1");
        long emp = bill(105L, "A", "2");
        long former = bill(106L, "A", "0");
        // Removing person 106 from incumbents turns them into a former employee, who is refused.
        incumbents.remove(106L);
        Map<Integer, Tuple<Boolean, String>> errors = new HashMap<>();

        IQuitApplyValidateService.getInstance().batchSubmitValidate(bills(second, terminated, twiceA, twiceB, quick, emp, former),
                errors, new HashMap<>());

        assertEquals("所选人员“P101”已经存在于离职单据（编号：QA-0001）中。", errors.get(0).item2);
        assertEquals("只可提交单据状态为“暂存/待重新提交”的单据。", errors.get(1).item2);
        assertEquals("无法同时为同一个员工提交多张单据。", errors.get(2).item2);
        assertEquals(errors.get(2).item2, errors.get(3).item2);
        assertEquals("“快速离职申请”只允许操作“提交并生效”按钮。", errors.get(4).item2);
        assertEquals("为员工发起该离职申请，仅允许在办理单页面进行业务操作。", errors.get(5).item2);
        assertEquals("只可为在职人员发起离职申请。", errors.get(6).item2);
        // The first item of every tuple is false for a refusal.
        assertTrue(errors.values().stream().noneMatch(t -> t.item1));
        // a quick application may be submitted with its effect
        errors.clear();
        // The same quick bill passes once the submit type SUBMIT_EFFECT is given.
        IQuitApplyValidateService.getInstance().batchSubmitValidate(bills(quick), errors, new HashMap<>(),
                QuitApplySubmitTypeEnum.SUBMIT_EFFECT);
        assertTrue(errors.isEmpty(), errors.toString());
        // Validation alone writes nothing: the open bill keeps status B.
        assertEquals("B", load("htm_quitapply", open).getString("billstatus"));
    }

    @Test
    void withdrawListOperationTakesSubmittedBillBack() {
        long id = bill(101L, "A", "0");
        // The bill is submitted and given coop activity 1 and letter 50. The queue is then
        // cleared, so only messages from the withdrawal are counted.
        IQuitApplyService.getInstance().commitQuitApply(bills(id));
        coop(id, 1L);
        letters(id, 50L);
        MQFactory.clear();
        // the host's withdraw list operation: validate, then withdraw the bills that passed
        OperationServiceHelper.register("donothing_unsubmitlist", (op, entity, ids, option) -> {
            DynamicObject[] selected = bills(Arrays.stream(ids).map(Long.class::cast).toArray(Long[]::new));
            Map<Integer, String> errors = new HashMap<>();
            IQuitApplyValidateService.getInstance().batchUnSubmitValidate(selected, errors);
            IQuitApplyService.getInstance().uncommitQuitApply(errors.isEmpty() ? selected : new DynamicObject[0]);
            return new OperationResult();
        });

        IQuitApplyApplication.getInstance().uncommitQuitApply(new Object[]{id});

        DynamicObject bill = load("htm_quitapply", id);
        // Withdrawal puts both statuses back to A, clears the submit date and sets the activity
        // status to a single space.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("A", bill.getString("auditstatus"));
        assertNull(bill.getDate("submitdate"));
        assertEquals(" ", bill.getString("activitystatus"));
        // The pending coop activity is closed with status 2, and the letter is terminated.
        assertEquals("2", load("htm_coophandle", 1L).getString("coopstatus"));
        assertTrue(lettersTerminated(50L));
        // The workflow revocation call receives the bill id as a string inside a list.
        assertEquals(List.of(String.valueOf(id)), HRMServiceHelper.getCalls().stream()
                .filter(c -> c.method().equals("batchRevocation")).findFirst().orElseThrow().args()[0]);
        List<Object> published = MQFactory.getPublished("hpfs_chgrecord_queue");
        // Exactly one change record is published, and it carries the termination operation.
        assertTrue(published.size() == 1 && published.get(0).toString().contains("\"operation\":\"termination\""), published.toString());
    }

    @Test
    void withdrawRefusesQuickDraftOutOfScopeAndUnpermittedBills() {
        long quick = bill(101L, "B", "1");
        long draft = bill(102L, "A", "0");
        long emp = bill(103L, "B", "2");
        long outside = bill(104L, "D", "0");
        // Adding the bill to outOfScope makes the data-range check refuse it.
        outOfScope.add(outside);
        Map<Integer, String> errors = new HashMap<>();

        IQuitApplyValidateService.getInstance().batchUnSubmitValidate(bills(quick, draft, emp, outside), errors);

        assertEquals("“快速离职申请”没有在流程中的事务，不允许操作“撤销”。", errors.get(0));
        assertEquals("只可撤销单据状态为“已提交/审批中”的单据。", errors.get(1));
        assertEquals("为员工发起该离职申请，仅允许在办理单页面进行业务操作。", errors.get(2));
        assertEquals("没有数据范围权限。", errors.get(3));
        // the user lacks the withdraw permission item
        DynamicObject item = QuitExample.row("perm_permitem", 5L, "Withdraw");
        item.set("number", "QXX0010");
        new HRBaseServiceHelper("perm_permitem").updateOne(item);
        // Denies permission item 5, stored with number QXX0010, to the current user on the base
        // bill entity. The overload that takes the app number htm is the one checked here.
        PermissionServiceHelper.setPermission(USER_ID, "htm_quitapplybasebill", "5", false);
        errors.clear();
        // A new bill in B keeps the permission refusal apart from the other checks.
        IQuitApplyValidateService.getInstance().batchUnSubmitValidate(bills(bill(105L, "B", "0")), errors, "htm");
        assertEquals("您没有“撤销“操作的功能权限。", errors.get(0));
    }
}
