/*
 * Checks MessageServiceHelper. With the sms whitelist parameter on, sms reaches only users whose
 * phone is listed and mail only users whose email is listed, and explicit email parameters are
 * narrowed the same way. Plain messages ignore the whitelist. buildMessageUrl joins formId, pkId
 * and extra parameters, and an empty formId raises KDBizException.
 */
package kd.hr.htm.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

import static kd.hr.htm.business.util.SendMessageUtilTest.template;

class MessageServiceHelperTest extends HostTestSupport {

    private static void user(long id, String phone, String email) {
        DynamicObject user = QuitExample.row("bos_user", id, "u" + id);
        user.set("enable", "1");
        user.set("phone", phone);
        user.set("email", email);
        new HRBaseServiceHelper("bos_user").updateOne(user);
    }

    private static MessageInfo send(String template, List<Long> users, Map<String, Object> params) {
        // User ids are copied into a mutable list; null is passed through for the address-only
        // send.
        MessageInfo message = MessageServiceHelper.buildMessageInfo(1L, template, users == null ? null : new ArrayList<>(users), "QA-0001", null);
        message.setParams(params);
        MessageServiceHelper.sendMessage(message);
        // Returns the message most recently handed to the message center.
        return MessageCenterServiceHelper.getSentMessages().get(MessageCenterServiceHelper.getSentMessages().size() - 1);
    }

    @Test
    void smsAndMailReachOnlyTheWhiteListWhenItIsOn() {
        // The map is mutable so the whitelist can be turned off mid-test; the hpfs stub reads it
        // on every call.
        Map<String, String> params = new HashMap<>(Map.of("sms_whitelist_enable", "true", "sms_whitelist_str", "13800001111,a@x.com"));
        HRMServiceHelper.register("hpfs", "IHPFSDevParamConfigService", "queryBusinessValueByBusinessKey", a -> params.get(a[0]));
        template("sms_t", "htm_quitapplybasebill", "sms", "t", "c");
        template("mail_t", "htm_quitapplybasebill", "email", "t", "c");
        template("msg_t", "htm_quitapplybasebill", "message", "t", "c");
        user(20L, "13800001111", "b@x.com");
        user(21L, "13900002222", "a@x.com");
        // A user with neither phone nor email can match no whitelist entry.
        user(22L, null, null);
        List<Long> all = List.of(20L, 21L, 22L);

        assertEquals(List.of(20L), send("sms_t", all, null).getUserIds());
        assertEquals(List.of(21L), send("mail_t", all, null).getUserIds());
        assertEquals(all, send("msg_t", all, null).getUserIds());
        Map<String, Object> addresses = new HashMap<>(Map.of("email", List.of("a@x.com", "c@x.com")));
        // Of the two explicit addresses, only the listed one survives.
        assertEquals(List.of("a@x.com"), send("mail_t", null, addresses).getParams().get("email"));

        params.put("sms_whitelist_enable", "false");
        // With the whitelist off, sms reaches every user again.
        assertEquals(all, send("sms_t", all, null).getUserIds());
        // The bill number given to buildMessageInfo is kept as the nest bill number.
        assertEquals("QA-0001", MessageCenterServiceHelper.getSentMessages().get(0).getNestBillno());
    }

    @Test
    void urlThatCannotBeBuiltIsAnError() {
        // Even with a null second argument, the URL is built from formId, pkId and each extra
        // parameter.
        assertEquals("http://localhost:8080/ierp/?formId=htm_quitapply&pkId=5&a=1",
                MessageServiceHelper.buildMessageUrl("htm_quitapply", null, 5L, Map.of("a", 1)));
        assertEquals("formId is empty",
                assertThrows(KDBizException.class, () -> MessageServiceHelper.buildMessageUrl("", "m", 5L, null)).getMessage());
    }
}
