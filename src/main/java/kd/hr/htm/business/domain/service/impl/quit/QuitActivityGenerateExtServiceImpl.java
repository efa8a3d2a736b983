/*
 * Creates and drives the activity records of quit applications: file-transfer letters and
 * administrative introduction letters. initAllActivities asks the workflow service for each
 * application's activity scheme. For each scheme entry whose business-object number is one of the
 * two known pages, it builds an unsaved record, then saves all records and the applications
 * together in a background transaction. initFileTransLetter and initAdminTroLetter later stamp an
 * existing record with an activity instance, a trigger time and a deadline, update the application
 * and notify the task handlers. Terminate, unsubmit and reject share one routine that ends the
 * letters before asking the workflow service to terminate their tasks.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.htm.business.domain.repository.AdminTroLetterRepository;
import kd.hr.htm.business.domain.repository.FileTransLetterRepository;
import kd.hr.htm.business.domain.repository.IDomainRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.business.util.MessageTemplateParser;
import kd.hr.htm.business.util.SendMessageUtil;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.ActivityTypeEnum;
import kd.hr.htm.common.utils.ObjectUtils;

import org.apache.commons.lang3.tuple.Pair;

public class QuitActivityGenerateExtServiceImpl implements IQuitActivityGenerateExtService {

    private static final Log LOGGER = LogFactory.getLog(QuitActivityGenerateExtServiceImpl.class);

    private static final String ACTIVITY_ID = "activityId";

    private static final String INSTANCE_ID = "instanceId";

    private static final String BIZ_BILL_ID = "bizBillId";

    private static final String BIND_BIZ_KEY = "bindBizKey";

    private static final String SLA = "sla";

    @Override
    public void initAllActivities(DynamicObject[] quitApplyDys) {
        // The work runs once on a pool thread, so the caller returns before anything is saved and
        // never sees a failure; errors are only logged.
        ThreadPools.executeOnce("kd.hr.htm.business.domain.service.impl.quit.QuitActivityGenerateExtServiceImpl", () -> {
            // Keyed by business-object number; each value pairs a collection that gathers new
            // records across all applications with the repository that saves them, so each
            // repository is called once per batch.
            Map<String, Pair<DynamicObjectCollection, IDomainRepository>> activityPairMap = Maps.newHashMapWithExpectedSize(16);
            activityPairMap.put("htm_filetransletterhandle", Pair.of(new DynamicObjectCollection(), FileTransLetterRepository.getInstance()));
            activityPairMap.put("htm_admintroletter", Pair.of(new DynamicObjectCollection(), AdminTroLetterRepository.getInstance()));
            for (DynamicObject quitApplyDy : quitApplyDys) {
                // Stores the scheme id returned by initAllActivity, or 0 when no scheme was found
                // for this application.
                quitApplyDy.set("activityplan", initAllActivity(quitApplyDy, activityPairMap));
            }
            // Letters and applications are saved in one transaction, so a failure rolls back both;
            // the exception is logged and not rethrown because no caller waits on this thread.
            TXHandle txHandle = TX.required();
            try {
                for (Map.Entry<String, Pair<DynamicObjectCollection, IDomainRepository>> entityEntry : activityPairMap.entrySet()) {
                    Pair<DynamicObjectCollection, IDomainRepository> pair = entityEntry.getValue();
                    // A page with no new records is skipped, so its repository is not called with
                    // an empty collection.
                    if (CollectionUtils.isEmpty(pair.getLeft())) {
                        continue;
                    }
                    IDomainRepository iDomainRepository = pair.getRight();
                    iDomainRepository.save(pair.getLeft());
                }
                QuitApplyHelper.getInstance().save(quitApplyDys);
            } catch (Exception exception) {
                LOGGER.error(exception);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
        });
    }

    /**
     * Walks the scheme's entries and adds one unsaved record to the matching collection in the map
     * for each entry whose page number is a key; other entries are ignored. For example, a scheme
     * with an admin-letter entry and an entry for an unknown page adds one record. The scheme id
     * is returned even when no record was produced.
     */
    @Override
    public Long generateActivity(DynamicObject quitApplyDy, DynamicObject activityPlan, Map<String, Pair<DynamicObjectCollection, IDomainRepository>> activityPairMap) {
        DynamicObjectCollection entityCol = activityPlan.getDynamicObjectCollection("actschemeentry");
        Long id = activityPlan.getLong("id");
        for (DynamicObject dy : entityCol) {
            Long activityId = dy.getLong("activity.id");
            String pageNumber = getActivityPageNumber(dy);
            if (activityPairMap.containsKey(pageNumber)) {
                Pair<DynamicObjectCollection, IDomainRepository> pair = activityPairMap.get(pageNumber);
                DynamicObject obj = null;
                // Admin letters differ from the others only in being marked effective on creation.
                if ("htm_admintroletter".equals(pageNumber)) {
                    obj = generateAdminTroLetter(activityId, quitApplyDy, pair.getRight());
                } else {
                    obj = generateAct(activityId, quitApplyDy, pair.getRight());
                }
                pair.getLeft().add(obj);
            }
        }
        return id;
    }

    /**
     * The effective flag set here is what initAdminTroLetter and the termination lookup filter on,
     * so an unflagged letter would never be triggered or terminated.
     */
    private DynamicObject generateAdminTroLetter(Long activityId, DynamicObject quitApplyDy, IDomainRepository domainRepository) {
        DynamicObject adminTroLetter = domainRepository.generateEmptyDynamicObject();
        initActivityCommonField(adminTroLetter, quitApplyDy);
        adminTroLetter.set("activity", activityId);
        adminTroLetter.set("iseffective", Boolean.TRUE);
        return adminTroLetter;
    }

    /**
     * Any exception from the workflow service, or a response without success, leaves the plan
     * null. The application then gets 0, and the other applications in the batch still proceed.
     */
    private Long initAllActivity(DynamicObject quitApplyDy,
        Map<String, Pair<DynamicObjectCollection, IDomainRepository>> activityPairMap) {
        DynamicObject activityPlan = null;
        try {
            // 获取工作流中的活动方案
            Map<String, Object> planInfo = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService",
                "getActivitySchemeFromWorkflow", new Object[] {quitApplyDy, "id,actschemeentry.activity,actschemeentry.activity,actschemeentry.actinfo.actbizobj"});
            // Only a response whose success flag is exactly Boolean TRUE yields a plan; a missing
            // or false flag is treated like no scheme.
            if (Objects.nonNull(planInfo) && Boolean.TRUE.equals(planInfo.get("success"))) {
                activityPlan = (DynamicObject)planInfo.get("data");
            }
        } catch (Exception exception) {
            String message = MessageFormat.format("QuitActivityGenerateExtServiceImpl.initAllActivity error:{0}", quitApplyDy.getLong("id"));
            LOGGER.error(message, exception);
        }
        // 查不到活动方案直接返回
        if (activityPlan == null) {
            return 0L;
        }
        return generateActivity(quitApplyDy, activityPlan, activityPairMap);
    }

    @Override
    public Long initFileTransLetter(DynamicObject applyDy, Long activityId, Long activityInsId, int sla) {
        Long quitApplyId = applyDy.getLong("id");
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyId);
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter statusFilter = new QFilter("filetranstatus", "<>", ActivityStatusEnum.TERMINATED.getStatus());
        DynamicObject fileTransLetterDy =
            FileTransLetterRepository.getInstance().queryOne("deadline,activity,filetranstatus,activityins,triggertime, person",
                new QFilter[] {quitApplyFilter, activityFilter, statusFilter});
        if (!HRObjectUtils.isEmpty(fileTransLetterDy)) {
            fileTransLetterDy.set("filetranstatus", ActivityStatusEnum.PENDING.getStatus());
            fileTransLetterDy.set("activityins", activityInsId);
            Date date = new Date();
            fileTransLetterDy.set("triggertime", date);
            fileTransLetterDy.set("deadline", HRDateTimeUtils.addHour(date, sla));
            // The application carries its own copy of the letter status, kept in step with the
            // letter in the same transaction.
            applyDy.set("filetranstatus", ActivityStatusEnum.PENDING.getStatus());
            // The rethrow after rollback means a failed update leaves both rows unchanged and no
            // trigger message is sent.
            TXHandle txHandle = TX.required();
            try {
                FileTransLetterRepository.getInstance().update(new DynamicObject[] {fileTransLetterDy});
                QuitApplyHelper.getInstance().update(applyDy);
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error(exception);
                throw exception;
            } finally {
                txHandle.close();
            }
            // Sent after the transaction closes; a rolled-back update is rethrown before it.
            sendTriggerMsg("htm_filetransletter_trigger", ActivityTypeEnum.FILETRANSLETTER, fileTransLetterDy);
        }
        Long fileTransLetterId = fileTransLetterDy == null ? null : fileTransLetterDy.getLong("id");
        LOGGER.info(MessageFormat.format("QuitActivityGenerateExtServiceImpl.initInterview--end--quitApplyId={0},activityId={1},fileTransLetterId={2}", quitApplyId, activityId,
            fileTransLetterId));
        return fileTransLetterId;
    }

    @Override
    public void terminateActivity(DynamicObject quitApplyDy) {
        List<Long> activityInsList = terminateActivityWithStatus(quitApplyDy, ActivityStatusEnum.TERMINATED.getStatus());
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchTerminateTask",
            new Object[] {activityInsList, "Quit Apply Terminated"});
    }

    @Override
    public void unSubmitActivity(DynamicObject quitApplyDy) {
        // Unlike terminateActivity, the application's two status fields get a single space, while
        // the letters themselves are still set terminated or ineffective.
        List<Long> activityInsList = terminateActivityWithStatus(quitApplyDy, " ");
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchTerminateTask",
            new Object[] {activityInsList, "Quit Apply unSubmit"});
    }

    @Override
    public void rejectActivity(DynamicObject quitApplyDy) {
        // Same path as unSubmitActivity; only the reason text passed to the workflow service
        // differs.
        List<Long> activityInsList = terminateActivityWithStatus(quitApplyDy, " ");
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchTerminateTask",
            new Object[] {activityInsList, "Quit Apply Rejected"});
    }

    @Override
    public Long initAdminTroLetter(DynamicObject applyDy, Long activityId, Long activityInsId, int sla) {
        Long quitApplyId = applyDy.getLong("id");
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyId);
        QFilter statusFilter = new QFilter("iseffective", "=", Boolean.TRUE);
        DynamicObject adminTroLetter =
            AdminTroLetterRepository.getInstance().queryOne("deadline,activity,activityins,triggertime", new QFilter[] {quitApplyFilter, statusFilter});
        if (!HRObjectUtils.isEmpty(adminTroLetter)) {
            Date date = new Date();
            adminTroLetter.set("triggertime", date);
            adminTroLetter.set("deadline", HRDateTimeUtils.addHour(date, sla));
            adminTroLetter.set("activityins", activityInsId);
            applyDy.set("admintrostatus", ActivityStatusEnum.PENDING.getStatus());
            TXHandle txHandle = TX.required();
            try {
                AdminTroLetterRepository.getInstance().updateDataOne(adminTroLetter);
                QuitApplyHelper.getInstance().update(applyDy);
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error(exception);
                throw exception;
            } finally {
                txHandle.close();
            }
            // sendTriggerMsg builds no link for admin letters, so handlers get the message without
            // a URL.
            sendTriggerMsg("htm_admintroletter_trigger", ActivityTypeEnum.ADMINTROLETTER, adminTroLetter);
        }
        Long adminTroLetterId = adminTroLetter == null ? null : adminTroLetter.getLong("id");
        LOGGER.info(MessageFormat.format("QuitActivityGenerateExtServiceImpl.initAdminTroLetter--end--quitApplyId={0},activityId={1},coopHandleId={2}", quitApplyId, activityId,
            adminTroLetterId));
        return adminTroLetterId;
    }

    private String getActivityPageNumber(DynamicObject activity) {
        // Assumes each scheme entry has at least one actinfo row; only the first row's
        // business-object number is used.
        DynamicObject actInfoDy = activity.getDynamicObjectCollection("actinfo").get(0);
        return actInfoDy.getString("actbizobj.number");
    }

    /**
     * Other activities get only the common fields and the activity id; no status is set here.
     */
    private DynamicObject generateAct(Long activityId, DynamicObject quitApplyDy, IDomainRepository iDomainRepository) {
        DynamicObject activityDy = iDomainRepository.generateEmptyDynamicObject();
        initActivityCommonField(activityDy, quitApplyDy);
        activityDy.set("activity", activityId);
        return activityDy;
    }

    private DynamicObject buildAdmIntroLetterTermination(DynamicObject quitApplyDy) {
        // Only id, activityins and iseffective are loaded, which is enough for the later update to
        // flip the flag.
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyDy.getLong("id"));
        QFilter statusFilter = new QFilter("iseffective", "=", Boolean.TRUE);
        return AdminTroLetterRepository.getInstance().queryOne("id,activityins,iseffective", new QFilter[] {quitApplyFilter, statusFilter});
    }

    private DynamicObject[] buildFileTransLetterTermination(DynamicObject quitApplyDy) {
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyDy.getLong("id"));
        // Every letter of the application not yet terminated is loaded and marked terminated in
        // memory; the caller saves them inside its transaction.
        QFilter statusFilter = new QFilter("filetranstatus", "!=", ActivityStatusEnum.TERMINATED.getStatus());
        DynamicObject[] fileTransLetterDys =
            FileTransLetterRepository.getInstance().query("id,activityins,filetranstatus", new QFilter[] {quitApplyFilter, statusFilter});
        for (DynamicObject fileTransLetterDy : fileTransLetterDys) {
            fileTransLetterDy.set("filetranstatus", ActivityStatusEnum.TERMINATED.getStatus());
        }
        return fileTransLetterDys;
    }

    /**
     * Collects the activity instance ids of all letters being ended, file letters first and then
     * the admin letter. For example, two open file letters and one effective admin letter give a
     * list of three ids for the workflow call. The status argument is written only onto the
     * application; the letters are ended in the same way whatever it is.
     */
    private List<Long> terminateActivityWithStatus(DynamicObject quitApplyDy, String status) {
        DynamicObject[] fileTransLetterDys = buildFileTransLetterTermination(quitApplyDy);
        DynamicObject admIntroLetterDy = buildAdmIntroLetterTermination(quitApplyDy);
        List<Long> activityInsList = Lists.newArrayListWithExpectedSize(fileTransLetterDys.length + 1);
        activityInsList.addAll(Arrays.stream(fileTransLetterDys).map(item -> item.getLong("activityins.id")).collect(Collectors.toList()));
        if (admIntroLetterDy != null) {
            admIntroLetterDy.set("iseffective", Boolean.FALSE);
            activityInsList.add(admIntroLetterDy.getLong("activityins.id"));
        }
        quitApplyDy.set("filetranstatus", status);
        quitApplyDy.set("admintrostatus", status);
        TXHandle txHandle = TX.required();
        try {
            FileTransLetterRepository.getInstance().update(fileTransLetterDys);
            // Without an effective admin letter, only the file letters and the application are
            // written.
            if (admIntroLetterDy != null) {
                AdminTroLetterRepository.getInstance().updateDataOne(admIntroLetterDy);
            }
            QuitApplyHelper.getInstance().update(quitApplyDy);
        } catch (Exception exception) {
            txHandle.markRollback();
            LOGGER.error(exception);
            // Rethrown after a rollback, so callers terminate no workflow task of a letter that
            // stayed active.
            throw exception;
        } finally {
            txHandle.close();
        }
        return activityInsList;
    }

    private void initActivityCommonField(DynamicObject activityDy, DynamicObject quitApplyDy) {
        activityDy.set("creator", quitApplyDy.getDynamicObject("creator"));
        activityDy.set("createtime", new Date());
        activityDy.set("modifier", quitApplyDy.getDynamicObject("modifier"));
        activityDy.set("modifytime", new Date());
        activityDy.set("quitapply", quitApplyDy);
        activityDy.set("person", quitApplyDy.getDynamicObject("person"));
        activityDy.set("cmphis", quitApplyDy.getDynamicObject("cmphis"));
        activityDy.set("dephis", quitApplyDy.getDynamicObject("dephis"));
    }

    /**
     * Loads the workflow task of the record's activity instance and returns without sending when
     * there is no task or it has no handlers. Handler user ids come from the multi-select handlers
     * field. A link is built for every type except admin letters; with bindbizkey X and record id
     * 5 it is the domain URL followed by "/?formId=X&pkId=5".
     */
    private void sendTriggerMsg(String templateNumber, ActivityTypeEnum activityTypeEnum, DynamicObject activityDy) {
        DynamicObjectCollection tasks = (DynamicObjectCollection)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService",
            "getActivityTasks", new Object[] {"id,handlers,bindbizkey,bizbillid,biznum", new QFilter("id", "=", activityDy.get("activityins"))});
        if (tasks.size() < 1 || ObjectUtils.isEmpty(tasks.get(0).get("handlers"))) {
            return;
        }
        DynamicObject activityInsDy = tasks.get(0);
        List<Long> handlerList = activityInsDy.getDynamicObjectCollection("handlers").stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        Tuple<String, String> messageContext = MessageTemplateParser.getMessageContext(templateNumber, activityDy.getLong("id"));
        String url = null;
        if (ActivityTypeEnum.ADMINTROLETTER != activityTypeEnum) {
            url =
                MessageFormat.format("{0}/?formId={1}&pkId={2}", UrlService.getDomainContextUrl(), activityInsDy.getString("bindbizkey"), String.valueOf(activityDy.getLong("id")));
        }
        // For file letters, the employee's own user gets the separate employee template and is
        // removed from the handler list, so they do not also receive the handler message.
        if (ActivityTypeEnum.FILETRANSLETTER == activityTypeEnum) {
            // 给员工自己发消息
            Long personId = activityDy.getLong("person.id");
            DynamicObject personUserRel =
                HRBaseServiceHelper.create("hrpi_personuserrel").queryOne("user", new QFilter("person", "=", personId));
            // A person with no user relation gets no message of their own; the handlers still do.
            if (personUserRel != null) {
                Long userId = personUserRel.getLong("user");
                Iterator<Long> iterator = handlerList.iterator();
                while (iterator.hasNext()) {
                    if (userId.equals(iterator.next())) {
                        iterator.remove();
                    }
                }
                Tuple<String, String> empMessageContext = MessageTemplateParser.getMessageContext("htm_filetransletter_trigger_emp", activityDy.getLong("id"));
                SendMessageUtil.sendMessageById(empMessageContext, url, ImmutableList.of(userId), templateNumber, activityInsDy, activityDy.getLong("id"));
            }
        }
        // The handlers, minus the employee for file letters, receive the message built from the
        // trigger template.
        SendMessageUtil.sendMessageById(messageContext, url, handlerList, templateNumber, activityInsDy, activityDy.getLong("id"));
    }
}
