/*
 * Drives the confirm-quit step of resignation applications and builds the handling-record lists
 * shown for certificate and exit-interview tasks. Confirming goes through dealConfirmQuit once per
 * application. It notifies the leaver and the direct superiors, calls the effect-quit service,
 * closes the bill or its workflow, then updates activity tasks. The batch overload runs this over
 * a shared thread pool and waits on a latch. getCertifyMap reads the effective certificate task
 * and its logs, then the logs of invalid tasks, through two private helpers. getInterviewMap reads
 * interview tasks and fetches SLA times for shared-service ones in one batch call.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IDevParamConfigExternalService;
import kd.hr.htm.business.domain.repository.CertifyLogRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.InterviewRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.activity.IActivityHandleService;
import kd.hr.htm.business.domain.service.apply.IPersonInfoService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.util.SendMessageUtil;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.IsConfirmedEnum;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.enums.ResultStatusEnum;
import kd.hr.htm.common.utils.DynamicObjectUtil;
import kd.sdk.hr.ssc.business.mservice.helper.SSCSLAServiceHelper;
import kd.sdk.hr.ssc.common.dto.SLATimeInfoDTO;

/**
 * 离职申请业务流程处理服务实现
 */
public class QuitHandleService implements IQuitHandleService {

    private static final Log LOGGER = LogFactory.getLog(QuitHandleService.class);
    /**
     * Pool shared by every call of the batch confirmQuit; each submitted task handles one batch of
     * up to 50 applications in order.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool(
            "QuitHandleConfirmQuitOp",
            Runtime.getRuntime().availableProcessors(), 1000);

    @Override
    public void confirmQuit(Long quitApplyId) {
        // When no row matches the id, the method returns without sending messages or changing
        // data; only the first row found is handled.
        DynamicObject[] quitApplys = CommonRepository.queryDynamicObjects("htm_quitapplybasebill", "",
                new QFilter("id", "=", quitApplyId));
        if (quitApplys.length > 0) {
            dealConfirmQuit(quitApplys[0], quitApplyId);
        }
    }

    @Override
    public List<Long> confirmQuit(DynamicObject[] quitApplys) {
        LOGGER.info("###QuitHandleService confirmQuit start");
        // Splits into batches of 50: 120 applications give batches of 50, 50 and 20, so the latch
        // below starts at 3. An empty array gives no batches, the latch starts at 0 and an empty
        // list comes back at once.
        List<List<DynamicObject>> partition = Lists.partition(Arrays.asList(quitApplys), 50);
        // Synchronized because several pool threads can add failed ids at the same time.
        List<Long> failIds = Collections.synchronizedList(new ArrayList<>());
        // Read on the calling thread and set again inside each task, so logs written on pool
        // threads carry the caller's trace id.
        String traceId = RequestContext.get().getTraceId();
        // Each batch counts down when it ends, so failIds is returned only once every batch is done.
        CountDownLatch latch = new CountDownLatch(partition.size());
        for (List<DynamicObject> dynamicObjects : partition) {
            THREAD_POOL.execute(() -> {
                LOGGER.info("###QuitHandleService dealConfirmQuit start");
                // An exception ends the rest of this batch only, and other batches still run. The
                // ids of this batch that were not confirmed yet are added to failIds.
                int handled = 0;
                try {
                    LOGGER.info("QuitHandleService.confirmQuit traceId={}", traceId);
                    RequestContext.get().setTraceId(traceId);
                    for (DynamicObject quitApply : dynamicObjects) {
                        // A false result means the effect step only returned a warning; the id is
                        // recorded as failed and the batch goes on with the next application.
                        boolean isSuccess = this.dealConfirmQuit(quitApply, quitApply.getLong("id"));
                        // Counted only after dealConfirmQuit returns, so when it throws, the
                        // application that threw is still among the unhandled ones.
                        handled++;
                        if (!isSuccess) {
                            failIds.add(quitApply.getLong("id"));
                        }
                    }
                } catch (Exception e) {
                    // With handled at 10 in a batch of 50, the application that threw and the 39
                    // after it, 40 ids in all, are added to failIds.
                    dynamicObjects.subList(handled, dynamicObjects.size()).forEach(dy -> failIds.add(dy.getLong("id")));
                    // The log message lists the ids of the whole batch, not only the failed ones.
                    LOGGER.error("###quitApply billNo={}, QuitHandleService dealConfirmQuit error:", dynamicObjects.stream().map(dy -> dy.getString("id")).collect(Collectors.joining(";")), e);
                } finally {
                    latch.countDown();
                }
                LOGGER.info("###QuitHandleService dealConfirmQuit end");
            });
        }
        try {
            // Blocks the caller until each batch task has counted down.
            latch.await();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and failIds is returned with whatever the
            // batches have added so far.
            Thread.currentThread().interrupt();
        }
        LOGGER.info("###QuitHandleService confirmQuit end");
        return failIds;
    }

    /**
     * Runs the confirm steps for one application in a fixed order: notifications, then the
     * effect-quit call, then the bill or workflow update, then activity task status. Returns false
     * only when the effect-quit result for this id is a warning; a missing result counts as
     * success. Exceptions from any step are not caught here and reach the caller.
     */
    private boolean dealConfirmQuit(DynamicObject quitApply, long id) {
        //发送通知
        if (quitApply.getBoolean("isviewflow")) {
            // 发消息给离职人
            List<Long> personIdList = new ArrayList(16);
            personIdList.add(quitApply.getLong("person.id"));
            SendMessageUtil.sendMsg(new DynamicObject[]{quitApply}, personIdList, "htm_quitapply_confirmquit");
        }
        // Direct superiors are notified whether or not isviewflow is set.
        sendMsgToDirectSuperior(quitApply, "htm_quitapply_confirmquit2");
        //手动生效离职
        Map<Long, Tuple<ResultStatusEnum, String>> result = IEffectQuitService.getInstance().manualEffectQuit(new DynamicObject[]{quitApply});
        //更新结束状态
        if (!QuitStatusEnum.RESIGNED.getStatus().equals(quitApply.getString("quitstatus"))) {
            // Reached only when quitstatus on the in-memory bill is not resigned. The developer
            // parameter is read as text, and anything but a case-insensitive "true", including a
            // missing value, turns workflow finishing off.
            String businessValue = IDevParamConfigExternalService.getInstance().getValueByKey("htm_isfinishworkflow");
            boolean isFinishWorkFlow = Boolean.parseBoolean(businessValue);
            // Only non-quick applications with the parameter on end their workflow; every other
            // case writes the confirmed flag and the C and H statuses straight to the bill.
            if (!QuitApplyTypeEnum.QUICK.getName().equals(quitApply.getString("applytype")) && isFinishWorkFlow) {
                IEffectQuitService.getInstance().finishWorkFlow(quitApply);
            } else {
                quitApply.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
                quitApply.set("billstatus", "C");
                quitApply.set("auditstatus", "H");
                QuitApplyHelper.getInstance().update(quitApply);
            }
        }
        //更新活动任务状态
        IActivityHandleService.getInstance().handleActivityStatus(id);

        //生效离职结果处理
        //告警提示表示未执行生效过程，记为失败
        if (result.get(id) != null && ResultStatusEnum.WARNING == result.get(id).item1) {
            return false;
        }
        return true;
    }

