// Example of the host's part, beside the stand-in host platform: puts one quit application into the stand-in
// store and drives it the way the host would, printing what the module made of it after each step.
package kd.hr.htm.example;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.RecordingMessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.mq.PerChgResultCallBack;
import kd.hr.htm.business.task.EffectQuitTask;
import kd.hr.htm.common.constants.HpfsChgConstants;

public class QuitExample {

    public static void main(String[] args) {
        RequestContext.create(10L, "tenant", "zh_CN");
        registerAnswers();
        long billId = putQuitApply().getLong("id");
        print("put into the store", billId, null);

        IQuitApplyService.getInstance().commitQuitApply(
                new HRBaseServiceHelper("htm_quitapply").loadDynamicObjectArray(new Object[]{billId}));
        print("submitted", billId, "hpfs_chgrecord_queue");

        new EffectQuitTask().execute(RequestContext.get(), new HashMap<>());
        print("effect task run", billId, "hpfs_perchg_queue");

        new PerChgResultCallBack().onMessage("[{\"billId\":" + billId + ",\"success\":true,\"recordId\":1,\"msgSynActionId\":2}]",
                "msg-1", false, new RecordingMessageAcker());
        print("person change succeeded", billId, null);
        HRProducerServiceHelper.getPublished().forEach(message -> System.out.println(
                "  action message " + message.get("msgPubNo") + ": " + message.get("msgTitle")));
    }

    /** What the other HR applications answer on this path. */
    public static void registerAnswers() {
        // the rule engine has no quit guide for this bill's org
        HRMServiceHelper.register("brm", "IBRMRuleService", "batchCallRuleEngine", a -> List.of());
        // the rule engine's quit-effect scene: a bill is effected once its last service day has passed
        HRMServiceHelper.register("brm", "IBRMRuleService", "batchCallRuleEngineDif", a -> ((List<Map<String, Object>>) a[0])
                .stream().map(QuitExample::ruleAnswer).toList());
        // the person's current positions, and the position service that darkens them
        HRMServiceHelper.register("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
                a -> new HRBaseServiceHelper((String) a[2]).query((String) a[0], new QFilter[]{(QFilter) a[1]}));
        HRMServiceHelper.register("hbpm", "IStandardPositionService", "disableDarkPosition", a -> Map.of("code", "200"));
    }

    /** A saved quit application (status A) of one person, whose contract ended yesterday. */
    public static DynamicObject putQuitApply() {
        DynamicObject bill = new HRBaseServiceHelper("htm_quitapply").generateEmptyDynamicObject();
        bill.set("billno", "QA-0001");
        bill.set("name", "Li Lei");
        bill.set("applytype", "0");
        bill.set("billstatus", "A");
        bill.set("quitstatus", "0");
        bill.set("isconfirmed", "0");
        bill.set("contractenddate", HRDateTimeUtils.addDay(new Date(), -1L));
        bill.set("person", row("hrpi_person", 101L, "Li Lei"));
        bill.set("employee", row("hrpi_employee", 201L, "Li Lei"));
        bill.set("depemp", row("hrpi_depemp", 301L, null));
        bill.set("cmpemp", row("hrpi_cmpemp", 401L, null));
        bill.set("org", row("bos_org", 501L, "HQ"));
        bill.set("ahrbu", 501L);
        bill.set("aaffiliateadminorg", row("haos_adminorghr", 601L, "Sales"));
        bill.set("aempgroup", row("hbss_empgroup", 701L, "Staff"));
        DynamicObject affaction = row("hpfs_chgaction", HpfsChgConstants.CHANGE_ACTION_ID_FORMAL, "Quit");
        affaction.set("chgcategory", row("hpfs_chgcategory", 1101L, "Leave"));
        new HRBaseServiceHelper("hpfs_chgaction").saveOne(affaction);
        bill.set("affaction", HpfsChgConstants.CHANGE_ACTION_ID_FORMAL);
        new HRBaseServiceHelper("htm_quitapply").saveOne(bill);
        return bill;
    }

    private static Map<String, Object> ruleAnswer(Map<String, Object> request) {
        Date lastServiceDay = (Date) ((Map<String, Object>) request.get("inputParams")).get("lastserviceday");
        Map<String, Object> match = Map.of("iseffect", String.valueOf(lastServiceDay.before(new Date())));
        return Map.of("responseCode", "200", "serialNumber", request.get("serialNumber"),
                "policyResults", List.of(Map.of("ruleResults", List.of(Map.of("matchResults", match)))));
    }

    /** Saves a row of base data with this id and name, and returns it. */
    public static DynamicObject row(String entity, long id, String name) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        row.set("id", id);
        row.set("name", name);
        new HRBaseServiceHelper(entity).saveOne(row);
        return row;
    }

    private static void print(String step, long billId, String queue) {
        DynamicObject bill = new HRBaseServiceHelper("htm_quitapply").queryOne("billstatus,quitstatus,quiteffectdate,synresult", billId);
        System.out.printf("%-24s billstatus=%s quitstatus=%s quiteffectdate=%s synresult=%s%n", step, bill.getString("billstatus"),
                bill.getString("quitstatus"), HRDateTimeUtils.format(bill.getDate("quiteffectdate"), "yyyy-MM-dd"), bill.getString("synresult"));
        if (queue != null) {
            MQFactory.getPublished(queue).forEach(message -> System.out.println("  published to " + queue + ": " + message));
        }
    }
}
