/*
 * Carries quit application bills through submit, withdrawal of a submission, rejection,
 * termination and revocation. Each path sets status fields on the bill and saves it through
 * QuitApplyHelper. Depending on the path, it also publishes a personnel-change event through
 * PerChgSend, moves the bill's activities through the two activity-generate services and sends
 * template messages. The batch list actions save the reasons synchronously and then hand each
 * bill's workflow abandon or local termination to the shared cached EXECUTOR. The class also
 * builds person-card parameters, resolves an HR business unit for an admin org, and ends
 * shared-service tasks when that switch is on.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IPersonInfoService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.config.guide.IQuitGuideService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.business.mq.sender.PerChgSend;
import kd.hr.htm.business.util.SendMessageUtil;
import kd.hr.htm.common.enums.IsConfirmedEnum;
import kd.hr.htm.common.enums.PerChgEnum;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.ObjectUtils;
import kd.sdk.hr.htm.business.handle.IShareTaskService;

import org.apache.commons.collections.map.HashedMap;

/**
 * <p>
 *     离职申请单服务类
 *
 * <p/>
 */
public class QuitApplyServiceImpl implements IQuitApplyService {
    /** logger. */
    private static final Log LOGGER = LogFactory.getLog(QuitApplyServiceImpl.class);

    /** Executor. */
    private static final ExecutorService EXECUTOR =
            ThreadPools.newCachedExecutorService("QuitApplyServiceImplPool",
                    Runtime.getRuntime().availableProcessors(),
                    Runtime.getRuntime().availableProcessors() * 2);

    /**
     * select fields
     */
    public static final String SELECT_FIELD = "id,applytype,auditstatus,billstatus,quitstatus,terminator,terminationtime,"
            + "terminationreason,terminationdetail,activitystatus,interviewstatus,person,personnumber,name,headsculpture,"
            + "certissuestatus,isviewflow,billno,employee,managescope.id,depemp.id,contractenddate,cmpemp,isconfirmed,"
            + "affaction,filetranstatus,admintrostatus";

    /**
     * 单据界面-终止
     *
     * @param id 申请单id
     * @param dataModel 终止原因及终止说明
     * @return
     */
    @Override
    public Tuple<Boolean, String> handleTerminationWithDataModel(Long id, IDataModel dataModel) {
        // A running workflow is abandoned rather than terminated locally, so
        // handleApplyTermination is not called on that branch. If the abandon fails, the method
        // returns that failure before any reason is written.
        DynamicObject quitapplyDy = QuitApplyHelper.getInstance().queryOne(SELECT_FIELD, id);
        if (WorkflowServiceHelper.inProcess(String.valueOf(id))) {
            Tuple<Boolean, String> terminateResult = terminateWorkFlow(quitapplyDy);
            if (Boolean.FALSE.equals(terminateResult.item1)) {
                return terminateResult;
            }
        } else {
            handleApplyTermination(quitapplyDy);
        }
        // The same object was already saved inside handleApplyTermination when that branch ran, so
        // this second update adds the reasons on top of the terminator and status fields.
        quitapplyDy.set("terminationreason", dataModel.getValue("terminationreason"));
        quitapplyDy.set("terminationdetail", dataModel.getValue("terminationdetail"));
        QuitApplyHelper.getInstance().update(quitapplyDy);
        return Tuple.create(true, "");
    }

