/*
 * Puts resignations into effect on quit application bills. A scheduled entry point loads pending
 * bills whose contract end date is before today's date and splits them by confirmation flag.
 * Confirmed bills take the date-checked manual path, and unconfirmed bills go to a rule engine
 * that decides for each bill. Both paths end in effectQuit, which validates the bill, closes or
 * marks its approval, saves it as resigned and runs the follow-up steps. A second scheduled method
 * derives the certification status of bills, and changeBoidToVid moves a bill's history references
 * to the versions valid on its contract end date.
 */
package kd.hr.htm.business.domain.service.impl.resignation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IDevParamConfigExternalService;
import kd.hr.htm.business.application.IQueryVidService;
import kd.hr.htm.business.domain.repository.CertifyLogRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.business.domain.service.blacklist.IBlackListService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleValidateService;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.domain.service.worktable.ITodoTaskCalendarService;
import kd.hr.htm.business.servicehelper.HPFSTemplatePropertyHandler;
import kd.hr.htm.business.servicehelper.MessageServiceHelper;
import kd.hr.htm.business.servicehelper.PerChgSuccessHelper;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.IsConfirmedEnum;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.enums.ResultStatusEnum;
import kd.hr.htm.common.utils.DynamicObjectUtil;
import kd.hr.htm.common.utils.ObjectUtils;
import kd.hr.htm.common.utils.QuitDateUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;

/**
 * 离职生效服务类
 */
public class EffectQuitServiceImpl implements IEffectQuitService {
    private static final Log LOGGER = LogFactory.getLog(EffectQuitServiceImpl.class);
    private static final String SELECT_FIELD = "org,contractenddate,quitstatus,quiteffectdate,person,personnumber,name,headsculpture,isviewflow,"
            + "creator,contractenddate,createtime,employee,lastworkdate,quittype,quitreason,quitreasondetail,"
            + "billno,whereabouts,aphone,aemail,managescope,depemp,"
            + "applytype,isconfirmed,auditstatus,billstatus,poshis,org,baffiliateadminorg,"
            + "affaction,cmpemp,ahrbu,aaffiliateadminorg,aempgroup,adependency,adependencytype,laborreltype,dephis,jobhis,joblevel,"
            + "cmphisistoblacklist,cmphis,istoblacklist,toblacklistid,toblacklistreasondes,toblacklistoperator,"
            + "ermanfile";
    /**
     * Scene number sent in every rule-engine request built by handleEffect; it selects the rule
     * scene that decides whether an unconfirmed bill takes effect.
     */
    private static final String SCENECODE_EFFECTQUIT = "SCENE202110090001";
    /**
     * Input-parameter key under which handleEffect passes the bill's contract end date to the rule
     * scene.
     */
    private static final String LASTSERVICEDAY = "lastserviceday";
    /**
     * Key in the first rule's match results; only a string value that parses as true makes
     * handleEffect call effectQuit.
     */
    private static final String ISEFFECT = "iseffect";
    /**
     * Callback queue set on the personnel-change request in perchgQuit, so the change result is
     * sent back on this queue rather than returned to the caller.
     */
    private static final String HTM_PERCHG_RESULT_QUEUE = "htm_perchg_result_queue";
    /**
     * Queue in the "hr" region to which sendMQMessage publishes personnel-change requests.
     */
    private static final String HPFS_PERCHG_QUEUE = "hpfs_perchg_queue";
    private static final String ERRMSG = "ErrMsg";
    private static final String DATA = "data";

