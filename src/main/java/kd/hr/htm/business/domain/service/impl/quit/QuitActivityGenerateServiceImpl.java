/*
 * Turns a quit application's activity plan into coop-handle, interview and certify bills,
 * activates each bill when the workflow reaches its step, and ends the bills when the application
 * is terminated, rejected or unsubmitted. initAllActivities fetches each application's plan from
 * the hrcs service. generateActivity sorts the plan's entries by page number into new bills, and
 * the bills are saved together on a pool thread. handleMessage takes a workflow step event and
 * routes it by bind key to initCoopActivity, initInterview, initCertify or the extension service,
 * then records the bound bill on the step instance. Each activation or termination writes the bill
 * and the application under one txHandle, and activation then messages the step's handlers.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CoopHandleRepository;
import kd.hr.htm.business.domain.repository.InterviewRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.coop.ICoopHandleService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;
import kd.hr.htm.business.domain.service.worktable.ITodoTaskCalendarService;
import kd.hr.htm.business.servicehelper.MessageServiceHelper;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.ActivityTypeEnum;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;
import kd.hr.htm.common.utils.ObjectUtils;
import kd.sdk.hr.htm.business.activity.IActivityDomainService;

/**
 *
 * 包含离职交接申请单相关环节的逻辑处理
 */
public class QuitActivityGenerateServiceImpl implements IQuitActivityGenerateService {
    private static final Log LOGGER = LogFactory.getLog(QuitActivityGenerateServiceImpl.class);
    /**
     * Keys of the workflow step message read in handleMessage: activityId, instanceId and
     * bizBillId are parsed as longs, sla as an int, and bindBizKey as a page number string.
     */
    private static final String ACTIVITY_ID = "activityId";
    private static final String INSTANCE_ID = "instanceId";
    private static final String BIZ_BILL_ID = "bizBillId";
    private static final String BIND_BIZ_KEY = "bindBizKey";
    private static final String SLA = "sla";