    /**
     * 列表界面-批量终止
     *
     * @param ids 申请单ids
     * @param dataModel 终止原因及终止说明
     * @return
     */
    @Override
    public Tuple<Boolean, String> handleTerminationWithDataModel(List<Long> ids, IDataModel dataModel) {
        // The shared-service step throws KDBizException on any failure, which stops the batch
        // before any reason is saved or any termination is queued.
        DynamicObject[] quitapplyDys = QuitApplyHelper.getInstance().query(SELECT_FIELD, ids);
        // 终止或删除共享服务工单
        IQuitApplyService.getInstance().terminateOrDeleteTaskSSC(quitapplyDys);
        // All reasons are written and saved in one update before the asynchronous work starts, so
        // they are stored even if a later task fails.
        Arrays.stream(quitapplyDys).forEach(quitapplyDy -> {
            quitapplyDy.set("terminationreason", dataModel.getValue("terminationreason"));
            quitapplyDy.set("terminationdetail", dataModel.getValue("terminationdetail"));
        });
        QuitApplyHelper.getInstance().update(quitapplyDys);
        // Each bill is queued separately on EXECUTOR and the method returns true before these
        // tasks run. The Tuple from terminateWorkFlow is not inspected here, so the caller's
        // result does not reflect the abandon outcome.
        Arrays.stream(quitapplyDys).forEach(quitapplyDy -> {
            // The id is read as a string because inProcess takes it as a string business key.
            String id = quitapplyDy.getString("id");
            EXECUTOR.execute(() -> {
                if (WorkflowServiceHelper.inProcess(id)) {
                    terminateWorkFlow(quitapplyDy);
                } else {
                    handleApplyTermination(quitapplyDy);
                }
            });
        });
        return Tuple.create(true, "");
    }

    /**
     * 列表界面-批量撤销
     *
     * @param ids 申请单ids
     * @param dataModel 撤销原因及撤销说明
     * @return
     */
    @Override
    public Tuple<Boolean, String> handleRevokeWithDataModel(List<Long> ids, IDataModel dataModel) {
        // Revocation reads the "reason" and "detail" fields from the model but stores them in the
        // same termination fields as the terminate actions. Unlike batch termination, no
        // shared-service task call is made first.
        DynamicObject[] quitapplyDys = QuitApplyHelper.getInstance().query(SELECT_FIELD, ids);
        Arrays.stream(quitapplyDys).forEach(quitapplyDy -> {
            quitapplyDy.set("terminationreason", dataModel.getValue("reason"));
            quitapplyDy.set("terminationdetail", dataModel.getValue("detail"));
        });
        QuitApplyHelper.getInstance().update(quitapplyDys);
        Arrays.stream(quitapplyDys).forEach(quitapplyDy -> {
            String id = quitapplyDy.getString("id");
            EXECUTOR.execute(() -> {
                if (WorkflowServiceHelper.inProcess(id)) {
                    terminateWorkFlow(quitapplyDy);
                } else {
                    // handleApplyRevoke repeats the termination steps except that it sends no
                    // personnel-change event.
                    handleApplyRevoke(quitapplyDy);
                }
            });
        });
        return Tuple.create(true, "");
    }

    /**
     * 处理申请单终止
     *
     * @param id
     */
    @Override
    public void handleTermination(Long id) {
        // A bill whose isconfirmed equals CONFIRMING is only switched to CONFIRMED and saved; none
        // of the termination steps run for it.
        DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne(SELECT_FIELD, id);
        LOGGER.info("QuitApplyServiceImpl.handleTermination.isconfirmed={}, billId={}",
                quitApplyDy.getString("isconfirmed"), id);
        if (IsConfirmedEnum.CONFIRMING.getStatus().equals(quitApplyDy.getString("isconfirmed"))) {
            quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
            QuitApplyHelper.getInstance().update(quitApplyDy);
            return;
        }
        handleApplyTermination(quitApplyDy);
    }

