/*
 * Tests of the quit effect service in three modes: a single effect, automatic effect driven by the
 * rule engine, and manual effect of confirmed bills. A successful effect sets the bill's statuses
 * and leaves one quit file for the employee. It also disables the person's position, sends the
 * htm_quiteffect message and publishes an effect message. Finally it queues a person change on
 * hpfs_perchg_queue that names htm_perchg_result_queue for the result.
 */
package kd.hr.htm.business.domain.service.impl.resignation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.common.enums.ResultStatusEnum;
import kd.hr.htm.example.QuitExample;

class EffectQuitServiceImplTest extends HostTestSupport {

    /**
     * Stores a new example bill with billstatus D, applies the name/value pairs in order, and
     * reloads it. An odd number of arguments runs past the array's end.
     */
    private static DynamicObject bill(Object... fields) {
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("billstatus", "D");
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        return new HRBaseServiceHelper("htm_quitapply").queryOne("", bill.getLong("id"));
    }

    @Test
    void effectResignsWritesTheQuitFileAndSendsThePersonChange() {
        QuitExample.registerAnswers();
        // The employee's current position 901 is what disableDarkPosition must receive.
        DynamicObject position = new HRBaseServiceHelper("hrpi_empposorgrel").generateEmptyDynamicObject();
        position.set("employee", 201L);
        position.set("datastatus", "1");
        position.set("businessstatus", "1");
        position.set("iscurrentversion", true);
        position.set("position_id", 901L);
        new HRBaseServiceHelper("hrpi_empposorgrel").saveOne(position);
        // An existing file for the employee; the later count of exactly one shows that no second
        // file is added beside it.
        DynamicObject oldFile = new HRBaseServiceHelper("htm_quitfileinfo").generateEmptyDynamicObject();
        oldFile.set("employee", 201L);
        new HRBaseServiceHelper("htm_quitfileinfo").saveOne(oldFile);
        DynamicObject bill = bill("isviewflow", true, "aemail", "li@example.com", "lastworkdate", new Date());

        assertEquals(ResultStatusEnum.SUCCESS, IEffectQuitService.getInstance().effectQuit(bill).item1);

        DynamicObject stored = load("htm_quitapply", bill.getLong("id"));
        // After the effect: quitstatus "1", isconfirmed "1" and billstatus C.
        assertEquals("1:1:C", stored.getString("quitstatus") + ":" + stored.getString("isconfirmed") + ":" + stored.getString("billstatus"));
        DynamicObject[] files = new HRBaseServiceHelper("htm_quitfileinfo").query("", null);
        assertEquals(1, files.length);
        assertEquals(bill.getLong("id") + ":" + HRDateTimeUtils.format(bill.getDate("lastworkdate")),
                files[0].getLong("quitapply.id") + ":" + HRDateTimeUtils.format(files[0].getDate("lastworkdate")));
        assertEquals(List.of(Map.of("position", 901L)), HRMServiceHelper.getCalls().stream()
                .filter(c -> c.method().equals("disableDarkPosition")).findFirst().get().args()[0]);
        assertEquals("htm_quiteffect", MessageCenterServiceHelper.getSentMessages().get(0).getTemplateNumber());
        assertEquals("MP20220926002002", HRProducerServiceHelper.getPublished().get(0).get("msgPubNo"));
        JSONObject sent = JSONObject.parseObject((String) MQFactory.getPublished("hpfs_perchg_queue").get(0));
        JSONObject info = sent.getJSONObject("billdata").getJSONArray("bizInfoList").getJSONObject(0);
        assertEquals("1020 htm_perchg_result_queue", sent.get("operatetype") + " " + sent.getJSONObject("billdata").get("resultCallBackQueue"));
        // The person change carries bill id, action 1001 and employee 201, with bsed on the bill's
        // quiteffectdate day.
        assertEquals(bill.getLong("id") + ":1001:201:" + HRDateTimeUtils.format(stored.getDate("quiteffectdate"), "yyyy-MM-dd"),
                info.getLong("billId") + ":" + info.getLong("actionId") + ":" + info.getLong("oldEmployeeId") + ":"
                        + HRDateTimeUtils.format(info.getDate("bsed"), "yyyy-MM-dd"));
    }

    @Test
    void unconfirmedBillsAreEffectedOnlyWhereTheRuleEngineSaysSo() {
        QuitExample.registerAnswers();
        DynamicObject yes = bill();
        DynamicObject no = bill();
        DynamicObject failed = bill();
        // Answers each request by its serialNumber (the bill id). The failed bill gets code 500,
        // and the others get 200 with iseffect "true" only for yes.
        HRMServiceHelper.register("brm", "IBRMRuleService", "batchCallRuleEngineDif", a -> ((List<Map<String, Object>>) a[0]).stream().map(r -> {
            Object serial = r.get("serialNumber");
            return serial.equals(failed.getString("id")) ? Map.of("responseCode", "500", "serialNumber", serial) : Map.of("responseCode", "200",
                    "serialNumber", serial, "policyResults", List.of(Map.of("ruleResults", List.of(Map.of("matchResults",
                            Map.of("iseffect", String.valueOf(serial.equals(yes.getString("id"))))))))); }).toList());

        IEffectQuitService.getInstance().autoEffectQuit(new DynamicObject[]{yes, no, failed});

        // Only yes is effected; the false answer and the failed call both leave quitstatus "0".
        assertEquals("1", load("htm_quitapply", yes.getLong("id")).getString("quitstatus"));
        assertEquals("0", load("htm_quitapply", no.getLong("id")).getString("quitstatus"));
        assertEquals("0", load("htm_quitapply", failed.getLong("id")).getString("quitstatus"));
    }

    @Test
    void manualEffectReportsBillMissingMustInputAndSkipsBillNotDue() {
        // missing lacks aempgroup; notDue's contract ends tomorrow.
        DynamicObject missing = bill("isconfirmed", "1", "aempgroup", null);
        DynamicObject notDue = bill("isconfirmed", "1", "contractenddate", HRDateTimeUtils.addDay(new Date(), 1L));

        Map<Long, Tuple<ResultStatusEnum, String>> result = IEffectQuitService.getInstance().manualEffectQuit(new DynamicObject[]{missing, notDue});

        // Only the missing bill appears in the result, as ERROR. The bill that is not due is
        // skipped without an entry, neither bill is effected, and nothing is queued.
        assertEquals(List.of(missing.getLong("id")), List.copyOf(result.keySet()));
        assertEquals(ResultStatusEnum.ERROR, result.get(missing.getLong("id")).item1);
        assertEquals("0", load("htm_quitapply", missing.getLong("id")).getString("quitstatus"));
        assertEquals("0", load("htm_quitapply", notDue.getLong("id")).getString("quitstatus"));
        assertEquals(0, MQFactory.getPublished("hpfs_perchg_queue").size());
    }
}
