/*
 * Validates leave (quit) application bills for batch submit, batch revoke (unsubmit),
 * submit-and-take-effect and an employee's own leave request. The batch methods take an array of
 * bill objects and write a failure message into a caller-supplied map, keyed by the bill's array
 * index, for each bill that fails a check. Person data, data-scope rules, personnel-change
 * conflicts and job records come from remote HR services through HRMServiceHelper. Those results
 * are fetched once per batch and then looked up inside the per-bill loop. The employee path,
 * empApplyValidate, resolves the current user's person, then getEmpQuitInfo and handleEmpQuit pick
 * which page to open.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.PermissionRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.common.enums.LaborRelStatusPrdEnum;
import kd.hr.htm.common.enums.PageStatusEnum;
import kd.hr.htm.common.enums.PerChgStatusEnum;
import kd.hr.htm.common.enums.QuitApplySubmitTypeEnum;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.utils.ObjectUtils;
import kd.sdk.hr.htm.business.apply.IEmpQuitApplyService;

import net.sf.json.JSONObject;

/**
 * Keeps no state besides the static logger, so each call queries the remote services again and
 * instances can be shared.
 */
public class QuitApplyValidateServiceImpl implements IQuitApplyValidateService {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(QuitApplyValidateServiceImpl.class);

    /**
     * Validates as a plain SUBMIT, so quick applications (applytype QUICK) in the batch are
     * rejected by the submit-type rule below.
     */
    @Override
    public void batchSubmitValidate(DynamicObject[] quitBills, Map<Integer, Tuple<Boolean, String>> errorLog,
            Map<Integer, String> perChgLog) {
        this.batchSubmitValidate(quitBills, errorLog, perChgLog, QuitApplySubmitTypeEnum.SUBMIT);
    }