    /**
     * 处理申请单终止
     *
     * @param quitApplyDy
     */
    @Override
    public void handleApplyTermination(DynamicObject quitApplyDy) {
        LOGGER.info("QuitApplyServiceImpl.handleApplyTermination start,billid:{}", quitApplyDy.get("id"));
        // The TERMINATION personnel-change event goes out only when billstatus is not "A". It is
        // sent before the status fields are overwritten, so the event carries the bill as it was.
        if (!"A".equals(quitApplyDy.getString("billstatus"))) {
            PerChgSend.perChanged(new DynamicObject[]{quitApplyDy},
                    PerChgEnum.TERMINATION.getValue(),
                    "htm_quitapplybasebill");
        }
        // Sets the terminator, time and status fields, saves the bill, then calls the share-task
        // plugin with "breakup" for this bill id.
        quitApplyTerminateUpdate(quitApplyDy);
        // Bills whose applytype equals the QUICK name skip activity termination; every other type,
        // including a null applytype, terminates activities in both the base and the Ext service.
        if (!QuitApplyTypeEnum.QUICK.getName().equals(quitApplyDy.getString("applytype"))) {
            IQuitActivityGenerateService.getInstance().terminateActivity(quitApplyDy);
            IQuitActivityGenerateExtService.getInstance().terminateActivity(quitApplyDy);
        }
        // The message goes only when isviewflow is true, and its only recipient is the bill's
        // person id.
        if(quitApplyDy.getBoolean("isviewflow")) {
            List<Long> personIdList = new ArrayList<>();
            personIdList.add(quitApplyDy.getLong("person.id"));
            SendMessageUtil.sendMsg(new DynamicObject[]{quitApplyDy}, personIdList, "htm_quitapply_term");
        }
    }

    /**
     * 处理申请单撤销
     *
     * @param quitApplyDy 离职单
     */
    @Override
    public void handleApplyRevoke(DynamicObject quitApplyDy) {
        // Runs the same update, activity and message steps as handleApplyTermination, but with no
        // PerChgSend call.
        quitApplyTerminateUpdate(quitApplyDy);
        if (!QuitApplyTypeEnum.QUICK.getName().equals(quitApplyDy.getString("applytype"))) {
            IQuitActivityGenerateService.getInstance().terminateActivity(quitApplyDy);
            IQuitActivityGenerateExtService.getInstance().terminateActivity(quitApplyDy);
        }
        if(quitApplyDy.getBoolean("isviewflow")) {
            List<Long> personIdList = new ArrayList<>();
            personIdList.add(quitApplyDy.getLong("person.id"));
            SendMessageUtil.sendMsg(new DynamicObject[]{quitApplyDy}, personIdList, "htm_quitapply_term");
        }
    }

    /**
     * terminateWorkFlow.
     *
     * @param dy 单据
     * @return
     */
    @Override
    public Tuple<Boolean, String> terminateWorkFlow(DynamicObject dy) {
        String billId = dy.getString("id");
        LOGGER.info("QuitApplyServiceImpl.terminateWorkFlow start,billid:{}",billId);
        // The workflow instance is looked up by the bill id as business key. Null or 0 means no
        // instance exists, which is reported as success with an empty message.
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(billId);
        if (Objects.isNull(instanceId) || instanceId.equals(0L)) {
            return Tuple.create(true, "");
        }
        // Only the abandon call is guarded. Its exception is logged and turned into a false result
        // with a localized message, so the caller can show it instead of failing.
        try {
            // 放弃工作流
            WorkflowServiceHelper.abandon(instanceId);
        } catch (Exception exception) {
            LOGGER.error("terminateWorkFlow occur error:", exception);
            return Tuple.create(false, ResManager.loadKDString("终止工作流失败，请稍后再次尝试。",
                    "QuitApplyServiceImpl_4", "hr-htm-business", new Object[0]));
        }
        return Tuple.create(true, "");
    }

