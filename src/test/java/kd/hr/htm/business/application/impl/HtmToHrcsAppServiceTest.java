/*
 * Tests IHtmToHrcsAppService, which relays quit-app requests to hrcs and hrpi. The tests cover
 * admin-org permission, duplicate person fields on bills, adding a handler to an activity task,
 * task consent, the activity scheme lookup, and the submit-status rule. Each test registers fake
 * remote methods on HRMServiceHelper and asserts how the service turns their answers, or their
 * absence, into its own results.
 */
package kd.hr.htm.business.application.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.example.QuitExample;

class HtmToHrcsAppServiceTest extends HostTestSupport {

    private final IHtmToHrcsAppService service = IHtmToHrcsAppService.getInstance();

    @Test
    void authorisedAdminOrgsAreTheUsersListUnlessHeHoldsAll() {
        // The fake gives a limited answer, org 601, only to the current user on htm_quitapply;
        // every other call gets an "all orgs" answer with an empty list.
        HRMServiceHelper.register("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7", a ->
                a[0].equals(USER_ID) && "htm_quitapply".equals(a[2]) ? new AuthorizedOrgResult(false, List.of(601L))
                        : new AuthorizedOrgResult(true, List.of()));
        // A limited answer yields its org list, and an all-orgs answer yields null.
        assertEquals(List.of(601L), service.getAuthorizedAdminOrgsF7Ids("htm_quitapply", "47150e89000000ac", "org"));
        assertNull(service.getAuthorizedAdminOrgsF7Ids("htm_coophandle", "47150e89000000ac", "org"));
        // Once the fakes are cleared, no answer comes back and the result is also null.
        HRMServiceHelper.clear();
        assertNull(service.getAuthorizedAdminOrgsF7Ids("htm_quitapply", "47150e89000000ac", "org"));
    }

    @Test
    void personCheckTellsWhichFieldsAnotherPersonHolds() {
        // For each identifyId, the fake returns one credential numbered "ID" plus the id, of type
        // 5.
        HRMServiceHelper.register("hrpi", "IHRPIPersonGenericQueryService", "queryEmployeeInfo", a ->
                ((List<String>) ((Map<String, Object>) a[0]).get("identifyId")).stream().collect(Collectors.toMap(id -> id,
                        id -> Map.of("hrpi_percre", new ArrayList<>(List.of(Map.of("number", "ID" + id, "credentialstype_id", 5L)))))));
        // hrpi: phone 139 and number E02 are taken by another person
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "checkPerson", a -> ((List<Map<String, Object>>) a[0]).stream().map(check -> {
            // Each check map is echoed back with a result flag; only phone "139" is flagged, and
            // both its phone and its number are listed as repeated keys.
            Map<String, Object> answer = new HashMap<>(check);
            boolean taken = "139".equals(check.get("phone"));
            answer.put("result", !taken);
            if (taken) {
                answer.put("checkhr", new ArrayList<>(List.of(Map.of("repeatkey", "phone"), Map.of("repeatkey", "number"))));
            }
            return answer;
        }).toList());
        DynamicObject free = bill(201L, "138");
        DynamicObject taken = bill(202L, "139");

        // Only the flagged bill is in the result, keyed by its id, with the labels of its two
        // repeated keys each in double quotes and joined with nothing.
        assertEquals(Map.of(taken.getLong("id"), "\"手机号码\"\"工号\""), service.checkAndTipByPersonFields(List.of(free, taken), null));
        // With empty employee info, the check yields an empty map.
        HRMServiceHelper.register("hrpi", "IHRPIPersonGenericQueryService", "queryEmployeeInfo", a -> Map.of());
        assertEquals(Map.of(), service.checkAndTipByPersonFields(List.of(free), null));
    }

    /**
     * Stores a quit apply for the given employee and phone, then reloads it so the bill carries
     * stored values.
     */
    private static DynamicObject bill(long employeeId, String phone) {
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("employee", QuitExample.row("hrpi_employee", employeeId, "Li Lei"));
        bill.set("bphone", phone);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        return load("htm_quitapply", bill.getLong("id"));
    }

    @Test
    void handlerIsAddedToTheTaskAndAFailedAssignmentIsReported() {
        List<Object[]> assigned = new ArrayList<>();
        // The fake records each call and fails whenever the handler list contains user 22.
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "batchAssignTask", a -> {
            assigned.add(a);
            OperationResult result = new OperationResult();
            result.setSuccess(!((List<?>) a[1]).contains(22L));
            if (!result.isSuccess()) {
                result.addErrorInfo(new OperateErrorInfo("1", "user 22 may not handle it", a[0]));
            }
            return result;
        });
        DynamicObject ins = new HRBaseServiceHelper("hrcs_activityins").generateEmptyDynamicObject();
        ins.set("id", 5L);
        // Task 5 starts with user 20 as its only handler.
        ins.getDynamicObjectCollection("handlers").addNew().set("fbasedataid", QuitExample.row("bos_user", 20L, "A"));

        // Adding a handler the task already has succeeds without calling hrcs.
        assertTrue(service.activityAddHandler(ins, 20L).isSuccess());
        assertTrue(assigned.isEmpty());
        assertTrue(service.activityAddHandler(ins, 21L).isSuccess());
        // A new handler is sent as task ids [5] plus the full handler list, old and new.
        assertEquals(List.of(List.of(5L), List.of(20L, 21L)), List.of(assigned.get(0)[0], assigned.get(0)[1]));
        // The failure from hrcs and its message are returned to the caller unchanged.
        OperationResult failed = service.activityAddHandler(ins, 22L);
        assertFalse(failed.isSuccess());
        assertEquals("user 22 may not handle it", failed.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void taskConsentSchemeAndStatusAreTheActivityServicesAnswers() {
        OperationResult consent = new OperationResult();
        // The fake answers the prepared result only for task 5 and the current user, so the same
        // object coming back shows both arguments were passed on.
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "consentTask", a -> a[0].equals(5L) && a[1].equals(USER_ID) ? consent : null);
        assertSame(consent, service.consentTask(5L, USER_ID, "htm_coophandle"));

        DynamicObject bill = QuitExample.putQuitApply();
        // With no scheme method registered, the lookup answers success false and a fixed error
        // message.
        Map<String, Object> none = service.getActivitySchemeFromWorkflow(bill, "id");
        assertEquals(false, none.get("success"));
        assertEquals("未匹配到活动方案。", none.get("errorMsg"));
        // An exception from the remote call is turned into a success-false answer and is not
        // thrown.
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "getActivitySchemeFromWorkflow", a -> {
            throw new IllegalStateException("no workflow");
        });
        assertEquals(false, service.getActivitySchemeFromWorkflow(bill, "id").get("success"));

        // Statuses "0" and "1" may be submitted; "2" may not.
        assertTrue(service.canSubmitStatus("0"));
        assertTrue(service.canSubmitStatus("1"));
        assertFalse(service.canSubmitStatus("2"));
    }
}