    /**
     * Runs the per-bill checks in a fixed order and stops at the first failure for a bill, except
     * that the data-scope and contract-end checks do not stop. A later failure replaces the
     * message at the same index. Personnel-change warnings go to perChgLog separately and do not
     * block the bill.
     */
    @Override
    public void batchSubmitValidate(DynamicObject[] quitBills, Map<Integer, Tuple<Boolean, String>> errorLog,
            Map<Integer, String> perChgLog, QuitApplySubmitTypeEnum submitType) {
        // Example: person ids [5, 7, 5] leave {5: TRUE, 7: FALSE}, because the second 5 overwrites
        // the entry with TRUE. Bills 0 and 2 are then both rejected, not only the second one.
        Map<Long, Boolean> personRepeatMap = Maps.newHashMapWithExpectedSize(quitBills.length);
        List<Long> personIdList = Lists.newArrayListWithExpectedSize(quitBills.length);
        List<Long> quitBillIdList = Lists.newArrayListWithExpectedSize(quitBills.length);
        // 检查同时为同一个人提交两张单据
        Arrays.stream(quitBills).forEach(item -> {
            Long personId = item.getLong("person.id");
            Boolean isRepeat = personRepeatMap.containsKey(personId) ? Boolean.TRUE : Boolean.FALSE;
            personRepeatMap.put(personId, isRepeat);
            personIdList.add(personId);
            quitBillIdList.add(item.getLong("id"));
        });
        // Other bills already held by these persons; if one person has several, the last one read
        // wins in existPersonMap.
        DynamicObject[] existBills = QuitApplyHelper.getInstance().getExistBills(personIdList);
        Map<Long, Tuple<Long, String>> existPersonMap = Maps.newHashMapWithExpectedSize(existBills.length);
        Arrays.stream(existBills).forEach((item) -> {
            existPersonMap.put(item.getLong("person.id"), Tuple.create(item.getLong("id"), item.getString("billno")));
        });
        // Uses the distinct person ids, so a person who appears twice is checked only once.
        Map<Long, Boolean> incumbentMap = this.isIncumbentEmployee(new ArrayList<>(personRepeatMap.keySet()));
        // 数据范围权限校验
        Map<Object, Boolean> permValidateMap = (Map<Object, Boolean>)HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService", "matchDataRule",
                new Object[] {RequestContext.get().getCurrUserId(), "1WTT6K3V3TD/", "htm_quitapplybasebill",
                        "804f6478000000ac", new QFilter[] {new QFilter("id", "in", quitBillIdList)}, new HashMap<>(16)});
        // Both lookups run once for the whole array. The personnel-change result is keyed by
        // person id and the contract result by bill id.
        Map<Long, Tuple<String, String>> perchgResultMap = this.perchgValidate(quitBills);
        Map<Long, Tuple<Boolean/*是否通过*/, String/*错误描述*/>> contractEnddateValMap =
                this.contractEnddateValidate(quitBills);
        for (int index = 0; index < quitBills.length; index++) {
            Long billId = quitBills[index].getLong("id");
            Long personId = quitBills[index].getLong("person.id");
            String name = quitBills[index].getString("name");
            Tuple<String, String> perChangeResult = perchgResultMap.get(personId);
            // Recorded before any rejection below, so a bill can carry both a warning and an
            // error.
            if (PerChgStatusEnum.WARNING.getStatus().equals(perChangeResult.item1)) {
                perChgLog.put(index, perChangeResult.item2);
            }
            // 校验同时为一个人操作多张单据
            if (Boolean.TRUE.equals(personRepeatMap.get(personId))) {
                // Reached by every bill whose person occurs more than once in the array.
                String samePersonTip = ResManager.loadKDString("无法同时为同一个员工提交多张单据。",
                        "QuitApplyValidateServiceImpl_0", "hr-htm-business");
                errorLog.put(index, Tuple.create(Boolean.FALSE, samePersonTip));
                continue;
            }
            if (Boolean.TRUE.equals(IQuitApplyService.getInstance().isEmpApply(quitBills[index]))) {
                errorLog.put(index, Tuple.create(Boolean.FALSE, ResManager.loadKDString("为员工发起该离职申请，仅允许在办理单页面进行业务操作。",
                        "QuitApplyValidateServiceImpl_12", "hr-htm-business")));
                continue;
            }
            // 单据状态须为暂存/待重新提交
            if (!this.isEnableSubmiteByBillStatus(quitBills[index])) {
                errorLog.put(index, Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可提交单据状态为“暂存/待重新提交”的单据。",
                        "QuitApplyValidateServiceImpl_1", "hr-htm-business")));
                continue;
            }
            // 快速离职申请只允许提交并生效
            if (QuitApplyTypeEnum.QUICK.getName().equals(quitBills[index].getString("applytype"))
                    && !QuitApplySubmitTypeEnum.SUBMIT_EFFECT.getCode().equals(submitType.getCode())) {
                errorLog.put(index, Tuple.create(Boolean.FALSE, ResManager.loadKDString("“快速离职申请”只允许操作“提交并生效”按钮。",
                        "QuitApplyValidateServiceImpl_2", "hr-htm-business")));
                continue;
            }
            // 校验该离职单据的人员是否已经存在离职单据中
            if (existPersonMap.get(personId) != null && !existPersonMap.get(personId).item1.equals(billId)) {
                // The person has another bill whose id differs from this one. The bill being
                // submitted is not counted against itself.
                errorLog.put(index,
                        Tuple.create(Boolean.FALSE, String.format(ResManager.loadKDString("所选人员“%1$s”已经存在于离职单据（编号：%2$s）中。",
                                "QuitApplyValidateServiceImpl_3", "hr-htm-business"), name, existPersonMap.get(personId).item2)));
                continue;
            }
            // 只可为在职人员发起离职申请
            if (incumbentMap.get(personId) == null || !incumbentMap.get(personId)) {
                // A person with no archive record is missing from incumbentMap, or maps to FALSE;
                // either way the bill is rejected.
                errorLog.put(index, Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可为在职人员发起离职申请。",
                        "QuitApplyValidateServiceImpl_16", "hr-htm-business")));
                continue;
            }

            // 数据范围权限校验
            if (permValidateMap.get(billId) != null && !permValidateMap.get(billId)) {
                // A bill missing from the permission map passes. There is no continue, so the
                // contract check below can still replace this message.
                errorLog.put(index, Tuple.create(Boolean.FALSE, ResManager.loadKDString("没有数据范围权限。",
                        "QuitApplyValidateServiceImpl_18", "hr-htm-business")));
            }

            // 合同结束日期校验
            Tuple<Boolean, String> contractEndateVal = contractEnddateValMap.get(billId);
            // Every bill id has an entry because contractEnddateValidate fills one per bill.
            if (!contractEndateVal.item1) {
                errorLog.put(index, Tuple.create(Boolean.FALSE, contractEndateVal.item2));
            }
        }
    }

    @Override
    public boolean isEnableSubmiteByBillStatus(DynamicObject quitApplyDy) {
        // Submission is allowed only for status codes A and G.
        String billStatus = quitApplyDy.getString("billstatus");
        return "A".equals(billStatus) || "G".equals(billStatus);
    }

    @Override
    public boolean isEnableUnSubmitByBillStatus(DynamicObject quitApplyDy) {
        // Revocation is allowed only for status codes D and B; isProcessing also accepts C.
        String billStatus = quitApplyDy.getString("billstatus");
        return "D".equals(billStatus) || "B".equals(billStatus);
    }

    @Override
    public boolean isProcessing(String billStatus) {
        return "D".equals(billStatus) || "B".equals(billStatus) || "C".equals(billStatus);
    }

    @Override
    public void batchUnSubmitValidate(DynamicObject[] quitBills, Map<Integer, String> errorlog) {
        // A null appId is passed through to the operation-permission check.
        this.batchUnSubmitValidate(quitBills, errorlog, null);
    }

    @Override
    public void batchUnSubmitValidate(DynamicObject[] quitBills, Map<Integer, String> errorlog, String appId) {
        // No check here uses continue except the employee-apply one, so several checks can fail
        // for one bill. Each failure overwrites the earlier message, and only the last one is
        // kept.
        for (int i = 0; i < quitBills.length; i++) {
            Long billId = quitBills[i].getLong("id");

            // Checks the revoke operation right once per bill, even though the inputs do not
            // change between bills.
            if (!PermissionRepository.getInstance().checkOperatePermission("htm_quitapplybasebill", "QXX0010", appId)) {
                errorlog.put(i, ResManager.loadKDString("您没有“撤销“操作的功能权限。",
                        "QuitApplyValidateServiceImpl_11", "hr-htm-business"));
            }

            // 数据范围权限校验
            Map<Object, Boolean> permValidate = (Map<Object, Boolean>)HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSDataPermissionService", "matchDataRule",
                    new Object[] {RequestContext.get().getCurrUserId(), "1WTT6K3V3TD/", "htm_quitapplybasebill",
                            "80513207000000ac", new QFilter[] {new QFilter("id", "=", billId)}, new HashMap<>(16)});
            // Each bill queries the data-scope service on its own with an equality filter on its
            // id. The result is unboxed directly.
            if (!permValidate.get(billId)) {
                errorlog.put(i, ResManager.loadKDString("没有数据范围权限。",
                        "QuitApplyValidateServiceImpl_18", "hr-htm-business"));
            }

            // After this message the remaining status and type checks are skipped for the bill.
            if (IQuitApplyService.getInstance().isEmpApply(quitBills[i])) {
                errorlog.put(i, ResManager.loadKDString("为员工发起该离职申请，仅允许在办理单页面进行业务操作。",
                        "QuitApplyValidateServiceImpl_12", "hr-htm-business"));
                continue;
            }

            // 单据状态不为已提交或审批中不允许撤销操作
            if (!this.isEnableUnSubmitByBillStatus(quitBills[i])) {
                errorlog.put(i, ResManager.loadKDString("只可撤销单据状态为“已提交/审批中”的单据。",
                        "QuitApplyValidateServiceImpl_4", "hr-htm-business"));
            }
            // 快速离职申请没有在流程中的事务，不允许操作[撤销]
            if (HRStringUtils.equals(QuitApplyTypeEnum.QUICK.getName(), quitBills[i].getString("applytype"))) {
                errorlog.put(i, ResManager.loadKDString("“快速离职申请”没有在流程中的事务，不允许操作“撤销”。",
                        "QuitApplyValidateServiceImpl_5", "hr-htm-business"));
            }
        }
    }

    @Override
    public Tuple<Boolean, String> submiteffectValidate(Long quitApplyId) {
        // Passes with an empty message unless the bill can no longer be found.
        Boolean result = Boolean.TRUE;
        String msg = "";
        DynamicObject quitApply = QuitApplyHelper.getInstance().queryOne("", quitApplyId);
        // 页面还存在时别人删除了单据
        if (quitApplyId != 0 && HRObjectUtils.isEmpty(quitApply)) {
            result = Boolean.FALSE;
            msg = ResManager.loadKDString("数据已不存在，可能被其他人删除。", "QuitApplyValidateServiceImpl_6", "hr-htm-business");
        }
        return Tuple.create(result, msg);
    }

    @Override
    public Map<Long, Boolean> isIncumbentEmployee(List<Long> personIds) {
        // One remote call returns the primary archive for each person, keyed by person id.
        Map<Long, DynamicObject> ermanfileMap = (Map<Long, DynamicObject>)HRMServiceHelper.invokeHRService("hspm",
                "IHSPMService", "listPrimaryErmanFile", new Object[] {personIds});
        // 需要对应人员才有人员信息
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(personIds.size());
        DynamicObject ermanfileDy;
        Long labrelStatusPrd;
        for (Long personId : personIds) {
            ermanfileDy = ermanfileMap.get(personId);
            // A missing archive gives a null period id, and the employee is then treated as not
            // incumbent.
            labrelStatusPrd = ObjectUtils.isEmpty(ermanfileDy) ? null : ermanfileDy.getLong("empentrel.labrelstatusprd.id");
            // TRUE only when the labor-relation status period id equals PROCESSING's id. Every
            // requested id gets an entry.
            result.put(personId,
                    Long.valueOf(LaborRelStatusPrdEnum.PROCESSING.getId()).equals(labrelStatusPrd) ? Boolean.TRUE : Boolean.FALSE);
        }
        return result;
    }

    @Override
    public Map<Long, Tuple<Boolean/*是否通过*/, String/*错误描述*/>> contractEnddateValidate(DynamicObject[] quitApplyDys) {
        Map<Long, Tuple<Boolean, String>> result = Maps.newHashMapWithExpectedSize(quitApplyDys.length);
        List<Long> personIdList = new ArrayList<>(quitApplyDys.length);
        for (DynamicObject quitApplyDy : quitApplyDys) {
            personIdList.add(quitApplyDy.getLong("person.id"));
        }
        List<Map<String, Object>> empposorgrelsList =
                (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                        "listEmpposorgrels", new Object[] {"1", personIdList});
        // 人员最大的任职开始日期
        Map<Long, Date> empposorgrelsMap = Maps.newHashMapWithExpectedSize(quitApplyDys.length);
        // Keeps the latest job start date per person. A later record replaces the stored one only
        // when it falls on a later day.
        empposorgrelsList.stream().forEach(empposorgrels -> {
            Long personId = Long.valueOf(empposorgrels.get("person_id").toString());
            Date startdate = (Date)empposorgrels.get("startdate");
            Date bigestStartDate = empposorgrelsMap.get(personId);
            if (bigestStartDate == null || HRDateTimeUtils.dayAfter(startdate, bigestStartDate)) {
                empposorgrelsMap.put(personId, startdate);
            }
        });

        // 合同结束日期校验
        for (DynamicObject quitApplyDy : quitApplyDys) {
            Long personId = quitApplyDy.getLong("person.id");
            Date contractEnddate = quitApplyDy.getDate("contractenddate");
            Date bigestEmpDate = empposorgrelsMap.get(personId);
            // 该劳动关系结束日期以后已发生其他人事事务，请检查数据
            if (bigestEmpDate != null && contractEnddate != null
                    && HRDateTimeUtils.dayBefore(contractEnddate, bigestEmpDate)) {
                // Fails when the contract end date is on a day before the person's latest job
                // start. For example, an end date one day before that start is rejected.
                result.put(quitApplyDy.getLong("id"), Tuple.create(Boolean.FALSE,
                        ResManager.loadKDString("该劳动关系结束日以后已发生其他人事事务，请检查数据。",
                                "QuitApplyValidateServiceImpl_19", "hr-htm-business")));
            } else {
                // Passes when either date is missing or the end is not before the latest start.
                result.put(quitApplyDy.getLong("id"), Tuple.create(Boolean.TRUE, ""));
            }
        }
        return result;

    }
    
    /**
     * 获取自己的人员id
     * @return pk
     */
    public static Long getPersonId() {
        // Asks the person service for the current user's person model. The "data" entry's "person"
        // field becomes the id, and null is returned when either is absent.
        Map<String, Object> personMap =
                (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonModelId", new Object[] {});
        Object personInfo = (personMap == null) ? null : personMap.get("data");
        Long personId = null;
        if (personInfo != null) {
            personId = HRJSONUtils.getLongValOfCustomParam(JSONObject.fromObject(personInfo).get("person"));
        }
        LOGGER.info(MessageFormat.format("QuitApplyValidateServiceImpl.getPersonId,personInfo = {0}", personMap));
        return personId;
    }

    /**
     *
     * @return <处理页面,提示语 >
     */
    @Override
    public Tuple<String, Map<String, Object>> empApplyValidate() {
        // Starts as PROHIBIT with an error text. Only the incumbent case that passes the
        // labor-relation check returns early through handleEmpQuit.
        Long personId = getPersonId();
        PageStatusEnum pageType = PageStatusEnum.PROHIBIT;
        String errMsg;
        if (ObjectUtils.isEmpty(personId)) {
            LOGGER.info("QuitApplyValidateServiceImpl.empApplyValidate,personId is null");
            // 您没有该项业务权限，不允许进行操作。
            errMsg = ResManager.loadKDString("您没有该项业务权限，不允许进行操作。", "QuitApplyValidateServiceImpl_7", "hr-htm-business");
        } else {
            DynamicObject ermanfileDy =
                    (DynamicObject)HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getPrimaryErmanfFile", new Object[] {personId});
            LOGGER.info(MessageFormat.format("QuitApplyValidateServiceImpl.empApplyValidate,ermanfileDy={0}", ermanfileDy));
            Long laborTypeId = ObjectUtils.isEmpty(ermanfileDy) ? null : ermanfileDy.getLong("empentrel.laborreltype.id");
            // Defaults to 0 when no labor relation type or class record is found, and that value
            // still goes to laborRelTypeClsValidate.
            Long laborRelTypeCls = 0L;
            if (!ObjectUtils.isEmpty(laborTypeId)) {
                DynamicObject laborRelDy = CommonRepository.queryDynamicObjectByPk("hbss_laborreltype", "id,laborreltypecls", laborTypeId);
                laborRelTypeCls = ObjectUtils.isEmpty(laborRelDy) ? laborRelTypeCls : laborRelDy.getLong("laborreltypecls.id");
            }

            // Goes through the service instance rather than this object, so any registered
            // implementation decides incumbency.
            Map<Long, Boolean> incumbentMap = IQuitApplyValidateService.getInstance().isIncumbentEmployee(Collections.singletonList(personId));
            if (incumbentMap.get(personId) != null && incumbentMap.get(personId)) {
                boolean result =  this.laborRelTypeClsValidate(laborRelTypeCls);
                if (result) {
                    // Uses the archive's own id and org id as the defaults for a new application.
                    return handleEmpQuit(personId, ermanfileDy.getLong("id"), ermanfileDy.getLong("org.id"));
                } else {
                    LOGGER.info(MessageFormat.format("QuitApplyValidateServiceImpl.empApplyValidate,laborRelTypeCls is not inconformity,laborRelTypeCls = {0}", laborRelTypeCls));
                    // 您没有该项业务权限，不允许进行操作。
                    errMsg = ResManager.loadKDString("您没有该项业务权限，不允许进行操作。", "QuitApplyValidateServiceImpl_7", "hr-htm-business");
                }
            } else {
                errMsg = ResManager.loadKDString("只可为在职人员发起离职申请。", "QuitApplyValidateServiceImpl_16", "hr-htm-business");
            }
        }
        
        // The map's "content" entry holds the reason the request is refused.
        Map<String, Object> map = new HashMap<>(16);
        map.put("content", errMsg);
        return Tuple.create(pageType.getValue(), map);
    }

    @Override
    public Map<Long/* 人员id*/, Tuple<String /*校验状态*/, String /*提示语*/>>
        perchgValidate(DynamicObject[] quitApplyDys) {
        // One parameter map per bill, with ids sent as strings for the cross-validation service.
        List<Map<String, Object>> params = new ArrayList<>(quitApplyDys.length);
        for (DynamicObject quitApplyDy : quitApplyDys) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("actionId", String.valueOf(quitApplyDy.getLong("affaction.id")));
            // Every bill is checked against the current time, not against any date on the bill.
            map.put("effectTime", System.currentTimeMillis());
            map.put("personId", String.valueOf(quitApplyDy.getLong("person.id")));
            map.put("employeeId", String.valueOf(quitApplyDy.getLong("employee.id")));
            map.put("managingScopeId", String.valueOf(quitApplyDy.getLong("cmpemp.id")));
            map.put("depEmpId", String.valueOf(quitApplyDy.getLong("depemp.id")));
            params.add(map);
        }
        Map<String, Object> perChgResult = (Map<String, Object>)HRMServiceHelper.invokeHRService("hpfs",
                "IHPFSPersonChgService", "crossValidateBatch", new Object[] {params});
        LOGGER.info("perchgValidate------params:{}-------perChgResult:{}", params.toString(), perChgResult.toString());
        Map<Long, Tuple<String, String>> result = Maps.newHashMapWithExpectedSize(quitApplyDys.length);
        // Conflict lists come back keyed by the department-employee id.
        Map<Long, List<Map<String, String>>> data = (Map<Long, List<Map<String, String>>>)perChgResult.get("data");
        if (Boolean.TRUE.equals(perChgResult.get("success"))) {
            for (DynamicObject quitApplyDy : quitApplyDys) {
                // The bill's depemp_id value looks up its own conflict list; a bill with no entry
                // counts as SUCCESS.
                Long depEmpId = quitApplyDy.getLong("depemp_id");
                List<Map<String, String>> perResultList = data.get(depEmpId);
                Tuple<String, String> perChgValInfo = getPerChgValInfo(perResultList);
                result.put(quitApplyDy.getLong("person.id"), perChgValInfo);
            }
        } else {
            // When the service reports failure, every bill gets ERROR with the service's message.
            // Callers only log WARNING, so this does not block submission.
            for (DynamicObject quitApplyDy : quitApplyDys) {
                result.put(quitApplyDy.getLong("person.id"), Tuple.create(PerChgStatusEnum.ERROR.getStatus(),
                        (String)perChgResult.get("errorMsg")));
            }
        }
        return result;
    }

    private Tuple<String, String> getPerChgValInfo(List<Map<String, String>> perchgRecordList) {
        // A null or empty list means no conflicting change, so the status is SUCCESS with no text.
        if (ObjectUtils.isEmpty(perchgRecordList)) {
            return Tuple.create(PerChgStatusEnum.SUCCESS.getStatus(), null);
        }
        List<String> notAllowedNameList = new ArrayList<>(perchgRecordList.size());
        perchgRecordList.stream().forEach(perchgValidRes -> {
            // Each conflict is shown as its action name followed by its bill number in full-width
            // brackets.
            String actionName =
                    MessageFormat.format("{0}（{1}）", perchgValidRes.get("actionName"), perchgValidRes.get("billNo"));
            notAllowedNameList.add(actionName);
        });

        StringBuilder perchgNameStringBuilder = new StringBuilder();
        if (!notAllowedNameList.isEmpty()) {
            notAllowedNameList.stream().forEach(notAllowedName -> {
                perchgNameStringBuilder.append(notAllowedName);
                perchgNameStringBuilder.append('、');
            });
            // Drops the trailing separator. Two records give "Transfer（N1）、Promotion（N2）".
            perchgNameStringBuilder.deleteCharAt(perchgNameStringBuilder.length() - 1);
            return Tuple.create(PerChgStatusEnum.WARNING.getStatus(), perchgNameStringBuilder.toString());
        }
        return Tuple.create(PerChgStatusEnum.SUCCESS.getStatus(), null);
    }

    /**
     * 处理员工主动离职申请
     * @param personId
     *  @param ermanfileId
     * @param orgId
     */
    private Tuple<String, Map<String, Object>> handleEmpQuit(Long personId, Long ermanfileId, Long orgId) {
        // The page status from getEmpQuitInfo decides which entries the returned map holds.
        Tuple<String, DynamicObject> quitInfo = getEmpQuitInfo(personId);
        String caption ;
        Map<String, Object> map = new HashMap<>(16);
        // 新增离职申请
        if (PageStatusEnum.NEW.getValue().equals(quitInfo.item1)) {
            // NEW pre-fills the person, archive and org for a fresh form.
            caption = ResManager.loadKDString("新增离职申请", "QuitApplyValidateServiceImpl_8", "hr-htm-business");
            map.put("title", caption);
            map.put("person", personId);
            map.put("ermanfile", ermanfileId);
            map.put("org", orgId);
        } else if (PageStatusEnum.VIEW.getValue().equals(quitInfo.item1)) {
            // VIEW opens the found bill by id, titled with the bill's name.
            DynamicObject dy = quitInfo.item2;
            caption = MessageFormat.format(ResManager.loadKDString("离职申请-{0}", "QuitApplyValidateServiceImpl_9", "hr-htm-business"),
                    dy.get("name"));
            map.put("title", caption);
            map.put("applytype", dy.get("applytype"));
            map.put("id", dy.getLong("id"));
        } else {
            // 发起异常，请联系“{0}”。
            String errMsg = MessageFormat.format(
                    ResManager.loadKDString("系统发起异常，请联系“{0}”。", "QuitApplyValidateServiceImpl_10", "hr-htm-business"),
                    quitInfo.item2.get("creator.name"));
            // PROHIBIT reports a bill that already exists but cannot be viewed, naming its
            // creator.
            map.put("content", errMsg);
        }
        return Tuple.create(quitInfo.item1, map);
    }

    /**
     *
     * @param personId
     * @return <处理页面, 离职申请单据>
     */
    private Tuple<String, DynamicObject> getEmpQuitInfo(Long personId) {
        // First looks for an existing bill. A found bill opens as VIEW only when its isviewflow
        // flag is set; otherwise the result is PROHIBIT.
        DynamicObject quitInfo = QuitApplyHelper.getInstance().getExistBill(personId, null);
        PageStatusEnum type;
        if (quitInfo != null) {
            type = quitInfo.getBoolean("isviewflow") ? PageStatusEnum.VIEW : PageStatusEnum.PROHIBIT;
        } else {
            // Without such a bill, an employee's own bill opens as VIEW and no bill at all means
            // NEW.
            quitInfo = QuitApplyHelper.getInstance().getEmpBill(personId, null);
            type = (quitInfo == null) ? PageStatusEnum.NEW : PageStatusEnum.VIEW;
        }
        return Tuple.create(type.getValue(), quitInfo);

    }
    
    /**
     * 劳动关系类型校验 离职申请前校验 return true 可以 false 不可以
     * @param laborRelTypeClsId ：劳动关系类型ID
     */
    @Override
    public boolean laborRelTypeClsValidate(Long laborRelTypeClsId) {
        LOGGER.info("laborRelTypeClsValidate laborRelTypeClsId:{}", laborRelTypeClsId);
        // The anonymous class is the default implementation, which accepts every class id. A
        // registered IEmpQuitApplyService plugin can take its place.
        HRPluginProxy<IEmpQuitApplyService> hrPluginProxy = HRPlugInProxyFactory.create(new IEmpQuitApplyService() {
            @Override
            public boolean laborRelTypeClsValidate(Long laborRelTypeClsId) {
                return true;
            }
        }, IEmpQuitApplyService.class, IEmpQuitApplyService.class.getName(), null);
        List<Boolean> result = hrPluginProxy.callReplaceIfPresent(plugin -> plugin.laborRelTypeClsValidate(laborRelTypeClsId));
        // Only the first result counts, and an empty result list rejects the request.
        return result.size() > 0 && result.get(0);
    }
}