    @Override
    public void commitQuitApply(DynamicObject[] quitApplyDys) {
        // Bills are split by submitdate before it is overwritten. A bill with no submitdate goes
        // to the SUBMIT list; a bill that already has one goes to the MODIFYEFFECT list. For
        // example, with one first-time bill and one bill resubmitted after rejection, each list
        // gets one bill. Reading submitdate after the overwrite at the next steps would put every
        // bill in the modify list.
        List<DynamicObject> sendPerchgDyList = new ArrayList<>(quitApplyDys.length);
        List<DynamicObject> sendModifyPerchgDyList = new ArrayList<>(quitApplyDys.length);
        // The ids are kept so sendGuideMsg can reload the bills from storage after this method has
        // saved them.
        List<Long> quitApplyIds = Lists.newArrayListWithExpectedSize(quitApplyDys.length);
        for (DynamicObject quitApplyDy : quitApplyDys) {
            quitApplyIds.add(quitApplyDy.getLong("id"));
            if (quitApplyDy.getDate("submitdate") == null) {
                sendPerchgDyList.add(quitApplyDy);
            } else {
                sendModifyPerchgDyList.add(quitApplyDy);
            }
            quitApplyDy.set("submitdate", new Date());
            quitApplyDy.set("billstatus", "B");
            quitApplyDy.set("auditstatus", "B");
            quitApplyDy.set("submiter", RequestContext.get().getCurrUserId());
            // Only bills whose applytype equals the EMP name get quitapplydate set to now.
            if (QuitApplyTypeEnum.EMP.getName().equals(quitApplyDy.getString("applytype"))) {
                quitApplyDy.set("quitapplydate", new Date());
            }
            quitApplyDy.set("billstatus", "B");
            quitApplyDy.set("certificationstatus",
                    QuitCertificationStatusEnum.PENDING.getStatus());
        }
        // All status changes are saved in one update before the events are published and
        // activities are initialised.
        QuitApplyHelper.getInstance().update(quitApplyDys);
        // 提交
        PerChgSend.perChanged(
                sendPerchgDyList.toArray(new DynamicObject[sendPerchgDyList.size()]),
                PerChgEnum.SUBMIT.getValue(), "htm_quitapplybasebill");
        // 修改生效
        PerChgSend.perChanged(
                sendModifyPerchgDyList.toArray(new DynamicObject[sendModifyPerchgDyList.size()]),
                PerChgEnum.MODIFYEFFECT.getValue(), "htm_quitapplybasebill");
        // Activities are initialised for every bill in the array, whichever list it was sorted
        // into.
        IQuitActivityGenerateService.getInstance().initAllActivities(quitApplyDys);
        IQuitActivityGenerateExtService.getInstance().initAllActivities(quitApplyDys);
        // 提交
        EXECUTOR.execute(() -> {
            for (DynamicObject quitApplyDy : quitApplyDys) {
                if (quitApplyDy.getBoolean("isviewflow")) {
                    List<Long> personIdList = new ArrayList<>();
                    personIdList.add(quitApplyDy.getLong("person.id"));
                    //判断合同结束日期是否在当前时间之前
                    if (HRDateTimeUtils.dayBefore(quitApplyDy.getDate("contractenddate"), new Date())) {
                        SendMessageUtil.sendMsg(new DynamicObject[]{quitApplyDy}, personIdList, "htm_quitapply_submit2");
                    } else {
                        SendMessageUtil.sendMsg(new DynamicObject[]{quitApplyDy}, personIdList, "htm_quitapply_submit");
                    }
                }
            }
        });
        // Guide messages run in a separate task that reloads the bills by id, so they read the
        // saved state rather than these in-memory objects.
        EXECUTOR.execute(() -> sendGuideMsg(quitApplyIds));
    }

    @Override
    public void uncommitQuitApply(DynamicObject[] quitApplyDys) {
        for (DynamicObject quitApplyDy : quitApplyDys) {
            // Clearing submitdate means the next commitQuitApply treats the bill as a first
            // submission and sends SUBMIT instead of MODIFYEFFECT.
            quitApplyDy.set("billstatus", "A");
            quitApplyDy.set("auditstatus", "A");
            quitApplyDy.set("submitdate", null);
            IQuitActivityGenerateService.getInstance().unSubmitActivity(quitApplyDy);
            IQuitActivityGenerateExtService.getInstance().unSubmitActivity(quitApplyDy);
        }
        // 撤销
        IQuitActivityGenerateService.getInstance().batchRevocation(quitApplyDys);
        // The ids are collected so the bills can be reloaded with SELECT_FIELD. From here on the
        // reloaded array replaces the parameter, and it is what receives the TERMINATION event and
        // the update.
        long[] queryIds = Arrays.stream(quitApplyDys).mapToLong(dy -> dy.getLong("id")).toArray();
        quitApplyDys = QuitApplyHelper.getInstance().query(SELECT_FIELD, new QFilter[]{new QFilter("id", "in", queryIds)});
        // 终止
        PerChgSend.perChanged(quitApplyDys,
                PerChgEnum.TERMINATION.getValue(), "htm_quitapplybasebill");
        QuitApplyHelper.getInstance().update(quitApplyDys);
    }

