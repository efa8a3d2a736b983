/*
 * Checks that sending quit guides for a batch of bills sends a message only for the bill whose
 * business unit the stubbed rule engine matches. The test registers message users and a template,
 * then stubs the rule service. It stores two quit bills under different orgs, passes both base
 * bills to the guide service in one call, and reads the message center's sent list.
 */
package kd.hr.htm.business.domain.service.impl.config.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.config.guide.IQuitGuideService;
import kd.hr.htm.example.QuitExample;

import static kd.hr.htm.business.util.SendMessageUtilTest.registerUsers;
import static kd.hr.htm.business.util.SendMessageUtilTest.template;

class QuitGuideServiceTest extends HostTestSupport {

    @Test
    void guideThatTheRuleEnginePicksIsSentToTheBillsPerson() {
        registerUsers();
        // The {name} placeholders in title and content are filled from the guide row's name, so
        // "Guide {name}" becomes "Guide Leaving HQ".
        template("htm_quitguidepc_submit", "htm_quitguide", "message", "Guide {name}", "Read {name} first");
        DynamicObject guide = QuitExample.row("htm_quitguide", 900L, "Leaving HQ");
        // the rule engine: bills of business unit HQ01 get the guide, others only an empty default
        HRMServiceHelper.register("brm", "IBRMRuleService", "batchCallRuleEngine", a -> List.of(Map.of(
                "responseCode", "200", "policyResults", List.of("HQ01".equals(((Map<?, ?>) a[0]).get("buNumber"))
                        ? Map.of("ruleResults", List.of(Map.of("matchResults", Map.of("guide", guide))))
                        : Map.of("ruleResults", List.of(), "defaultResults", Map.of())))));
        // This bill keeps the example's org 501, and the next lines change that org's number to
        // HQ01 so the stub returns the guide for it.
        DynamicObject hq = QuitExample.putQuitApply();
        DynamicObject org = load("bos_org", 501L);
        org.set("number", "HQ01");
        new HRBaseServiceHelper("bos_org").updateOne(org);
        // This bill is moved to a new org 502 and stored, so its business unit number is not HQ01
        // and the stub gives it only an empty default.
        DynamicObject other = QuitExample.putQuitApply();
        other.set("org", QuitExample.row("bos_org", 502L, "Branch"));
        new HRBaseServiceHelper("htm_quitapply").updateOne(other);

        // Both ids are loaded in one array, so the service sees the whole batch at once.
        IQuitGuideService.getInstance().sendGuideMsg(new HRBaseServiceHelper("htm_quitapplybasebill")
                .loadDynamicObjectArray(new Object[]{hq.getLong("id"), other.getLong("id")}));

        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        // One message, not two: the bill with no rule results and an empty default gets nothing.
        assertEquals(1, sent.size());
        MessageInfo message = sent.get(0);
        assertEquals("Guide Leaving HQ", message.getMessageTitle().toString());
        assertEquals("Read Leaving HQ first", message.getMessageContent().toString());
        assertEquals(List.of(1101L), message.getUserIds());
        assertEquals(hq.getLong("id"), message.getNestBillId());
        // The link opens htm_quitguide_context on 900, the key given to the guide row above.
        assertEquals("http://localhost:8080/ierp/?formId=htm_quitguide_context&pkId=900", message.getContentUrl());
    }
}
