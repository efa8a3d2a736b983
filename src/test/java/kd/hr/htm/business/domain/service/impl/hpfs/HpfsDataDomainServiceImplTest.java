/*
 * Checks the hpfs data service and the quit-revoke RPC. Rolling back a person change returns null
 * on success and the remote message on failure. Revoking bills sends a rollback, publishes one
 * registration message, and calls the hdm revoke with the bills' employees. Change-rule lookups
 * are checked for found, missing and empty requests.
 */
package kd.hr.htm.business.domain.service.impl.hpfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.hpfs.IHpfsDataDomainService;
import kd.hr.htm.business.domain.service.quit.IQuitRevokeCallBizRpcService;
import kd.hr.htm.example.QuitExample;

class HpfsDataDomainServiceImplTest extends HostTestSupport {

    @Test
    void revokingAnEffectedQuitRollsThePersonChangeBackAndTellsTheRegistrationBills() {
        // Only bill number QA-0001 rolls back. Any other gets code "500" with the message "already
        // changed".
        HRMServiceHelper.register("hpfs", "IHPFSRollbackService", "dataRollback", a -> "QA-0001".equals(((Map<?, ?>) a[0]).get("billNo"))
                ? Map.of("code", 200) : Map.of("code", "500", "msg", "already changed"));
        DynamicObject bill = QuitExample.putQuitApply();
        IHpfsDataDomainService service = IHpfsDataDomainService.getInstance();

        assertNull(service.dataRollback(bill.getLong("id"), 1001L, "QA-0001"));
        assertEquals("already changed", service.dataRollback(bill.getLong("id"), 1001L, "QA-0002"));
        IQuitRevokeCallBizRpcService.getInstance().callRpcService(new DynamicObject[]{bill, QuitExample.putQuitApply()});

        // The first recorded call carried the bill id, the change action and the bill number as
        // one map.
        assertEquals(Map.of("billId", bill.getLong("id"), "chgaction", 1001L, "billNo", "QA-0001"), HRMServiceHelper.getCalls().get(0).args()[0]);
        // One message is published for the two revoked bills.
        assertEquals(1, HRProducerServiceHelper.getPublished().size());
        Map<String, Object> message = HRProducerServiceHelper.getPublished().get(0);
        assertEquals("MP20230629001090 Li Lei离职单据撤回 2001", message.get("msgPubNo") + " " + message.get("msgTitle") + " " + message.get("actionId"));
        // The message's params hold the rollback result, Base64-serialized.
        assertEquals(Map.of("code", 200), SerializationUtils.deSerializeFromBase64((String) message.get("params")));
        // The third recorded call is the hdm revoke. It lists employee 201 once per bill, since
        // both example bills carry it.
        HRMServiceHelper.Call revoke = HRMServiceHelper.getCalls().get(2);
        assertEquals("hdm.executePersonQuitRevoke" + Map.of("employee_ids", List.of(201L, 201L)), revoke.app() + "." + revoke.method() + revoke.args()[0]);
        HRMServiceHelper.clear();
        // With no stub registered, the rollback returns a message naming the failed rollback call.
        assertTrue(service.dataRollback(bill.getLong("id"), 1001L, "QA-0001").contains("人事事务变动撤回接口调用异常"));
    }

    @Test
    void changeRulesOfActions() {
        DynamicObjectCollection defaults = new DynamicObjectCollection();
        // The stub succeeds only when the action ids include 1001.
        HRMServiceHelper.register("hpfs", "IHPFSNewChgService", "getNewChgRuleByActionIds", a -> ((List<?>) a[0]).contains(1001L)
                ? Map.of("success", true, "data", Map.of(1001L, Map.of("laborrelstatus", defaults))) : Map.of("success", false));
        IHpfsDataDomainService service = IHpfsDataDomainService.getInstance();

        assertEquals(Map.of(1001L, Map.of("laborrelstatus", defaults)), service.getNewChgRuleByActionIds(List.of(1001L)));
        // A failed lookup gives an empty map.
        assertEquals(Map.of(), service.getNewChgRuleByActionIds(List.of(7L)));
        // The default values are the very collection the stub returned, not a copy.
        assertSame(defaults, service.gettNewChgRuleMapDefultValues(1001L, "laborrelstatus"));
        assertNull(service.gettNewChgRuleMapDefultValues(1001L, "quittype"));
        // An unknown action gives an empty collection instead of null.
        assertEquals(0, service.gettNewChgRuleMapDefultValues(7L, "laborrelstatus").size());
        assertEquals(Map.of(), service.getNewChgRuleByActionIds(List.of()));
        // These six lookups made five remote calls in all.
        assertEquals(5, HRMServiceHelper.getCalls().size());
    }
}