    /**
     * 驳回至提交
     * @param quitApplyDy 申请单
     */
    @Override
    public void rejectToSubmit(DynamicObject quitApplyDy) {
        // Rejection sets billstatus "G" and auditstatus "A", sends the quit-change message,
        // rejects activities in both services, and then persists the bill with save rather than
        // update.
        quitApplyDy.set("billstatus", "G");
        quitApplyDy.set("auditstatus", "A");
        // 发送离职修改相关通知消息
        IQuitStaffService.getInstance().sendQuitTermMsg(quitApplyDy);
        IQuitActivityGenerateService.getInstance().rejectActivity(quitApplyDy);
        IQuitActivityGenerateExtService.getInstance().rejectActivity(quitApplyDy);
        QuitApplyHelper.getInstance().save(quitApplyDy);
    }

    /**
     * 获取人员信息卡片
     * @param quitApplyDy 申请单
     * @return
     */
    @Override
    public Map<String, Object> buildPersonCardParams(DynamicObject quitApplyDy) {
        // Many properties read here (cmphis, dephis, supervisor, gender, laborrelstatus,
        // laborreltype, ermanfile) are not in SELECT_FIELD, so the bill passed in must have been
        // loaded with them.
        Map<String, Object> params = new HashMap<>(16);
        // 员工名
        params.put("name", quitApplyDy.getString("name"));
        params.put("employeeno", quitApplyDy.getString("personnumber"));
        // Stored head-sculpture paths are turned into full image URLs before being put in the map.
        params.put("avatar", HRImageUrlUtil.getImageFullUrl(quitApplyDy.getString("person.headsculpture")));
        // 所属公司
        params.put("company", quitApplyDy.getString("cmphis.name"));
        // 所属部门
        params.put("department", quitApplyDy.getString("dephis.name"));
        // 直接上级
        params.put("supervisor", quitApplyDy.getString("supervisor.name"));
        // 直接上级头像
        params.put("avatar_supervisor", HRImageUrlUtil.getImageFullUrl(quitApplyDy.getString("supervisor.headsculpture")));
        // 性别
        params.put("gender", quitApplyDy.getString("gender.name"));
        // 性别id
        params.put("genderid", quitApplyDy.getString("gender.id"));
        // 劳动关系状态
        params.put("laborrelstatus", quitApplyDy.getString("laborrelstatus.name"));
        // 当前劳动关系
        params.put("laborreltype", quitApplyDy.getString("laborreltype.name"));
        // 上级及组织负责人
        setSuperiorAndOrgLeader(quitApplyDy, params);
        return params;
    }

    /**
     * 员工离职申请 true
     * 离职申请 false
     *
     * @param quitapplyDy
     * @return
     */
    @Override
    public Boolean isEmpApply(DynamicObject quitapplyDy) {
        // Compares against the EMP name, so any other value, including a null applytype, gives
        // false.
        return QuitApplyTypeEnum.EMP.getName().equals(quitapplyDy.getString("applytype"));
    }

    /**
     * 更新离职申请终止信息
     *
     * @param quitapplyDy 申请单
     */
    private void quitApplyTerminateUpdate(DynamicObject quitapplyDy) {
        // Fields are set before the update, and the share-task plugin runs only after the bill is
        // saved.
        quitApplyRevokeUpdate(quitapplyDy);
        QuitApplyHelper.getInstance().update(quitapplyDy);
        // The proxy resolves IShareTaskService implementations by the given interface name. The
        // lambda returns null because no result is needed, only the "breakup" call for this one
        // bill id.
        HRPluginProxy<IShareTaskService> hrPluginProxy =
                HRPlugInProxyFactory.create(null, IShareTaskService.class,
                        "kd.sdk.hr.htm.business.handle.IShareTaskService", null);
        hrPluginProxy.callReplace(plugin -> {
            plugin.dealShareTask("breakup","",
                    Collections.singletonList(quitapplyDy.getLong("id")));
            return null;
        });
    }