    /**
     * 离职生效定时任务
     */
    @Override
    public void excuteEffectQuit() {
        // Logs the run time and current user id so each scheduled run can be traced.
        LOGGER.info(MessageFormat.format("excuteEffectQuit======{0}=====userId:{1}",
                new Date(), RequestContext.get().getCurrUserId()));
        // Accepts any of the three bill status codes D, C or B; both queries below apply it
        // together with the quit status and date filters.
        QFilter billFilter = new QFilter("billstatus", "=", "D").or(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "B")));
        QFilter quitStatusFilter = new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus());
        // Strict less-than against today's date value, so a bill whose contract end date is today
        // is not selected in this run; one ending the day before is.
        QFilter contractenddateFilter = new QFilter("contractenddate", "<", HRDateTimeUtils.dateFormatDate(new Date()));
        // 已确认的离职申请单 手动生效,未确认的走自动生效
        DynamicObject[] confirmedQuitDys = CommonRepository.queryDynamicObjects("htm_quitapplybasebill", "", new QFilter("isconfirmed", "=", IsConfirmedEnum.CONFIRMED.getStatus()), billFilter, quitStatusFilter, contractenddateFilter);
        DynamicObject[] unConfirmedQuitDys = CommonRepository.queryDynamicObjects("htm_quitapplybasebill", "", new QFilter("isconfirmed", "=", IsConfirmedEnum.NOTCONFIRMED.getStatus()), billFilter, quitStatusFilter, contractenddateFilter);

        // Only bill ids are logged, not whole bills.
        LOGGER.info("EffectQuitServiceImpl===============excuteEffectQuit====confirmDy:{} ============unconfirmDy:{} "
                , JSONObject.toJSONString(DynamicObjectUtil.getIdByDynamicObject(confirmedQuitDys)), JSONObject.toJSONString(DynamicObjectUtil.getIdByDynamicObject(unConfirmedQuitDys)));
        // 手动处理单据的离职生效
        IEffectQuitService.getInstance().manualEffectQuit(confirmedQuitDys);
        // 自动处理单据的离职生效
        IEffectQuitService.getInstance().autoEffectQuit(unConfirmedQuitDys);
        // Both arrays are written back after processing, including bills that were skipped or not
        // put into effect, so any field set on them in memory is saved.
        QuitApplyHelper.getInstance().update(confirmedQuitDys);
        QuitApplyHelper.getInstance().update(unConfirmedQuitDys);
    }

    /**
     * 自动离职生效
     *
     * @param unConfirmedQuitDys
     */
    @Override
    public void autoEffectQuit(DynamicObject[] unConfirmedQuitDys) {
        // A null or empty array returns before any rule-engine call.
        if (unConfirmedQuitDys == null || unConfirmedQuitDys.length == 0) {
            return;
        }

        // 集合分组数量
        int pageSize = 500;
        // Batches of 500 keep each rule-engine call bounded; for example, 1,203 bills give three
        // calls carrying 500, 500 and 203 requests.
        List<List<DynamicObject>> dyList = Lists.partition(Arrays.asList(unConfirmedQuitDys), pageSize);
        for (List<DynamicObject> list : dyList) {
            handleEffect(list);
        }
    }

    /**
     * Builds one request per bill, calls the rule engine once for the whole batch, and then calls
     * effectQuit for each bill whose first rule matched with iseffect true. Its return values are
     * not collected, so failures show only in logs and in the bill's unchanged state.
     */
    private void handleEffect(List<DynamicObject> dyList) {
        int length = dyList.size();
        List<Map<String, Object>> requestList = Lists.newArrayListWithExpectedSize(length);
        for (DynamicObject dy : dyList) {
            Map<String, Object> baseRequestMap = Maps.newHashMap();
            baseRequestMap.put("bizApp", "htm");
            baseRequestMap.put("sceneNumber", SCENECODE_EFFECTQUIT);
            // Each request carries the number of its own bill's org as the business unit, so bills
            // in one batch can be evaluated under different units.
            baseRequestMap.put("buNumber", dy.getString("org.number"));
            // The bill id is sent as the serial number so that each rule engine response can be
            // matched back to its bill below.
            baseRequestMap.put("serialNumber", dy.getString("id"));
            // The rule scene reads the contract end date under lastserviceday and the whole bill
            // under quitapplybasebill.
            Map<String, Object> inputParams = new HashMap(16);
            inputParams.put(LASTSERVICEDAY, dy.getDate("contractenddate"));
            inputParams.put("quitapplybasebill", dy);
            baseRequestMap.put("inputParams", inputParams);
            requestList.add(baseRequestMap);
        }
        // 规则引擎调用 返回对象是SceneResult对象
        List<Map<String, Object>> responseMapList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm",
                "IBRMRuleService", "batchCallRuleEngineDif", new Object[]{requestList});
        LOGGER.info("responseMapList====" + "{}", responseMapList);
        // Keys are the same id strings sent as serialNumber above, one per bill, which lets each
        // response be matched to its bill.
        Map<String, DynamicObject> billMap = dyList.stream().collect(Collectors.toMap(item -> item.getString("id"), item -> item));
        for (Map<String, Object> responseMap : responseMapList) {
            SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
            // A response without code "200" is skipped. Its bill keeps its quit status, so a later
            // run can select it again while the other filters still match.
            if (!"200".equals(sceneResult.getResponseCode())) {
                LOGGER.error("ruleengine fail");
                continue;
            }
            DynamicObject dy = billMap.get(sceneResult.getSerialNumber());
            LOGGER.info("inputParams:{}-------response:{}", dy.getLong("id"), JSONObject.toJSONString(sceneResult));
            List<PolicyResult> policyResults = sceneResult.getPolicyResults();
            if (ObjectUtils.isEmpty(policyResults)) {
                continue;
            }
            // Only the first policy and its first rule are read; any further policies or rules in
            // the response have no effect.
            List<RuleResult> ruleResults = policyResults.get(0).getRuleResults();
            if (ObjectUtils.isEmpty(ruleResults)) {
                continue;
            }
            // 获取规则结果
            Map<String, Object> matchResults = ruleResults.get(0).getMatchResults();
            // The value is cast to String and parsed. A missing key gives null, which parses as
            // false, so the bill is left as is.
            if (matchResults != null && Boolean.parseBoolean((String) matchResults.get(ISEFFECT))) {
                effectQuit(dy);
            }
        }
    }

    /**
     * 手动离职生效
     *
     * @param confirmedQuitDys
     */
    @Override
    public Map<Long, Tuple<ResultStatusEnum, String>> manualEffectQuit(DynamicObject[] confirmedQuitDys) {
        // Only bills whose effectQuit result is not SUCCESS are put in the map, keyed by bill id,
        // with ERROR or WARNING and the message. Bills whose day has not come are not attempted
        // and do not appear, so an empty map means nothing failed.
        Map<Long, Tuple<ResultStatusEnum, String>> result = new HashMap<>();
        for (DynamicObject confirmedQuitDy : confirmedQuitDys) {
            // 调用离转调服务生效
            Date contractEndDate = confirmedQuitDy.getDate("contractenddate");
            //当天>=离职日期时   进行离职生效
            if (HRDateTimeUtils.dayAfter(QuitDateUtils.setDateZero(new Date()), QuitDateUtils.setDateZero(contractEndDate))) {
                Tuple<ResultStatusEnum, String> effectResult = effectQuit(confirmedQuitDy);
                if (ResultStatusEnum.SUCCESS != effectResult.item1) {
                    result.put(confirmedQuitDy.getLong("id"), effectResult);
                }
            }
        }
        return result;
    }

    /**
     * 离职生效
     *
     * @return 是否离职成功
     */
    @Override
    public Tuple<ResultStatusEnum, String> effectQuit(DynamicObject quitApplyDy) {
        // The steps run in a fixed order. Validation failure returns ERROR before anything is
        // changed. Otherwise the bill is saved as resigned before the later steps run, and those
        // saves stay in place when a later step returns WARNING or throws.
        LOGGER.info("effectQuit start {}", quitApplyDy.getLong("id"));
        // 离职生效校验
        Tuple<Boolean, String> validateRes = validateBeforeEffect(quitApplyDy);
        if (Boolean.FALSE.equals(validateRes.item1)) {
            LOGGER.info(validateRes.item2);
            return Tuple.create(ResultStatusEnum.ERROR, validateRes.item2);
        }
        // 更新单据状态
        String businessValue = IDevParamConfigExternalService.getInstance().getValueByKey("htm_isfinishworkflow");
        boolean isFinishWorkFlow = Boolean.parseBoolean(businessValue);
        // Quick-type bills and bills already confirmed never go through finishWorkFlow, even when
        // the parameter is true.
        if (isFinishWorkFlow && !QuitApplyTypeEnum.QUICK.getName().equals(quitApplyDy.getString("applytype")) && !IsConfirmedEnum.CONFIRMED.getStatus().equals(quitApplyDy.getString("isconfirmed"))) {
            finishWorkFlow(quitApplyDy);
        } else {
            // These are the same bill and audit status values that finishWorkFlow sets, but with
            // isconfirmed set straight to CONFIRMED.
            quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
            quitApplyDy.set("billstatus", "C");
            quitApplyDy.set("auditstatus", "H");
        }
        // Also persists the confirmation fields set in either branch above, because the bill
        // object is saved as a whole.
        updateQuitApply(quitApplyDy);

        // 置暗岗位设置
        try {
            // Exceptions are only logged, so a failure here does not stop archiving, messages or
            // the personnel change.
            disableDarkPosition(quitApplyDy);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        // 离职档案归档
        DynamicObject quitFileInfo = generateQuitFile(quitApplyDy);

        // 发送消息
        if (quitApplyDy.getBoolean("isviewflow")) {
            sendQuitEffectMessage(quitApplyDy);
        }

        // 离职申请单，【对本单位离职名单列性质】：是/否 标记是否需要加入黑名单 处理增加黑名单
        if (Boolean.TRUE.equals(quitApplyDy.getBoolean("istoblacklist"))) {
            try {
                addToBlackList(quitApplyDy, quitFileInfo);
            } catch (Exception e) {
                // 失败不影响正常的离职流转，但是需要在中台日志记录
                LOGGER.error("EffectQuitServiceImpl.effectQuit--handle--black--list error", e);
            }
        }

        // Sent whether or not isviewflow is set, unlike the message above.
        IQuitStaffService.getInstance().sendQuitEffectMsg(quitApplyDy);

        // 记录事项
        ITodoTaskCalendarService.getInstance().recordEffectQuitEvent(quitApplyDy);

        // 发送离职变更记录
        // 调变处理成功后续处理
        if (HPFSTemplatePropertyHandler.isNewTemplate()) {
            // The helper returns the ids it failed to save. Any failure returns WARNING with a
            // null message, skips handleSuccess and skips the end log; the bill stays saved as
            // resigned.
            List<Long> failIds = HPFSTemplatePropertyHandler.saveHPFSEffectMessage(new DynamicObject[]{quitApplyDy});
            if (!failIds.isEmpty()) {
                return Tuple.create(ResultStatusEnum.WARNING, null);
            } else {
                PerChgSuccessHelper.handleSuccess(quitApplyDy);
            }
        } else {
            // 调变调用
            perchgQuit(quitApplyDy);
        }
        LOGGER.info("effectQuit end {}", quitApplyDy.getLong("id"));
        return Tuple.create(ResultStatusEnum.SUCCESS, null);
    }

    /**
     * 结束流程
     *
     * @param quitApplyDy 单据
     */
    @Override
    public void finishWorkFlow(DynamicObject quitApplyDy) {
        // Status is set to CONFIRMING and saved before the workflow is touched, so the bill shows
        // that state even if the abandon call fails.
        quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMING.getStatus());
        quitApplyDy.set("billstatus", "C");
        quitApplyDy.set("auditstatus", "H");

        QuitApplyHelper.getInstance().update(quitApplyDy);
        String billId = quitApplyDy.get("id").toString();
        // The process instance is looked up with the bill id string as business key. A null or
        // zero id means no instance, and the bill is left as CONFIRMING.
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(billId);
        if (!Objects.isNull(instanceId)) {
            if (!instanceId.equals(0L)) {
                try {
                    WorkflowServiceHelper.abandon(instanceId);
                } catch (Exception e) {
                    // If abandoning throws, the bill is switched to CONFIRMED and saved again. The
                    // error is logged and not rethrown, so effectQuit continues.
                    quitApplyDy.set("isconfirmed", IsConfirmedEnum.CONFIRMED.getStatus());
                    QuitApplyHelper.getInstance().update(quitApplyDy);
                    LOGGER.error("finishWorkFlow occur error:", e);
                }
            }
        }
    }

    private void updateQuitApply(DynamicObject quitApplyDy) {
        quitApplyDy.set("quitstatus", QuitStatusEnum.RESIGNED.getStatus());
        // The effect date is the day after the contract end date, for example end day D gives
        // effect day D plus one. perchgQuit uses the same value as the change start date.
        quitApplyDy.set("quiteffectdate", HRDateTimeUtils.addDay(quitApplyDy.getDate("contractenddate"), 1L));
        QuitApplyHelper.getInstance().update(quitApplyDy);
    }

    /**
     * Keeps one quit file per employee. An existing record is reused and overwritten, otherwise an
     * empty one is created. Twelve fields are copied from the bill, including its creator and
     * create time, and the saved object is returned so the caller can use its id.
     */
    private DynamicObject generateQuitFile(DynamicObject quitApplyDy) {
        long employeeId = quitApplyDy.getLong("employee.id");
        QFilter employeeIdQFilter = new QFilter("employee.id", "=", employeeId);
        DynamicObject[] existQuitFileDys = QuitFileInfoHelper.getInstance().query("quitapply.id,creator,createtime,employee.id,contractenddate,lastworkdate,quittype.id,quitreason.id,quitreasondetail,whereabouts,aphone,aemail", new QFilter[]{employeeIdQFilter});
        DynamicObject dynamicObject;
        // When several quit files exist for the employee, only the first one returned is
        // overwritten; the others are left untouched.
        if (existQuitFileDys != null && existQuitFileDys.length > 0) {
            dynamicObject = existQuitFileDys[0];
        } else {
            dynamicObject = QuitFileInfoHelper.getInstance().generateEmptyDynamicObject();
        }
        dynamicObject.set("quitapply", quitApplyDy);
        dynamicObject.set("creator", quitApplyDy.get("creator"));
        dynamicObject.set("createtime", quitApplyDy.get("createtime"));
        dynamicObject.set("employee", quitApplyDy.get("employee"));
        dynamicObject.set("contractenddate", quitApplyDy.get("contractenddate"));
        dynamicObject.set("lastworkdate", quitApplyDy.get("lastworkdate"));
        dynamicObject.set("quittype", quitApplyDy.get("quittype"));
        dynamicObject.set("quitreason", quitApplyDy.get("quitreason"));
        dynamicObject.set("quitreasondetail", quitApplyDy.get("quitreasondetail"));
        dynamicObject.set("whereabouts", quitApplyDy.get("whereabouts"));
        dynamicObject.set("aphone", quitApplyDy.get("aphone"));
        dynamicObject.set("aemail", quitApplyDy.get("aemail"));
        QuitFileInfoHelper.getInstance().save(dynamicObject);
        return dynamicObject;
    }

    /**
     * Builds a request holding one business-info entry for this bill and publishes it as JSON to
     * the personnel-change queue under operatetype 1020. The old person, employee, company and
     * department employment ids identify the records to change.
     */
    private void perchgQuit(DynamicObject quitApply) {
        Long quitApplyId = quitApply.getLong("id");
        PerChgParam perChgParam = new PerChgParam();
        perChgParam.setAppId("htm");
        perChgParam.setUserId(1L);
        List<PerChgBizInfo> bizInfoList = new ArrayList<>();
        PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
        perChgBizInfo.setActionId(quitApply.getLong("affaction.id"));
        // *-调调基础信息
        perChgBizInfo.setBillId(quitApplyId);
        perChgBizInfo.setBillNo(quitApply.getString("billno"));
        perChgBizInfo.setBillSource("htm_quitapplybasebill");
        // 旧数据
        perChgBizInfo.setOldPersonId(quitApply.getLong("person.id"));
        perChgBizInfo.setOldEmployeeId(quitApply.getLong("employee.id"));
        perChgBizInfo.setOldComempId(quitApply.getLong("cmpemp.id"));
        perChgBizInfo.setOldDepempId(quitApply.getLong("depemp.id"));
        // Change start date equals quiteffectdate from updateQuitApply, the day after the contract
        // end date.
        perChgBizInfo.setBsed(HRDateTimeUtils.addDay(quitApply.getDate("contractenddate"), 1L));
        Map<String, List<Long>> dataRow = new HashMap<>(1);
        // The bill id is listed under the bill entity name. The anonymous ArrayList subclass
        // declares its own serialVersionUID because ArrayList is Serializable.
        dataRow.put("htm_quitapplybasebill", new ArrayList<Long>(){
            private static final long serialVersionUID = -4108565337644131894L;
            {
                add(quitApplyId);
            }
        });
        perChgBizInfo.setDataRow(dataRow);
        bizInfoList.add(perChgBizInfo);
        perChgParam.setBizInfoList(bizInfoList);
        // Results of this change are delivered asynchronously on this queue, not returned here.
        perChgParam.setResultCallBackQueue(HTM_PERCHG_RESULT_QUEUE);
        Map<String, Object> params = new HashMap<>(2);
        params.put("operatetype", 1020);
        params.put("billdata", perChgParam);
        LOGGER.info(String.format("send to perchg:%s", JSONObject.toJSONString(params)));
        sendMQMessage(JSONObject.toJSONString(params));
    }

    private void sendMQMessage(String params) {
        // The publisher is closed in finally even if publish throws. The exception still
        // propagates through perchgQuit to effectQuit, which does not catch it.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", HPFS_PERCHG_QUEUE);
        try {
            pub.publish(params);
        } finally {
            pub.close();
        }
    }

    /**
     * Collects the position ids of the employee's relation rows with datastatus "1",
     * businessstatus "1" and iscurrentversion true, and sends them to the position service as maps
     * keyed "position". The list is sent even when it is empty.
     */
    private Boolean disableDarkPosition(DynamicObject quitApply) {
        Long employeeId = quitApply.getLong("employee.id");
        DynamicObject[] empposgrelArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{"position_id,businessstatus,iscurrentversion", new QFilter("employee.id", "=", employeeId).and(new QFilter("datastatus", "=", "1")), "hrpi_empposorgrel"});
        List<Map<String, Object>> params = new ArrayList<>(empposgrelArray.length);
        Arrays.stream(empposgrelArray).forEach(empposgrel -> {
            if ("1".equals(empposgrel.get("businessstatus"))) {
                if (((Boolean) empposgrel.get("iscurrentversion")).booleanValue()) {
                    Long positionId = (Long) empposgrel.get("position_id");
                    Map<String, Object> positionMap = Maps.newHashMapWithExpectedSize(2);
                    positionMap.put("position", positionId);
                    params.add(positionMap);
                }
            }
        });
        LOGGER.info(MessageFormat.format("disableDarkPosition---params:{0}", JSONObject.toJSONString(params)));
        Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionService", "disableDarkPosition", new Object[]{params});
        // A result without code "200" is only logged. The method returns TRUE in every case, and
        // effectQuit ignores the return value.
        if (resultMap == null || !"200".equals(resultMap.get("code"))) {
            // The detailed log, which joins the top-level ErrMsg with the first data entry's
            // ErrMsg, is written only when both and the data list's first element are present;
            // otherwise a plain error line is logged.
            if (resultMap == null || resultMap.get("ErrMsg") == null || resultMap.get("data") == null || ((ArrayList) resultMap.get("data")).get(0) == null) {
                LOGGER.error("disableDarkPosition error");

            } else {
                LOGGER.error("disableDarkPosition error:" + resultMap.get("ErrMsg") + ((Map) ((ArrayList) resultMap.get("data")).get(0)).get("ErrMsg"));
            }
        }
        return Boolean.TRUE;
    }

    private Tuple<Boolean, String> validateBeforeEffect(DynamicObject quitapplyDy) {
        // A result whose item1 is FALSE makes effectQuit return ERROR with item2 as the message.
        return IQuitHandleValidateService.getInstance().confirmQuitMustInputValidate(quitapplyDy);
    }

    /**
     * 发送离职生效消息
     *
     * @param quitApplyDy
     */
    private void sendQuitEffectMessage(DynamicObject quitApplyDy) {
        String aEmail = quitApplyDy.getString("aemail");
        String aPhone = quitApplyDy.getString("aphone");
        // Nothing is sent when both email and phone are blank on the bill.
        if (HRStringUtils.isBlank(aEmail) && HRStringUtils.isBlank(aPhone)) {
            return;
        }
        String formId = "htm_quitapply";
        Long pkId = quitApplyDy.getLong("id");
        String billNo = quitApplyDy.getString("billno");
        // Uses the htm_quiteffect message template keyed by bill id and number, nested under the
        // htm_quitapply form so the message links back to the bill.
        MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(pkId, "htm_quiteffect", null, billNo, null);

        Map<String, Object> params = new HashMap<>();
        params.put("email", Collections.singletonList(aEmail));
        params.put("phone", Collections.singletonList(aPhone));
        messageInfo.setParams(params);
        messageInfo.setNestEntityNumber(formId);
        messageInfo.setNestBillId(pkId);
        MessageServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 生效前处理BOID-->VID
     *
     * @param quitApplyDy
     */
    @Override
    public void changeBoidToVid(DynamicObject quitApplyDy) {
        // Replaces each of the company, department, position and job history references with the
        // version valid on the contract end date. Each boid is read from the currently referenced
        // version. The bill is changed only in memory; the caller has to save it.
        String billno = quitApplyDy.getString("billno");
        Long cmphis = quitApplyDy.getLong("cmphis.id");
        Long dephis = quitApplyDy.getLong("dephis.id");
        Long poshis = quitApplyDy.getLong("poshis.id");
        Long jobhis = quitApplyDy.getLong("jobhis.id");
        Date effectDate = quitApplyDy.getDate("contractenddate");
        LOGGER.info("###EffectQuitServiceImpl before changeBoidToVid, billno:{},cmphis:{},dephis:{},poshis:{},jobhis:{},lastworkdate:{}"
                , billno, cmphis, dephis, poshis, jobhis, effectDate);


        // 获取历史ID对应的BoID
        Long cmpBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("cmphis"));
        Long deptBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("dephis"));
        Long aPositionBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("poshis"));
        Long aJobBoid = DynamicObjectUtil.getBoid(quitApplyDy.getDynamicObject("jobhis"));

        //获取boid对应的VID
        IQueryVidService queryVidService = IQueryVidService.getInstance();
        Long aCmpHisId = queryVidService.queryOrgVid(cmpBoid, effectDate);
        Long aDeptHisId = queryVidService.queryOrgVid(deptBoid, effectDate);

        Long aJobHisId = queryVidService.queryJobVid(aJobBoid,effectDate);
        Long aPosHisId = queryVidService.queryPositionVid(aPositionBoid,effectDate);

        // 查到有效的vid时，同步修改单据的相关vid
        if (null!=aCmpHisId && 0!=aCmpHisId){
            quitApplyDy.set("cmphis", aCmpHisId);
        }
        if (null!=aDeptHisId && 0!=aDeptHisId){
            quitApplyDy.set("dephis", aDeptHisId);
        }
        if (null!=aPosHisId && 0!=aPosHisId){
            quitApplyDy.set("poshis", aPosHisId);
        }
        if (null!=aJobHisId && 0!=aJobHisId){
            quitApplyDy.set("jobhis", aJobHisId);
        }

        LOGGER.info("###EffectQuitServiceImpl after changeBoidToVid, cmphis:{},dephis:{},poshis:{},jobhis:{}"
                , aCmpHisId, aDeptHisId, aPosHisId, aJobHisId);

    }

    /**
     * 离职申请单【证照状态】字段的状态更新 for定时任务
     */
    @Override
    public void executeCertificationStatusUpdate() {
        // Maps certissuestatus to certificationstatus. FINISHED stays finished, PENDING and a
        // blank value become pending, and TERMINATED bills become finished only if a certificate
        // log exists, otherwise pending. Bills with any other certissuestatus are left unchanged
        // and are not saved.
        DynamicObject[] quitApplyBills = QuitApplyHelper.getInstance().query("id, certissuestatus,certificationstatus",
                new QFilter("certificationstatus", "=", "").toArray());
        List<DynamicObject> quitApplyBillsToUpdate = new ArrayList<>();
        Map<Long, DynamicObject> map = new HashMap<>();
        // 先判断证照状态是否是已完成或者已中止，已完成状态的单据直接修改
        // 针对已中止，查找出对应的离职证照日志，存在日志则修改为已完成，否则为待办理状态
        Arrays.stream(quitApplyBills).forEach(quitApplyBill -> {
            String certissuestatus = quitApplyBill.getString("certissuestatus");
            if (ActivityStatusEnum.FINISHED.getStatus().equals(certissuestatus)) {
                quitApplyBill.set("certificationstatus",
                        QuitCertificationStatusEnum.FINISHED.getStatus());
                quitApplyBillsToUpdate.add(quitApplyBill);
            } else if (ActivityStatusEnum.PENDING.getStatus().equals(certissuestatus)) {
                quitApplyBill.set("certificationstatus",
                        QuitCertificationStatusEnum.PENDING.getStatus());
                quitApplyBillsToUpdate.add(quitApplyBill);
            } else if (ActivityStatusEnum.TERMINATED.getStatus().equals(certissuestatus)) {
                // PENDING is set provisionally; the bill is held in the map until the log check
                // below decides its final value.
                quitApplyBill.set("certificationstatus",
                        QuitCertificationStatusEnum.PENDING.getStatus());
                map.put(quitApplyBill.getLong("id"), quitApplyBill);
            } else if (StringUtils.isEmpty(certissuestatus)) {
                quitApplyBill.set("certificationstatus",
                        QuitCertificationStatusEnum.PENDING.getStatus());
                quitApplyBillsToUpdate.add(quitApplyBill);
            }
        });
        // Looks up certificate records that point to the terminated bills, then maps each
        // certificate id to its bill id for the log lookup.
        DynamicObject[] certifys = CertifyRepository.getInstance().query("id, quitapply.id",
                new QFilter("quitapply", "in", map.keySet()).toArray());
        Map<Long, Long> certifyMap = Arrays.stream(certifys).collect(Collectors
                .toMap(certify -> certify.getLong("id"), certify -> certify.getLong("quitapply.id")));
        DynamicObject[] certifyLogs = CertifyLogRepository.getInstance().query("id, certifyhandle",
                new QFilter("certifyhandle", "in", certifyMap.keySet()).toArray(), null);
        Set<Long> certifyLogIds = new HashSet<>();
        for (DynamicObject certifyLog : certifyLogs) {
            // 检索到的离职证照日志直接修改
            if (!certifyLogIds.contains(certifyLog.getLong("id"))) {
                certifyLogIds.add(certifyLog.getLong("id"));
                long certifyhandle = certifyLog.getLong("certifyhandle");
                long quitApplyId = certifyMap.get(certifyhandle);
                // Removing the bill from the map marks it as decided, so it is not added again as
                // pending below.
                if (quitApplyId > 0 && map.containsKey(quitApplyId)) {
                    DynamicObject quitApply = map.remove(quitApplyId);
                    quitApply.set("certificationstatus",
                            QuitCertificationStatusEnum.FINISHED.getStatus());
                    quitApplyBillsToUpdate.add(quitApply);
                }
            }
        }
        // Terminated bills with no matching log keep the PENDING value set earlier and are saved
        // with the rest.
        quitApplyBillsToUpdate.addAll(map.values());
        // Returns without a write when no bill needs an update.
        if (quitApplyBillsToUpdate.isEmpty()) {
            return;
        }
        // 更新
        QuitApplyHelper.getInstance().update(quitApplyBillsToUpdate.toArray(new DynamicObject[0]));
    }

    /**
     * 添加到黑名单
     *
     * @param quitApplyDy
     * @param quitFileInfo 离职档案对象
     */
    private void addToBlackList(DynamicObject quitApplyDy, DynamicObject quitFileInfo) {
        // Skips employees already on the blacklist. Otherwise it builds an entry from the quit
        // file id, the name of the blacklist reason reference and the reason text, sets the
        // operator as creator and adds it. Failures are only logged, and exceptions thrown here
        // are caught by effectQuit.
        IBlackListService blackListService = IBlackListService.getInstance();
        long employeeId = quitApplyDy.getLong("employee.id");
        Boolean exist = blackListService.isExistBlackList(employeeId);
        if (Boolean.TRUE.equals(exist)) {
            LOGGER.info("###EffectQuitServiceImpl.addToBlackList isExistBlackList!");
            return;
        }
        Long quitFileInfoId = quitFileInfo.getLong("id");
        String reason = quitApplyDy.getDynamicObject("toblacklistid").getString("name");
        String reasonDetail = quitApplyDy.getString("toblacklistreasondes");
        // 是否加入黑名单，构建参数实体
        List<Map<String, Object>> blackListParamMapList = blackListService
                .buildBlackListParamMap(Collections.singletonList(quitFileInfoId), reason, reasonDetail);
        // An empty parameter list is only warned about; nothing is added.
        if (HRCollUtil.isEmpty(blackListParamMapList)) {
            LOGGER.warn("###EffectQuitServiceImpl.addToBlackList blackListParamMapList is isEmpty!");
            return;
        }
        Map<String, Object> blackListParamMap = blackListParamMapList.get(0);
        // Only the first map gets the creator, which covers the whole list because it was built
        // from a single quit file id.
        blackListParamMap.put("creator", quitApplyDy.getLong("toblacklistoperator.id"));
        Boolean addSuccess = blackListService.batchAddBlackList(blackListParamMapList);
        if (Boolean.FALSE.equals(addSuccess)) {
            LOGGER.error("###EffectQuitServiceImpl.addToBlackList batchAddBlackList fail!");
        }

    }
}
