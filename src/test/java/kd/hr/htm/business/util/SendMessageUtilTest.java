/*
 * Checks SendMessageUtil's senders against in-memory templates and the message center's list of
 * sent messages. template writes a msg_template row whose title and content hold {path}
 * placeholders, which are filled from each bill or task. registerUsers makes the hrpi service map
 * persons to users. The tests cover transfer messages for coop tasks, per-bill and plain messages,
 * the message for an activity instance, and failed person-to-user lookups.
 */
package kd.hr.htm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

public class SendMessageUtilTest extends HostTestSupport {

    /** hrpi: the user of person p is p + 1000. */
    public static void registerUsers() {
        // Every person id in a[0]'s person list maps to the user id + 1000, so person 101 gives
        // user 1101.
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", a -> Map.of("success", true,
                "data", ((Map<String, List<Long>>) a[0]).get("person").stream()
                        .collect(Collectors.toMap(p -> p, p -> Map.of("user", p + 1000)))));
    }

    /** A msg_template row of this number on the entity, with this title and content. */
    public static void template(String number, String entity, String channel, String title, String content) {
        // The row id is the number's hashCode, so writing the same number again rewrites the same
        // row.
        DynamicObject template = QuitExample.row("msg_template", number.hashCode(), number);
        template.set("number", number);
        template.set("msgentity", entity);
        template.set("msgchannel", channel);
        template.set("title", title);
        template.set("content", content);
        new HRBaseServiceHelper("msg_template").updateOne(template);
    }


    private static List<MessageInfo> sent() {
        return MessageCenterServiceHelper.getSentMessages();
    }

    /** A coop task of the bill, on an activity instance with this id and task switch. */
    private static DynamicObject coop(DynamicObject bill, long insId, String taskSwitch) {
        // Binds the instance to htm_workhandover, the form named in the message url. A taskswitch
        // of 2 marks the switched-off case.
        DynamicObject ins = QuitExample.row("hrcs_activityins", insId, null);
        ins.set("bindbizkey", "htm_workhandover");
        ins.set("taskswitch", taskSwitch);
        new HRBaseServiceHelper("hrcs_activityins").updateOne(ins);
        DynamicObject coop = new HRBaseServiceHelper("htm_coophandle").generateEmptyDynamicObject();
        coop.set("quitapply", bill.getLong("id"));
        coop.set("activity", QuitExample.row("hrcs_activity", 70L, "Handover"));
        coop.set("activityins", insId);
        new HRBaseServiceHelper("htm_coophandle").saveOne(coop);
        return load("htm_coophandle", coop.getLong("id"));
    }

    @Test
    void transferMessageGoesToEveryTaskThatIsNotSkipped() {
        template("htm_coop_transfer", "htm_coophandle", "message", "{activity.name}", "Hand over {quitapply.name}");
        DynamicObject bill = QuitExample.putQuitApply();
        // Four tasks on instances 1 to 4, of which only instance 3 has taskswitch 2.
        DynamicObject[] coops = {coop(bill, 1L, "1"), coop(bill, 2L, "1"), coop(bill, 3L, "2"), coop(bill, 4L, "1")};

        // the transfer of task 2 failed; task 3 is switched off
        SendMessageUtil.sendMsgByUser(coops, List.of(20L), "htm_coop_transfer", Map.of(2L, "failed"));

        // Task 2 is left out for its entry in the failure map and task 3 for its switch, so
        // messages go to tasks 1 and 4 in that order.
        assertEquals(List.of(coops[0].getLong("id"), coops[3].getLong("id")), sent().stream().map(MessageInfo::getBizDataId).toList());
        MessageInfo message = sent().get(1);
        // The title comes from filling {activity.name} and the content from {quitapply.name}. The
        // name Li Lei is the one putQuitApply gives the bill.
        assertEquals("Handover", message.getMessageTitle().toString());
        assertEquals("Hand over Li Lei", message.getMessageContent().toString());
        assertEquals(List.of(20L), message.getUserIds());
        assertEquals(bill.getLong("id"), message.getNestBillId());
        // The url opens the instance's bound form on the task's own id.
        assertEquals("http://localhost:8080/ierp/?formId=htm_workhandover&pkId=" + coops[3].getLong("id"), message.getContentUrl());
    }

    @Test
    void billMessagesAreFilledPerBillAndReachThePersonsUsers() {
        registerUsers();
        template("htm_quitapply_term", "htm_quitapplybasebill", "message", "{billno} ended", "{name} on {contractenddate}");
        DynamicObject first = QuitExample.putQuitApply();
        DynamicObject second = QuitExample.putQuitApply();
        second.set("billno", "QA-0002");
        new HRBaseServiceHelper("htm_quitapply").updateOne(second);
        DynamicObject[] bills = {first, second};

        // sendMsg sends one message per bill (indices 0 and 1) and sendMessageWithUrl two more (2
        // and 3). sendMessage sends one (4), which makes five in all.
        SendMessageUtil.sendMsg(bills, List.of(101L, 102L), "htm_quitapply_term");
        SendMessageUtil.sendMessageWithUrl(bills, List.of(103L), "htm_quitapply_term", "pc", "mob");
        SendMessageUtil.sendMessage("Title", "Body", List.of(104L));

        assertEquals(5, sent().size());
        assertEquals(List.of("QA-0001 ended", "QA-0002 ended"), sent().subList(0, 2).stream().map(m -> m.getMessageTitle().toString()).toList());
        // Dates in the content are written as yyyy-MM-dd.
        assertEquals("Li Lei on " + kd.hr.hbp.common.util.HRDateTimeUtils.format(first.getDate("contractenddate"), "yyyy-MM-dd"),
                sent().get(0).getMessageContent().toString());
        assertEquals(second.getLong("id"), sent().get(1).getNestBillId());
        // Persons 101 and 102 become users 1101 and 1102 through registerUsers.
        assertEquals(List.of(1101L, 1102L), sent().get(0).getUserIds());
        // Messages from sendMessageWithUrl are read through getTitle rather than getMessageTitle.
        // They carry the last argument as their mobile url.
        assertEquals("QA-0002 ended", sent().get(3).getTitle());
        assertEquals(List.of(1103L), sent().get(3).getUserIds());
        assertEquals("mob", sent().get(3).getMobContentUrl());
        // The plain message also goes through the person-to-user lookup, so person 104 becomes
        // user 1104.
        assertEquals("Body", sent().get(4).getContent());
        assertEquals(List.of(1104L), sent().get(4).getUserIds());
    }

    @Test
    void activityMessageTakesTheTemplatesChannelAndTheTasksBill() {
        template("htm_certify_trigger", "htm_certifymange", "sms", "t", "c");
        // The instance is never stored, so sendMessageById reads biznum and bizbillid from the
        // object it is passed. The string 42 becomes the nest bill id 42.
        DynamicObject ins = QuitExample.row("hrcs_activityins", 5L, null);
        ins.set("biznum", "QA-0001");
        ins.set("bizbillid", "42");

        // The tuple supplies the title, and the last argument becomes the message's biz data id.
        SendMessageUtil.sendMessageById(Tuple.create("Certificate", "Ready"), "url", new ArrayList<>(List.of(20L)),
                "htm_certify_trigger", ins, 7L);

        MessageInfo message = sent().get(0);
        assertEquals("Certificate", message.getMessageTitle().toString());
        // The notify type is the template's channel, and the entity number is its msgentity.
        assertEquals("sms", message.getNotifyType());
        assertEquals("htm_certifymange", message.getEntityNumber());
        assertEquals("QA-0001", message.getNestBillno());
        assertEquals(42L, message.getNestBillId());
        assertEquals(7L, message.getBizDataId());
    }

    @Test
    void personsWithoutUsersGiveNoUserIds() {
        // Both a failed answer and a successful one without data make the lookup return null
        // rather than an empty list.
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", a -> Map.of("success", false));
        assertNull(SendMessageUtil.getBosUserIdsByPersonIds(List.of(101L)));
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", a -> Map.of("success", true));
        assertNull(SendMessageUtil.getBosUserIdsByPersonIds(List.of(101L)));
    }
}