    /**
     * 更新离职申请撤销信息
     *
     * @param quitapplyDy 申请单
     */
    private void quitApplyRevokeUpdate(DynamicObject quitapplyDy) {
        // The current user and the current time are recorded as the terminator and termination
        // time.
        quitapplyDy.set("terminator", RequestContext.get().getCurrUserId());
        quitapplyDy.set("terminationtime", new Date());
        // billstatus becomes "F" unless it is already "E". auditstatus and quitstatus are set to
        // their terminated values in both cases.
        if (!"E".equals(quitapplyDy.getString("billstatus"))) {
            quitapplyDy.set("billstatus", "F");
        }
        quitapplyDy.set("auditstatus", "F");
        quitapplyDy.set("quitstatus", QuitStatusEnum.TERMINATED.getStatus());
    }

    @Override
    public Long getOrgByAdminOrg(Long adminOrg) {
        // The request maps the given admin org to a one-element set of business types, and the HR
        // strategy service is invoked remotely with it.
        Map<Long, Set<Long>> orgId2BusinessType = new HashedMap();
        Set<Long> typeSet = new HashSet<>();
        typeSet.add(103010L);
        orgId2BusinessType.put(adminOrg, typeSet);
        List<Map<String, Long>> result = (List) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSStrategyService", "getHrBuByBusinessType", new Object[]{orgId2BusinessType, 1010L});
        Long orgId = null;
        // Only the first result's hrBuId is used; an empty or null result list returns null.
        if (!ObjectUtils.isCollectionEmpty(result)) {
            orgId = result.get(0).get("hrBuId");
        }
        return orgId;
    }

    /**
     * 设置上级及组织负责人信息
     *
     * @param quitApplyDy 申请单
     * @param params 人员卡片参数
     */
    private void setSuperiorAndOrgLeader(DynamicObject quitApplyDy, Map<String, Object> params) {
        DynamicObject ermanFileDy = quitApplyDy.getDynamicObject("ermanfile");
        // Without an ermanfile the card gets no position, superior or org-leader entries.
        if (ermanFileDy == null) {
            return;
        }
        List<Map<String, Object>> personCardFileds = IPersonInfoService.getInstance().getPersonCardFileds(
                Lists.newArrayList(ermanFileDy.getLong("id")));
        // Only the first card entry is read, since a single file id was requested.
        if (HRCollUtil.isNotEmpty(personCardFileds)) {
            Map<String, Object> personCardInfoMap = personCardFileds.get(0);
            List<Map<String, Object>> superiorinfo =
                    (List<Map<String, Object>>) personCardInfoMap.get(
                    "superiorinfo");
            List<Map<String, Object>> chargeinfo =
                    (List<Map<String, Object>>) personCardInfoMap.get("chargeinfo");
            // The position keys are copied as returned, so they may hold null values.
            params.put("apositiontype",
                    personCardInfoMap.get("apositiontype"));
            params.put("position",
                    personCardInfoMap.get("position"));
            params.put("stdposition",
                    personCardInfoMap.get("stdposition"));
            params.put("job",
                    personCardInfoMap.get("job"));
            // 获取上级信息
            if (HRCollUtil.isNotEmpty(superiorinfo)) {
                String superiorName = (String) superiorinfo.get(0).get("name");
                String headsculpture = (String) superiorinfo.get(0).get("headsculpture");
                // 上级
                Map<String, Object> superiorMap = new HashMap<>(16);
                superiorMap.put("name", superiorName);
                superiorMap.put("headsculpture", headsculpture);
                params.put("superior", superiorMap);
            }
            // 获取组织负责人信息
            if (HRCollUtil.isNotEmpty(chargeinfo)) {
                Map<String, Object> chargeinfMap1 = new HashMap<>(16);
                chargeinfMap1.put("name", chargeinfo.get(0).get("name"));
                chargeinfMap1.put("headsculpture",
                        chargeinfo.get(0).get("headsculpture"));
                // 组织负责人
                params.put("orgleader", chargeinfMap1);
            }
            // A second leader is added only when chargeinfo has at least two entries. For example,
            // with three entries, orgleader comes from index 0, orgleader2 from index 1, and the
            // third entry is ignored.
            if (chargeinfo != null && chargeinfo.size() > 1) {
                Map<String, Object> chargeinfMap2 = new HashMap<>(16);
                chargeinfMap2.put("name", chargeinfo.get(1).get("name"));
                chargeinfMap2.put("headsculpture",
                        chargeinfo.get(1).get("headsculpture"));
                // 组织负责人2
                params.put("orgleader2", chargeinfMap2);
            }
        }
    }