    @Override
    public void initAllActivities(DynamicObject[] quitApplyDys) {
        // This runs once on a pool thread, so the caller returns before any bill exists; the three
        // collections gather bills from every application in the loop and are saved together
        // afterwards.
        ThreadPools.executeOnce(QuitActivityGenerateServiceImpl.class.getName(), () -> {
            DynamicObjectCollection coopDys = new DynamicObjectCollection();
            DynamicObjectCollection interviewDys = new DynamicObjectCollection();
            DynamicObjectCollection certifyDys = new DynamicObjectCollection();
            for (DynamicObject quitApplyDy : quitApplyDys) {
                // activityplan receives the plan id, or 0L when no plan could be fetched; the bill
                // collections grow as a side effect of the call.
                quitApplyDy.set("activityplan", this.initAllActivity(quitApplyDy, coopDys, interviewDys, certifyDys));
            }
            // Coop, interview and certify bills and the applications are written under one
            // txHandle, and empty collections are skipped. A failure is logged and marked for
            // rollback but not rethrown, so the caller of initAllActivities never sees it.
            TXHandle txHandle = TX.required();
            try {
                if (coopDys.size() > 0) {
                    CoopHandleRepository.getInstance().save(coopDys);
                }
                if (interviewDys.size() > 0) {
                    InterviewRepository.getInstance().save(interviewDys);
                }
                if (certifyDys.size() > 0) {
                    CertifyRepository.getInstance().save(certifyDys);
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
     * 根据活动计划所包含的内容，生成对应的环节
     */
    @Override
    public Long generateActivity(DynamicObject quitApplyDy, DynamicObject activityPlan,
                              DynamicObjectCollection coopDys, DynamicObjectCollection interviewDys, DynamicObjectCollection certifyDys) {
        // Each scheme entry is classified by the number of its business object page: every coop
        // page yields its own coop bill, while the interview and certify pages yield at most one
        // bill each.
        DynamicObjectCollection entityCol = activityPlan.getDynamicObjectCollection("actschemeentry");
        Long id = activityPlan.getLong("id");
        List<Long> coopList = Lists.newArrayListWithExpectedSize(entityCol.size());
        // A later interview or certify entry overwrites these ids, so only the last one is kept;
        // they start at 0L, and a bill is built only when ObjectUtils.isEmpty does not treat the
        // id as empty.
        Long certifyActivityId = 0L;
        Long interviewActivityId = 0L;

        for (DynamicObject dy : entityCol) {
            Long activityId = dy.getLong("activity.id");
            String pageNumber = getActivityPageNumber(dy);
            // The coop page set is checked first, so a number in that set never reaches the
            // interview or certify branches.
            if (ICoopHandleService.getInstance().getCoopPageNumbers().contains(pageNumber)) {
                coopList.add(activityId);
            } else if ("htm_interviewhandle".equals(pageNumber)) {
                interviewActivityId = activityId;
            } else if ("htm_certifymange".equals(pageNumber)) {
                certifyActivityId = activityId;
            }
        }
        if (coopList.size() > 0) {
            // Bills are only appended to the caller's collections here; saving them is left to the
            // caller, as initAllActivities does.
            coopDys.addAll(Arrays.asList(generateCoopActivity(coopList, quitApplyDy)));
        }
        if (!ObjectUtils.isEmpty(certifyActivityId)) {
            certifyDys.add(generateCertifyActivity(certifyActivityId, quitApplyDy));
        }
        if (!ObjectUtils.isEmpty(interviewActivityId)) {
            interviewDys.add(generateInterviewActivity(interviewActivityId, quitApplyDy));
        }
        // The plan id is returned whether or not any bill was created.
        return id;
    }

    /**
     * 初始化活动
     */
    private Long initAllActivity(DynamicObject quitApplyDy, DynamicObjectCollection coopDys,
                              DynamicObjectCollection interviewDys, DynamicObjectCollection certifyDys) {
        // Asks the hrcs activity service for the plan bound to this application's workflow; the
        // reply counts only if its map holds success TRUE and carries the plan under data.
        DynamicObject activityPlan = null;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> planInfo =
                (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSActivityService", "getActivitySchemeFromWorkflow",
                    new Object[] {quitApplyDy, "id,actschemeentry.activity,actschemeentry.activity,actschemeentry.actinfo.actbizobj"});
            if (planInfo != null && Boolean.TRUE.equals(planInfo.get("success"))) {
                activityPlan = (DynamicObject)planInfo.get("data");
            }
        } catch (Exception exception) {
            // A failed remote call is logged with the application id and then handled like a
            // missing plan, so one failing application does not stop the others in
            // initAllActivities.
            String message = MessageFormat.format("QuitActivityGenerateServiceImpl.initAllActivity error:{0}",
                quitApplyDy.getLong("id"));
            LOGGER.error(message, exception);
        }
        if (activityPlan == null) {
            // 0L marks an application with no plan, and no bills are generated for it.
            return 0L;
        }
        return this.generateActivity(quitApplyDy, activityPlan, coopDys, interviewDys, certifyDys);
    }

    @Override
    public Long initCoopActivity(DynamicObject applyDy, Long activityId, Long activityInsId, int sla) {
        // Delegates with an empty map; because that map has no taskSwitch key,
        // isSendActivityMessage returns true and the message is sent.
        return initCoopActivity(applyDy, activityId, activityInsId, sla, new HashMap<>());
    }

    @Override
    public Long initCoopActivity(DynamicObject applyDy, Long activityId, Long activityInsId, int sla, Map<String, Object> messageObj) {
        Long quitApplyId = applyDy.getLong("id");
        // Matches the coop bill created earlier for this application and step, skipping terminated
        // ones; when none exists, nothing is changed and null is returned.
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyId);
        QFilter statusFilter = new QFilter("coopstatus", "<>", ActivityStatusEnum.TERMINATED.getStatus());
        DynamicObject coopActivityDy =
            CoopHandleRepository.getInstance().queryOne("coopstatus,deadline,activity,activityins,triggertime",
                new QFilter[] {activityFilter, quitApplyFilter, statusFilter});
        if (!HRObjectUtils.isEmpty(coopActivityDy)) {
            // 激活协办单据，更新截止时间、当前环节、流程实例、协办单据的状态
            coopActivityDy.set("coopstatus", ActivityStatusEnum.PENDING.getStatus());
            Date date = new Date();
            coopActivityDy.set("triggertime", date); // 设置环节触发时间
            // addHour is given sla as its hour count: a step triggered at 09:00 with sla 8 gets a
            // deadline of 17:00 the same day.
            coopActivityDy.set("deadline", HRDateTimeUtils.addHour(date, sla));// 求SLA对应的截止时间
            coopActivityDy.set("activityins", activityInsId);
            // The application is written only when its activitystatus was not already PENDING,
            // which avoids a second write when several coop steps activate one after another.
            boolean isUpdate = false;
            if (!ActivityStatusEnum.PENDING.getStatus().equals(applyDy.getString("activitystatus"))) {
                applyDy.set("activitystatus", ActivityStatusEnum.PENDING.getStatus());
                isUpdate = true;
            }
            // The bill and the application change under one txHandle; an error marks both for
            // rollback and is rethrown to the message handler.
            TXHandle txHandle = TX.required();
            try {
                CoopHandleRepository.getInstance().updateOne(coopActivityDy);
                if (isUpdate) {
                    QuitApplyHelper.getInstance().update(applyDy);
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error(exception);
                throw exception;
            } finally {
                txHandle.close();
            }
            // 发送消息通知
            if (isSendActivityMessage(messageObj)) {
                sendActivityTriggerMessage(coopActivityDy, ActivityTypeEnum.COOP);
            }
        }
        // This is null when no matching bill was found; handleMessage then decides the result from
        // the application's status fields.
        Long coopHandleId = coopActivityDy == null ? null : coopActivityDy.getLong("id");
        LOGGER.info(
            MessageFormat.format("QuitActivityGenerateServiceImpl.initCoopActivity--end--quitApplyId={0},activityId={1},coopHandleId={2}",
                quitApplyId, activityId, coopHandleId));
        return coopHandleId;
    }

    /**
     * Sending is suppressed only when taskSwitch is "2" or "3". A null map sends, and so does a
     * map without the key, because String.valueOf(null) gives "null", which matches neither value.
     */
    private boolean isSendActivityMessage(Map<String, Object> messageObj) {
        if (messageObj == null) {
            return true;
        } else {
            String taskSwitch = String.valueOf(messageObj.get("taskSwitch"));
            return !"2".equals(taskSwitch) && !"3".equals(taskSwitch);
        }
    }

    @Override
    public Long initCertify(DynamicObject applyDy, Long activityId, Long activityInsId, int sla) {
        // Same as the five-argument form with an empty map, so the activation message is sent.
        return initCertify(applyDy, activityId, activityInsId, sla, new HashMap<>());
    }

    @Override
    public Long initCertify(DynamicObject applyDy, Long activityId, Long activityInsId, int sla, Map<String, Object> messageObj) {
        Long quitApplyId = applyDy.getLong("id");
        // Unlike coop and interview, the step id is not used as a filter: the application's
        // effective certify bill is taken, and the bill's own status is not changed here.
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyId);
        QFilter statusFilter = new QFilter("iseffective", "=", Boolean.TRUE);
        DynamicObject certifyDy = CertifyRepository.getInstance().queryOne("deadline,activity,activityins,triggertime",
            new QFilter[] {quitApplyFilter, statusFilter});
        if (!HRObjectUtils.isEmpty(certifyDy)) {
            // 激活证明单据，更新触发时间、截止时间、流程实例
            Date date = new Date();
            certifyDy.set("triggertime", date);// 设置环节触发时间
            certifyDy.set("deadline", HRDateTimeUtils.addHour(date, sla));// 求SLA对应的截止时间
            certifyDy.set("activityins", activityInsId);
            // certissuestatus becomes PENDING unless certificationstatus is already FINISHED; the
            // application is written in either case.
            if (!QuitCertificationStatusEnum.FINISHED.getStatus().equals(applyDy.getString("certificationstatus"))) {
                applyDy.set("certissuestatus", ActivityStatusEnum.PENDING.getStatus());
            }
            TXHandle txHandle = TX.required();
            try {
                CertifyRepository.getInstance().updateDataOne(certifyDy);
                QuitApplyHelper.getInstance().update(applyDy);
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error(exception);
                throw exception;
            } finally {
                txHandle.close();
            }
            // 发送消息通知
            if (isSendActivityMessage(messageObj)) {
                sendActivityTriggerMessage(certifyDy, ActivityTypeEnum.CERTIFY);
            }
        }
        // This is null when the application has no effective certify bill.
        Long certifyId = certifyDy == null ? null : certifyDy.getLong("id");
        LOGGER.info(
            MessageFormat.format("QuitActivityGenerateServiceImpl.initCertify--end--quitApplyId={0},activityId={1},certifyId={2}",
                quitApplyId, activityId, certifyId));
        return certifyId;
    }

    @Override
    public Long initInterview(DynamicObject applyDy, Long activityId, Long activityInsId, int sla) {
        // Delegates with an empty map, so the activation message is sent.
        return initInterview(applyDy, activityId, activityInsId, sla, new HashMap<>());
    }

    @Override
    public Long initInterview(DynamicObject applyDy, Long activityId, Long activityInsId, int sla, Map<String, Object> messageObj) {
        Long quitApplyId = applyDy.getLong("id");
        // Matches a non-terminated interview bill for this application and step; unlike the coop
        // path, the application's interviewstatus is set to PENDING and written every time.
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyId);
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter statusFilter = new QFilter("interviewstatus", "<>", ActivityStatusEnum.TERMINATED.getStatus());
        DynamicObject interViewDy =
            InterviewRepository.getInstance().queryOne("deadline,activity,interviewstatus,activityins,triggertime",
                new QFilter[] {quitApplyFilter, activityFilter, statusFilter});
        if (!HRObjectUtils.isEmpty(interViewDy)) {
            // 激活面谈单据，更新截止时间、流程实例、面谈单据的状态
            interViewDy.set("interviewstatus", ActivityStatusEnum.PENDING.getStatus());
            interViewDy.set("activityins", activityInsId);
            Date date = new Date();
            interViewDy.set("triggertime", date);// 设置环节触发时间
            interViewDy.set("deadline", HRDateTimeUtils.addHour(date, sla));// 求SLA对应的截止时间
            applyDy.set("interviewstatus", ActivityStatusEnum.PENDING.getStatus());
            TXHandle txHandle = TX.required();
            try {
                InterviewRepository.getInstance().update(interViewDy);
                QuitApplyHelper.getInstance().update(applyDy);
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error(exception);
                throw exception;
            } finally {
                txHandle.close();
            }
            // 发送消息通知
            if (isSendActivityMessage(messageObj)) {
                sendActivityTriggerMessage(interViewDy, ActivityTypeEnum.INTERVIEW);
            }
        }
        Long interviewId = interViewDy == null ? null : interViewDy.getLong("id");
        LOGGER.info(
            MessageFormat.format("QuitActivityGenerateServiceImpl.initInterview--end--quitApplyId={0},activityId={1},interviewId={2}",
                quitApplyId, activityId, interviewId));
        return interviewId;
    }

    @Override
    public void terminateActivity(DynamicObject quitApplyDy) {
        // All open bills and the application's three status fields become TERMINATED, and then
        // hrcs is asked to terminate the collected step instances with a fixed reason text.
        List<Long> activityInsList = this.terminateActivityWithStatus(quitApplyDy, ActivityStatusEnum.TERMINATED.getStatus());
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchTerminateTask",
            new Object[] {activityInsList, "Quit Apply Terminated"});
    }

    @Override
    public void unSubmitActivity(DynamicObject quitApplyDy) {
        // Sets the statuses to a single space and does not call batchTerminateTask, unlike
        // rejectActivity; the bills themselves are still terminated.
        this.terminateActivityWithStatus(quitApplyDy, " ");
    }

    @Override
    public void batchRevocation(DynamicObject[] quitApplyDys) {
        // The hrcs service receives the application ids as strings together with the current
        // user's id; its OperationResult is only logged, so a failed revocation raises nothing
        // here.
        List<String> quitApplyIds = Arrays.stream(quitApplyDys).map(dy -> dy.getString("id")).collect(Collectors.toList());
        OperationResult result = (OperationResult)HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSActivityService", "batchRevocation", new Object[] {quitApplyIds, RequestContext.get().getCurrUserId()});
        LOGGER.info("QuitActivityGenerateServiceImpl.batchRevocation.result={}", result);
    }

    @Override
    public void rejectActivity(DynamicObject quitApplyDy) {
        // Same termination as terminateActivity, except the application statuses become a single
        // space instead of TERMINATED; the bills are still set to TERMINATED inside
        // terminateActivityWithStatus.
        List<Long> activityInsList = this.terminateActivityWithStatus(quitApplyDy, " ");
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchTerminateTask",
            new Object[] {activityInsList, "Quit Apply Rejected"});
    }