    /**
     * Builds the certificate-issue records for one application in display order. A pending entry
     * for the effective task comes first when the application is pending, then that task's logs,
     * then the logs of every invalid task. Each map holds certissuestatus and handletime; log
     * entries add name, personnumber, certifyhandle and id.
     */
    @Override
    public List<Map<String, Object>> getCertifyMap(Long quitApplyId) {
        List<Map<String, Object>> certifyMapList = new ArrayList<>();
        // Only certissuestatus is loaded; it decides both the pending entry and the label for the
        // effective task's logs.
        DynamicObject quitApplyDy = QuitApplyHelper.getInstance()
                .queryOne("certissuestatus", quitApplyId);
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyId);
        //有效开证记录
        QFilter isEffectFilter = new QFilter("iseffective", "=", Boolean.TRUE);
        DynamicObject effectCertifyManageDy = CertifyRepository.getInstance().queryOne("triggertime,activityins.taskswitch, activityins.ssctaskid",
                new QFilter[]{quitApplyFilter, isEffectFilter});

        if (!HRObjectUtils.isEmpty(effectCertifyManageDy)) {
            //当开证状态为待开证时，则将待开证作为第一条处理记录返回并显示
            if (ActivityStatusEnum.PENDING.getStatus().equals(quitApplyDy.getString("certissuestatus"))) {

                // A positive ssctaskid means the task runs in the shared service. Then the pending
                // time is the SLA creation time, or null when the SLA lookup has no entry for it;
                // otherwise the task's own trigger time is used.
                long ssctaskid = effectCertifyManageDy.getLong("activityins.ssctaskid");
                Date handleTimeDate;
                if (ssctaskid > 0L) {
                    List<Long> ssctaskidList = new ArrayList<>();
                    ssctaskidList.add(ssctaskid);
                    Map<Long, SLATimeInfoDTO> slaInfosMap = SSCSLAServiceHelper.getSLAInfoByIds(ssctaskidList);
                    SLATimeInfoDTO slaTimeInfoDTO = slaInfosMap.get(ssctaskid);
                    handleTimeDate =  slaTimeInfoDTO == null ? null : slaTimeInfoDTO.getCreateTime();
                } else {
                    handleTimeDate = effectCertifyManageDy.getDate("triggertime");
                }

                Map<String, Object> params = new HashMap<>(4);
                params.put("certissuestatus", ActivityStatusEnum.PENDING.getStatus());
                // Formatted with the certificate task's entity name and triggertime field even
                // when the date came from SLA data.
                String handleTime = HRInteDateTimeUtil.formatDate(effectCertifyManageDy.getDataEntityType().getName(), "triggertime", handleTimeDate);
                params.put("handletime", handleTime);
                certifyMapList.add(params);
            }
            //查询出开证任务的处理记录返回并显示
            DynamicObject[] effectCertifyLogDys = getCertifyLogByCertify(new DynamicObject[]{effectCertifyManageDy});
            // Logs default to finished and only a terminated application status changes the label.
            // The FINISHED branch below keeps the same value, and a pending status still labels
            // existing logs finished.
            String effectCertifyLogStatus = ActivityStatusEnum.FINISHED.getStatus();

            if (ActivityStatusEnum.FINISHED.getStatus().equals(quitApplyDy.getString("certissuestatus"))) {
                effectCertifyLogStatus = ActivityStatusEnum.FINISHED.getStatus();
            }

            if (ActivityStatusEnum.TERMINATED.getStatus().equals(quitApplyDy.getString("certissuestatus"))) {
                effectCertifyLogStatus = ActivityStatusEnum.TERMINATED.getStatus();
            }
            addCertifyMapByDynamic(effectCertifyLogDys, effectCertifyLogStatus, certifyMapList);
        }
        //失效开证记录
        QFilter invalidFilter = new QFilter("iseffective", "=", Boolean.FALSE);
        // Invalid tasks are listed whether or not an effective one exists, and all their logs are
        // labelled with the terminated quit status.
        DynamicObject[] invalidCertifyManageDys = CertifyRepository.getInstance().query("createtime", new QFilter[]{quitApplyFilter, invalidFilter});
        DynamicObject[] invalidCertifyLogDys = getCertifyLogByCertify(invalidCertifyManageDys);
        addCertifyMapByDynamic(invalidCertifyLogDys, QuitStatusEnum.TERMINATED.getStatus(), certifyMapList);