    private void sendGuideMsg(List<Long> ids) {
        // Passing an empty select-field string to queryDynamicObjectByPks loads the bills by
        // primary key from htm_quitapplybasebill.
        DynamicObject[] quitApplyDys = CommonRepository.queryDynamicObjectByPks(
                "htm_quitapplybasebill", "",
                ids.toArray(new Long[0]));
        LOGGER.info("###QuitApplyServiceImpl.sendGuideMsg, ids:{}", ids);
        IQuitGuideService.getInstance().sendGuideMsg(quitApplyDys);
    }

    @Override
    public void terminateOrDeleteTaskSSC(DynamicObject[] dataEntities){

        // flag starts true, so when the shared-service switch is off the method returns without
        // calling anything.
        boolean flag = true;
        try {
            boolean openHrssc = HRBaseDataConfigUtil.getOpenhrssc();
            LOGGER.info("openHrssc.value is={}", openHrssc);
            if (openHrssc) {
                // Bills are grouped by applytype so each group is sent with its own entity name. A
                // null applytype makes groupingBy throw NullPointerException, which the catch
                // below turns into the KDBizException.
                Map<String, List<DynamicObject>> dataMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(dy -> dy.getString("applytype")));
                for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
                    String applytype = entry.getKey();
                    List<DynamicObject> datas = entry.getValue();
                    // The APPLY name maps to htm_quitapply and the QUICK name to
                    // htm_quitapplyfast. Every other type falls back to htm_quitapplyemp.
                    String entityName = "htm_quitapplyemp";
                    if (QuitApplyTypeEnum.APPLY.getName().equals(applytype)) {
                        entityName = "htm_quitapply";
                    } else if (QuitApplyTypeEnum.QUICK.getName().equals(applytype)) {
                        entityName = "htm_quitapplyfast";
                    }
                    Map<String, Object> params = new HashMap<>(2);
                    params.put("operatorId", RequestContext.get().getCurrUserId());
                    Map<Long, Map<String, Object>> billIdMap = new HashMap<>(2);
                    Map<String, Object> emptyMap = new HashMap<>(2);
                    // Every bill id in the group is mapped to the same shared empty map instance.
                    datas.forEach(bill -> billIdMap.put(bill.getLong("id"), emptyMap));
                    LOGGER.info("terminateOrDeleteTaskSSC.param is entityName={} billIdMap={}, params={}", entityName, billIdMap, params);

                    Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeBizService("ssc", "hstc", "ITaskService", "terminateOrDeleteTask", new Object[]{entityName, billIdMap, params});
                    LOGGER.info("terminateOrDeleteTaskSSC.result={}", resultMap);
                    // success is read as a string; a missing value parses to false. A null result
                    // map throws inside the try and also ends as a failure.
                    flag = Boolean.parseBoolean((String)resultMap.get("success"));
                    // The first failing group stops the loop. Later groups are not sent, and
                    // earlier groups are not revisited.
                    if (!flag) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("terminateOrDeleteTaskSSC.error", e);
            flag = false;
        }
        // Any failure, whether a false success value or an exception, ends in one localized
        // KDBizException.
        if (!flag) {
            throw new KDBizException(ResManager.loadKDString("共享服务异常，请稍后重试",
                    "QuitApplyServiceImpl_5", "hr-htm-business", new Object[0]));
        }
    }
}