    @Override
    public boolean handleMessage(Object message) {
        Map<String, Object> messageObj = HRJSONUtils.convertJSONObjectToMap(message);
        // 取出环节信息
        Long activityId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(ACTIVITY_ID));
        Long instanceId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(INSTANCE_ID));
        Long bizBillId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(BIZ_BILL_ID));
        int sla = 0;
        Object slaObj = messageObj.get(SLA);
        if (slaObj != null) {
            // A non-numeric sla throws NumberFormatException; an absent sla stays 0, which makes
            // each deadline equal to its trigger time.
            sla = Integer.parseInt(String.valueOf(slaObj));
        }
        // An absent key becomes the string "null", which matches no page and falls through to the
        // plugin result.
        String bindBizKey = String.valueOf(messageObj.get(BIND_BIZ_KEY));
        // Only these fields are loaded: the statuses the init methods read or write, the statuses
        // the isFinish check reads, and billno for the step instance update.
        DynamicObject applyDy = QuitApplyHelper.getInstance().queryOne(
            "id,interviewstatus,activitystatus,certissuestatus,certificationstatus,admintrostatus,filetranstatus,billno", bizBillId);
        if (applyDy == null) {
            LOGGER.info("QuitActivityGenerateServiceImpl.handleMessage---not found a quit apply bill");
            // Returning true reports the message as handled, even though no application was found
            // for bizBillId.
            return true;
        }

        HRPluginProxy<IActivityDomainService> hrPluginProxy = HRPlugInProxyFactory.create(null, IActivityDomainService.class,
            "kd.sdk.hr.htm.business.activity.IActivityDomainService", null);
        // sla is copied into an effectively final local so that the lambdas can capture it.
        int finalSla = sla;
        hrPluginProxy.callReplace(plugin -> {
            plugin.triggerTrdActivity(applyDy, activityId, instanceId, finalSla);
            return null;
        });
        // Both plugin hooks run before routing, but this list is used only when bindBizKey matches
        // none of the built-in pages.
        List<Long> billList = hrPluginProxy.callReplace(plugin -> plugin.triggerTrdActivityNew(applyDy, activityId, instanceId, finalSla));
        LOGGER.info("QuitActivityGenerateServiceImpl.handleMessage call IActivityDomainService end,billId:{}", billList);
        Long bindBizId;
        if (ICoopHandleService.getInstance().getCoopPageNumbers().contains(bindBizKey)) {
            bindBizId = this.initCoopActivity(applyDy, activityId, instanceId, sla, messageObj);
            ITodoTaskCalendarService.getInstance().recordCoopEvent(bindBizId);
        } else if ("htm_interviewhandle".equals(bindBizKey)) {
            bindBizId = this.initInterview(applyDy, activityId, instanceId, sla, messageObj);
            ITodoTaskCalendarService.getInstance().recordInterviewEvent(bindBizId);
        } else if ("htm_certifymange".equals(bindBizKey)) {
            bindBizId = this.initCertify(applyDy, activityId, instanceId, sla, messageObj);
            ITodoTaskCalendarService.getInstance().recordCertifyEvent(bindBizId);
        } else if ("htm_filetransletterhandle".equals(bindBizKey)) {
            bindBizId = IQuitActivityGenerateExtService.getInstance().initFileTransLetter(applyDy, activityId, instanceId, sla);
        } else if ("htm_admintroletter".equals(bindBizKey)) {
            bindBizId = IQuitActivityGenerateExtService.getInstance().initAdminTroLetter(applyDy, activityId, instanceId, sla);
        } else {
            // Without a built-in page, the step is handled here only if the plugin returned a
            // non-empty first bill id; otherwise the message is acknowledged with true.
            if (billList == null || billList.size() <= 0 || ObjectUtils.isEmpty(billList.get(0))) {
                LOGGER.info("QuitActivityGenerateServiceImpl.handleMessage---not a quit activity");
                return true;
            }
            bindBizId = billList.get(0);
        }

        // 更新该节点的实例上，绑定的真实单据信息
        boolean isFinish = true;
        // With a bill id, hrcs stores that id as a string on the step instance, together with the
        // application's bill number.
        if (!ObjectUtils.isEmpty(bindBizId)) {
            HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService",
                "updateTaskBindBillInfo", new Object[] {instanceId, String.valueOf(bindBizId), applyDy.get("billno")});
        } else {
            // With no bill id, the message counts as finished only if at least one of the five
            // status fields is non-empty; an application whose five fields are all blank returns
            // false.
            isFinish = !HRStringUtils.isEmpty(applyDy.getString("filetranstatus")) || !HRStringUtils.isEmpty(applyDy.getString("admintrostatus"))
                || !HRStringUtils.isEmpty(applyDy.getString("interviewstatus")) || !HRStringUtils.isEmpty(applyDy.getString("activitystatus"))
                || !HRStringUtils.isEmpty(applyDy.getString("certissuestatus"));
        }
        LOGGER.info(MessageFormat.format("QuitActivityGenerateServiceImpl.handleMessage---end---bindBizId:{0}", bindBizId));
        return isFinish;
    }

    private String getActivityPageNumber(DynamicObject activity) {
        // Only the first actinfo row is read, so each scheme entry must have at least one; an
        // empty collection throws an exception here.
        DynamicObject actInfoDy = activity.getDynamicObjectCollection("actinfo").get(0);
        return actInfoDy.getString("actbizobj.number");
    }

    private DynamicObject[] generateCoopActivity(List<Long> coopList, DynamicObject quitApplyDy) {
        // Builds one unsaved coop bill per step id, in list order, in an array sized to the list.
        DynamicObject[] dys = new DynamicObject[coopList.size()];
        int index = 0;
        for (Long activityId : coopList) {
            DynamicObject activityDy = CoopHandleRepository.getInstance().generateEmptyDynamicObject();
            activityDy.set("activity", activityId);
            this.initActivityCommonField(activityDy, quitApplyDy);
            dys[index] = activityDy;
            index++;
        }
        return dys;
    }

    @Override
    public DynamicObject generateCertifyActivity(Long activityId, DynamicObject quitApplyDy) {
        // The new certify bill starts as effective, which is the flag that initCertify and
        // buildCertifyTermination filter on.
        DynamicObject certifyDy = CertifyRepository.getInstance().generateEmptyDynamicObject();
        this.initActivityCommonField(certifyDy, quitApplyDy);
        certifyDy.set("activity", activityId);
        certifyDy.set("iseffective", Boolean.TRUE);
        return certifyDy;
    }

    private DynamicObject generateInterviewActivity(Long activityId, DynamicObject quitApplyDy) {
        // Interview bills get no status here; initInterview sets them to PENDING when their step
        // is reached.
        DynamicObject interviewDy = InterviewRepository.getInstance().generateEmptyDynamicObject();
        this.initActivityCommonField(interviewDy, quitApplyDy);
        interviewDy.set("activity", activityId);
        return interviewDy;
    }

    private DynamicObject buildCertifyTermination(DynamicObject quitApplyDy) {
        // Finds the application's effective certify bill, or null; it is only read here, and
        // terminateActivityWithStatus marks it ineffective.
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyDy.getLong("id"));
        QFilter statusFilter = new QFilter("iseffective", "=", Boolean.TRUE);
        return CertifyRepository.getInstance().queryOne("id,activityins,iseffective", new QFilter[] {quitApplyFilter, statusFilter});
    }

    private DynamicObject[] buildCoopTermination(DynamicObject quitApplyDy) {
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyDy.getLong("id"));
        // Loads the non-terminated coop bills and sets them to TERMINATED in memory only;
        // terminateActivityWithStatus writes them.
        QFilter statusFilter = new QFilter("coopstatus", "!=", ActivityStatusEnum.TERMINATED.getStatus());
        DynamicObject[] coopHandleDys =
            CoopHandleRepository.getInstance().query("id,activityins,coopstatus", new QFilter[] {quitApplyFilter, statusFilter});
        for (DynamicObject coopHandleDy : coopHandleDys) {
            coopHandleDy.set("coopstatus", ActivityStatusEnum.TERMINATED.getStatus());
        }
        return coopHandleDys;
    }

    private DynamicObject[] buildInterviewTermination(DynamicObject quitApplyDy) {
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyDy.getLong("id"));
        // Same pattern for interview bills: they are set to TERMINATED in memory, and the caller
        // writes them.
        QFilter statusFilter = new QFilter("interviewstatus", "!=", ActivityStatusEnum.TERMINATED.getStatus());
        DynamicObject[] interViewDys =
            InterviewRepository.getInstance().query("id,activityins,interviewstatus", new QFilter[] {quitApplyFilter, statusFilter});
        for (DynamicObject interviewDy : interViewDys) {
            interviewDy.set("interviewstatus", ActivityStatusEnum.TERMINATED.getStatus());
        }
        return interViewDys;
    }

    private List<Long> terminateActivityWithStatus(DynamicObject quitApplyDy, String status) {
        // The status argument applies only to the application's fields; coop and interview bills
        // always become TERMINATED, and the certify bill becomes ineffective.
        DynamicObject[] coopDys = this.buildCoopTermination(quitApplyDy);
        DynamicObject[] interviewDys = this.buildInterviewTermination(quitApplyDy);
        DynamicObject certifyDy = this.buildCertifyTermination(quitApplyDy);
        // The capacity holds one extra slot for the certify bill, since an application has at most
        // one effective certify bill.
        List<Long> activityInsList = Lists.newArrayListWithExpectedSize(coopDys.length + interviewDys.length + 1);
        // Step instance ids are collected in the order coop, interview, certify, from every bill
        // found by the queries.
        activityInsList.addAll(Arrays.stream(coopDys).map(item -> item.getLong("activityins.id")).collect(Collectors.toList()));
        activityInsList.addAll(Arrays.stream(interviewDys).map(item -> item.getLong("activityins.id")).collect(Collectors.toList()));
        if (certifyDy != null) {
            certifyDy.set("iseffective", Boolean.FALSE);
            activityInsList.add(certifyDy.getLong("activityins.id"));
        }
        // The same value goes into all three status fields, whether it is TERMINATED or a single
        // space.
        quitApplyDy.set("activitystatus", status);
        quitApplyDy.set("certissuestatus", status);
        quitApplyDy.set("interviewstatus", status);

        // A failing update rolls back and is rethrown, so callers terminate no task whose bills
        // were not updated.
        TXHandle txHandle = TX.required();
        try {
            CoopHandleRepository.getInstance().update(coopDys);
            InterviewRepository.getInstance().update(interviewDys);
            if (certifyDy != null) {
                CertifyRepository.getInstance().updateDataOne(certifyDy);
            }
            QuitApplyHelper.getInstance().update(quitApplyDy);
        } catch (Exception exception) {
            txHandle.markRollback();
            LOGGER.error(exception);
            throw exception;
        } finally {
            txHandle.close();
        }
        return activityInsList;
    }

    private void initActivityCommonField(DynamicObject activityDy, DynamicObject quitApplyDy) {
        // creator, modifier, person, cmphis and dephis are copied from the application; createtime
        // and modifytime come from two separate clock reads.
        activityDy.set("creator", quitApplyDy.getDynamicObject("creator"));
        activityDy.set("createtime", new Date());
        activityDy.set("modifier", quitApplyDy.getDynamicObject("modifier"));
        activityDy.set("modifytime", new Date());
        // The application object itself becomes the quitapply reference, which the later queries
        // match by application id.
        activityDy.set("quitapply", quitApplyDy);
        activityDy.set("person", quitApplyDy.getDynamicObject("person"));
        activityDy.set("cmphis", quitApplyDy.getDynamicObject("cmphis"));
        activityDy.set("dephis", quitApplyDy.getDynamicObject("dephis"));
    }

    private void sendActivityTriggerMessage(DynamicObject activity, ActivityTypeEnum activityTypeEnum) {

        // 查询环节实例
        DynamicObjectCollection activityInsCollection = (DynamicObjectCollection)HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSActivityService", "getActivityTasks", new Object[] {String.join(",",
                new String[] {"handlers.fbasedataid", "bindbizkey", "bizbillid", "biznum"}),
            new QFilter("id", "=", activity.getLong("activityins"))});
        // With no instance, or with no handlers below, there is no recipient, so a warning is
        // logged and nothing is sent.
        if (activityInsCollection.isEmpty()) {
            LOGGER.warn("activityIns is empty");
            return;
        }

        DynamicObject activityIns = activityInsCollection.get(0);

        // 消息实体的holder是一个人员列表。离职场景一般只需要发给当前处理人
        DynamicObjectCollection handlers = activityIns.getDynamicObjectCollection("handlers");
        if (handlers.isEmpty()) {
            LOGGER.warn("handlers is empty");
            return;
        }

        // 处理人的用户id
        List<Long> handlerUserIds =
            handlers.stream().map(handler -> handler.getLong("fbasedataid.id"))
                .collect(Collectors.toList());

        // 消息模板编号
        String templateNumber = activityTypeEnum.getMsgTemplateNumber();

        // 此处使用form标识+pk生成链接
        String formId = activityIns.getString("bindbizkey");
        // 业务单据的id
        Long pkId = activity.getLong("id");
        // 修改单据标题，此处使用具体的节点名称
        ILocaleString activityName = activity.getLocaleString("activity.name");
        // 业务单据的编号
        String billNo = activityIns.getString("biznum");
        // 构建消息体
        MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(pkId, templateNumber, handlerUserIds, billNo, activityName);
        // Certify messages get no content link; the other types link to the bill by its bound page
        // number and id.
        if (ActivityTypeEnum.CERTIFY != activityTypeEnum) {
            // 此处使用form标识+pk生成链接
            String contentUrl = MessageServiceHelper.buildMessageUrl(formId, // 绑定实例名称
                formId, // 标识
                pkId, // 业务单据的id
                null); // 业务单据的状态
            messageInfo.setContentUrl(contentUrl);
        }

        // 用于标识当前任务属于哪个申请单
        messageInfo.setNestEntityNumber("htm_quitapply");// 实体标识
        // bizbillid is parsed from its string form, so it must be numeric, or a
        // NumberFormatException is thrown before the message is sent.
        messageInfo.setNestBillId(Long.parseLong(activityIns.getString("bizbillid")));// 实体数据id

        // 发送消息
        MessageServiceHelper.sendMessage(messageInfo);
    }

}