        return certifyMapList;
    }

    /**
     * Builds one map per interview task of the application that has a status, holding id,
     * interviewstatus, taskswitch and handletime; handler names are added only for finished or
     * terminated tasks.
     */
    @Override
    public List<Map<String, Object>> getInterviewMap(Long quitApplyId) {
        List<Map<String, Object>> interviewMapList = new ArrayList();
        DynamicObject[] interviewDys =
                InterviewRepository.getInstance().query("id,interviewstatus,triggertime,activityins.handlers,activityins.taskswitch, activityins.ssctaskid", new QFilter[]{new QFilter("quitapply", "=", quitApplyId)});

        //一次性批量查询所有共享面谈任务的SLA信息
        Map<Long, Long> activityinsTaskMap = Arrays.stream(interviewDys).filter(interviewDy -> "3".equals(interviewDy.getString("activityins.taskswitch")) && interviewDy.getLong("activityins.ssctaskid") > 0).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("activityins.ssctaskid")));
        // activityinsTaskMap maps interview ids with taskswitch 3 and a positive ssctaskid to
        // their shared-service task ids. The SLA service is called once for all of them, and not
        // at all when none qualify, which leaves slaInfosMap empty.
        Map<Long, SLATimeInfoDTO> slaInfosMap = new HashMap<>(0);
        if (!HRMapUtils.isEmpty(activityinsTaskMap)) {
            slaInfosMap = SSCSLAServiceHelper.getSLAInfoByIds(new ArrayList<>(activityinsTaskMap.values()));
        }

        // Checked after the SLA step; with no interviews the task map is empty, so no SLA call was
        // made.
        if (interviewDys.length == 0) {
            return interviewMapList;
        }

        for(DynamicObject interviewDy : interviewDys) {
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
            String interviewStatus = interviewDy.getString("interviewstatus");
            // Tasks with an empty status are left out, so the list can be shorter than the query
            // result.
            if(!HRStringUtils.isEmpty(interviewStatus)) {
                long interviewId = interviewDy.getLong("id");
                params.put("id", interviewId);
                params.put("interviewstatus", interviewStatus);
                params.put("taskswitch", interviewDy.getString("activityins.taskswitch"));
                Date triggertime = interviewDy.getDate("triggertime");
                // For a pending shared-service task the SLA creation time replaces triggertime,
                // and a missing SLA entry leaves the date null before formatting. Other statuses
                // keep triggertime.
                if (!HRMapUtils.isEmpty(activityinsTaskMap) && activityinsTaskMap.containsKey(interviewId)) {
                    Long ssctaskid = activityinsTaskMap.get(interviewId);
                    SLATimeInfoDTO slaTimeInfoDTO = slaInfosMap.get(ssctaskid);
                    LOGGER.info("getInterviewMap.slaTimeInfoDTO={}", slaTimeInfoDTO);
                    // 待处理时显示计算SLA的创建时间
                    if (ActivityStatusEnum.PENDING.getStatus().equals(interviewStatus)) {
                        triggertime =  slaTimeInfoDTO == null ? null :  slaTimeInfoDTO.getCreateTime();
                    }
                }

                String handleTime = HRInteDateTimeUtil.formatDate(interviewDy.getDataEntityType().getName(), "triggertime", triggertime);
                params.put("handletime", handleTime);
                if (ActivityStatusEnum.FINISHED.getStatus().equals(interviewStatus) || ActivityStatusEnum.TERMINATED.getStatus().equals(interviewStatus)) {
                    // Handler names are shown only once the task is finished or terminated.
                    params.put("name", IActivityHandleService.getInstance().getAllHandlers(interviewDy.getDynamicObjectCollection("activityins.handlers")));
                }
                interviewMapList.add(params);
            }
        }
        return interviewMapList;
    }


    private DynamicObject[] getCertifyLogByCertify(DynamicObject[] certifyDys) {
        // Returns the logs of the given tasks that have a modify time, newest modification first.
        // The caller passes a one-element array for the effective task and the full invalid list
        // otherwise.
        QFilter certifyFilter = new QFilter("certifyhandle", "in", DynamicObjectUtil.getIdByDynamicObject(certifyDys));
        QFilter modifyTimeFilter = new QFilter("modifytime", "!=", null);
        return CertifyLogRepository.getInstance().query("handler,modifytime,createtime,certifyhandle",
                new QFilter[]{certifyFilter, modifyTimeFilter}, "modifytime desc");
    }

    private void addCertifyMapByDynamic(DynamicObject[] certifyLogDys, String certifyStatus, List<Map<String, Object>> certifyMapList) {
        // Each log gives one map; the handler is read without a null check, so every log is
        // expected to carry one.
        for(DynamicObject certifyLogDy : certifyLogDys) {
            Map<String, Object> params = new HashMap<>(5);
            params.put("certissuestatus", certifyStatus);

            DynamicObject handler = certifyLogDy.getDynamicObject("handler");
            params.put("name", handler.getLocaleString("name").toString());
            params.put("personnumber", handler.getString("number"));
            // handletime comes from the log's createtime, though the logs are ordered by
            // modifytime.
            String createTime = HRInteDateTimeUtil.formatDate(certifyLogDy.getDataEntityType().getName(), "createtime", certifyLogDy.getDate("createtime"));
            params.put("handletime", createTime);
            params.put("certifyhandle", certifyLogDy.getLong("certifyhandle"));
            params.put("id",certifyLogDy.getLong("id"));
            certifyMapList.add(params);
        }
    }

    /**
     * 离职人存在直接上级，根据任职经历的部门人员，得到直接上级，增加发消息过程
     */
    private void sendMsgToDirectSuperior(DynamicObject quitapplyDy, String messageTemplateNumber) {
        List<Long> depempIdList = new ArrayList(16);

        // Applications whose depemp id is null or 0 send no superior message.
        Long depempId = quitapplyDy.getLong("depemp.id");
        //无任职经历，跳过
        if (depempId != null && depempId != 0L) {
            depempIdList.add(quitapplyDy.getLong("depemp.id"));
            // 查询出任职经历中的人员部门的直接上级信息
            Map<Long, List<Map<String, Object>>> directSuperiorMap = IPersonInfoService.getInstance().getDirectSuperiorByDepempId(depempIdList);
            if (!CollectionUtils.isEmpty(directSuperiorMap)) {
                // Superiors are looked up for this one depemp id; each entry's person.id becomes a
                // recipient, and a single message goes to all of them.
                List<Map<String, Object>> directSuperiorList = directSuperiorMap.get(depempId);
                List<Long> directSuperiorPersonIdList = Lists.newArrayListWithExpectedSize(directSuperiorList.size());
                directSuperiorList.stream().forEach(directSuperior -> directSuperiorPersonIdList.add((Long) directSuperior.get("person.id")));
                SendMessageUtil.sendMsg(new DynamicObject[]{quitapplyDy}, directSuperiorPersonIdList, messageTemplateNumber);
            }
        }
    }

}
