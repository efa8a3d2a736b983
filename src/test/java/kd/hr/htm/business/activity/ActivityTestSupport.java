package kd.hr.htm.business.activity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

/**
 * The host's part for the hand-over activity jobs: a submitted bill of one person, the users who handle
 * its tasks, and the HR common services (hrcs) that keep activity plans and activity tasks.
 */
public abstract class ActivityTestSupport extends HostTestSupport {

    protected static final String[] PAGES = {"htm_workhandover", "htm_interviewhandle", "htm_certifymange",
            "htm_filetransletterhandle", "htm_admintroletter"};

    protected long billId;

    @BeforeEach
    void putBillAndHrcs() {
        billId = QuitExample.putQuitApply().getLong("id");
        change("htm_quitapply", billId, "billstatus", "B");
        for (long user = 10; user <= 12; user++) {
            change("bos_user", QuitExample.row("bos_user", user, "user" + user).getLong("id"), "number", "U" + user);
        }
        change("bos_devportal_bizapp", QuitExample.row("bos_devportal_bizapp", 2L, "htm").getLong("id"), "number", "htm");
        // the plan of the bill's workflow: the one stored
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "getActivitySchemeFromWorkflow", a -> {
            Map<String, Object> answer = new HashMap<>();
            answer.put("success", true);
            answer.put("data", new HRBaseServiceHelper("hrcs_activityscheme").queryOne((String) a[1], (QFilter) null));
            return answer;
        });
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "getActivityTasks", a -> {
            DynamicObjectCollection tasks = new DynamicObjectCollection();
            tasks.addAll(Arrays.asList(new HRBaseServiceHelper("hrcs_activityins").query((String) a[0], new QFilter[] {(QFilter) a[1]})));
            return tasks;
        });
        for (String method : new String[] {"consentTask", "batchTransferTask", "batchAssignTask", "batchTerminateTask", "batchRevocation"}) {
            answer(method, null, null);
        }
    }

    /** Registers what hrcs answers the method: success, or the error code (for the task id, if given). */
    protected static void answer(String method, String error, String taskId) {
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", method, a -> {
            OperationResult result = new OperationResult();
            result.setSuccess(error == null);
            if (error != null) {
                OperateErrorInfo info = new OperateErrorInfo(error, null, null);
                if (taskId != null) {
                    info.getErrorCustInfos().put("id", taskId);
                }
                result.addErrorInfo(info);
            }
            return result;
        });
    }

    /** Stores the activity plan with one activity a page (activity ids 900, 901, ...). */
    protected static void plan(String... pages) {
        DynamicObject plan = new HRBaseServiceHelper("hrcs_activityscheme").generateEmptyDynamicObject();
        for (int i = 0; i < pages.length; i++) {
            DynamicObject entry = plan.getDynamicObjectCollection("actschemeentry").addNew();
            entry.set("activity", activity(900L + i, pages[i]));
            DynamicObject bizObj = new HRBaseServiceHelper("bos_entityobject").generateEmptyDynamicObject();
            bizObj.set("id", 800L + i);
            bizObj.set("number", pages[i]);
            entry.getDynamicObjectCollection("actinfo").addNew().set("actbizobj", bizObj);
        }
        new HRBaseServiceHelper("hrcs_activityscheme").saveOne(plan);
    }

    protected static long activity(long id, String name) {
        change("hrcs_activity", QuitExample.row("hrcs_activity", id, name).getLong("id"), "app", 2L);
        return id;
    }

    /** Stores an activity task of the bill bound to the form, handled by these users. */
    protected long task(long id, String form, String taskStatus, long... handlers) {
        DynamicObject task = new HRBaseServiceHelper("hrcs_activityins").generateEmptyDynamicObject();
        task.set("id", id);
        task.set("bindbizkey", form);
        task.set("bizbillid", String.valueOf(billId));
        task.set("biznum", "QA-0001");
        task.set("bizkey", "htm_quitapply");
        task.set("taskstatus", taskStatus);
        task.set("activity", activity(950L, "Hand over"));
        for (long handler : handlers) {
            task.getDynamicObjectCollection("handlers").addNew().set("fbasedataid", handler);
        }
        new HRBaseServiceHelper("hrcs_activityins").saveOne(task);
        return id;
    }

    /** Stores an activity record of the bill (the form's status field, activity 900) and binds the task to it. */
    protected long record(String form, String statusField, String status, Long task) {
        DynamicObject record = new HRBaseServiceHelper(form).generateEmptyDynamicObject();
        record.set("quitapply", billId);
        record.set("person", 101L);
        record.set("createtime", new Date());
        record.set("activity", activity(900L, "Hand over"));
        record.set(statusField, status);
        record.set("activityins", task);
        new HRBaseServiceHelper(form).saveOne(record);
        if (task != null) {
            change("hrcs_activityins", task, "bindbizbillid", record.getString("id"));
        }
        return record.getLong("id");
    }

    /** Sets the stored row's field, as a form saving it would. */
    protected static void change(String entity, long id, String field, Object value) {
        DynamicObject row = load(entity, id);
        row.set(field, value);
        new HRBaseServiceHelper(entity).updateOne(row);
    }

    /** The messages sent: template, receivers and record id of each. */
    protected static List<String> sent() {
        return MessageCenterServiceHelper.getSentMessages().stream().map(m -> m.getTemplateNumber() + m.getUserIds() + m.getBizDataId()).toList();
    }

    protected static HRMServiceHelper.Call lastCall(String method) {
        return HRMServiceHelper.getCalls().stream().filter(c -> c.method().equals(method)).reduce((a, b) -> b).orElse(null);
    }
}
