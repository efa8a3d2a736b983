/*
 * Turns quit-application bills into staff (headcount) requests for the HAOS organisation service.
 * The activity, term and effect methods build one flat parameter map per bill and publish it
 * through MessagePublisher under a fixed message code and action id. The submit and modify methods
 * build StaffUseInParam lists, pass entries through an IStaffQuitExtendService extension hook and
 * send them in one TCC try call. The query method asks for current staff use and re-keys the reply
 * by numeric id. The org team comes from the property named by the staff_adminorg development
 * parameter when getStaffAdminorgKey returns it and that value's boid is positive, otherwise from
 * dephis.boid.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.business.mq.action.MessagePublisher;
import kd.hr.htm.common.constants.QuitStaffConstants;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;
import kd.sdk.hr.htm.staff.IStaffQuitExtendService;

/**
 * Holds no state apart from the logger; the string constants are the keys of the map that the
 * message methods publish.
 */
public class QuitStaffServiceImpl implements IQuitStaffService {
    private static final Log LOGGER = LogFactory.getLog(QuitStaffServiceImpl.class);
    private static final String PERSON_ID = "personId";
    private static final String DEPEMP_ID = "depEmpId";
    private static final String ORGTEAM_ID = "orgTeamId";
    private static final String DUTYWORKROLE_ID = "dutyWorkRoleId";
    private static final String JOB_ID = "jobId";
    private static final String JOBLEVEL_ID = "joblevelId";
    private static final String LABORRELTYPE_ID = "laborRelTypeId";
    private static final String EFFDATE = "effDate";
    private static final String BIZBILL_ID = "bizBillId";
    private static final String CHANGEEVENT_NUMBER = "changeEventNumber";

    @Override
    public void sendQuitActivityMsg(Long quitApplyId, String activityNumber) {

        // The key is resolved against the htm_quitapplybasebill metadata rather than a loaded
        // bill, because the bill is only read afterwards with a field list that depends on it.
        String staffAdminorgKey = getStaffAdminorgKey(MetadataServiceHelper.getDataEntityType("htm_quitapplybasebill").getProperties());

        String selectSql = "person.id,depemp.id,dephis.id,dephis.boid,poshis.id,jobhis.id,joblevel.id,laborreltype.id,contractenddate,personnumber,name,billno";
        // The extra boid column is selected only when a key exists, so the later getLong on key +
        // ".boid" in buildActivitySendParam reads a loaded field.
        if (HRStringUtils.isNotEmpty(staffAdminorgKey)) {
            selectSql = selectSql + "," + staffAdminorgKey + ".boid";
        }
        DynamicObject quitapplyDy = QuitApplyHelper.getInstance().queryOne(selectSql, quitApplyId);
        Map<String, Object> params = this.buildActivitySendParam(quitapplyDy, activityNumber);

        // The message id is the bill id plus the current time in milliseconds, joined by an
        // underscore; String.valueOf keeps MessageFormat from adding digit grouping to the id. The
        // text is the localised message with the bill number filled in, and the single parameter
        // map is wrapped in a one-element list.
        MessagePublisher.sendActionMessage(MessageFormat.format("{0}_{1}", String.valueOf(quitApplyId), System.currentTimeMillis()),
                "MP20220926002004",
                MessageFormat.format(ResManager.loadKDString("离职单据“{0}”编制活动提交。", "QuitStaffServiceSender_0", "hr-htm-business", new Object[0]), quitapplyDy.getString("billno")),
                QuitStaffConstants.ACTIONID_ACTIVITY_SUBMIT, Lists.newArrayList(params));
    }

    @Override
    public void sendQuitTermMsg(DynamicObject quitApplyDy) {
        // Only person, depemp, effective date and bill id are sent here, with no org, position or
        // change event number.
        Map<String, Object> params = new HashMap(16);
        params.put(PERSON_ID, quitApplyDy.getLong("person.id"));
        params.put(DEPEMP_ID, quitApplyDy.getLong("depemp_id"));
        params.put(EFFDATE, quitApplyDy.getDate("contractenddate"));
        params.put(BIZBILL_ID, quitApplyDy.getLong("id"));

        // The id is the bill id, a hyphen, then the current time, so repeated calls for one bill
        // give distinct ids.
        MessagePublisher.sendActionMessage(quitApplyDy.getString("id") + "-" + new Date().getTime(),
                "MP20220926002003",
                MessageFormat.format(ResManager.loadKDString("离职单据“{0}”编制终止。", "QuitStaffServiceSender_1", "hr-htm-business", new Object[0]), quitApplyDy.getString("billno")),
                QuitStaffConstants.ACTINOID_TERM, Lists.newArrayList(params));
    }

    @Override
    public void sendQuitEffectMsg(DynamicObject quitApplyDy) {
        LOGGER.info("QuitStaffServiceImpl.sendQuitEffectMsg start,{}", quitApplyDy.get("id"));
        // Reuses the activity map with the fixed change event number 1040_S.
        Map<String, Object> params = this.buildActivitySendParam(quitApplyDy, "1040_S");

        // Unlike the activity and term messages, the id is the bill id alone with no time suffix.
        MessagePublisher.sendActionMessage(quitApplyDy.getString("id"),
                "MP20220926002002",
                MessageFormat.format(ResManager.loadKDString("离职单据“{0}”编制生效。", "QuitStaffServiceSender_2", "hr-htm-business", new Object[0]), quitApplyDy.getString("billno")),
                QuitStaffConstants.ACTIONID_EFFECT, Lists.newArrayList(params));
    }

    @Override
    public void sendQuitSubmitMsg(DynamicObject[] quitApplyDyArray) throws TCCTryException {

        // All bills go into one StaffUseParam and are sent in a single TCC call.
        StaffUseParam staffUseParam = new StaffUseParam();
        // Element zero's property collection decides the org key for the whole batch, so the array
        // must hold at least one bill, and that key is applied to every bill in it.
        DataEntityPropertyCollection properties = quitApplyDyArray[0].getDataEntityType().getProperties();
        String staffAdminorgKey = getStaffAdminorgKey(properties);

        List<StaffUseInParam> paramList = Lists.newArrayListWithExpectedSize(quitApplyDyArray.length);
        for (DynamicObject quitApplyDy : quitApplyDyArray) {
            StaffUseInParam staffUseInParam = new StaffUseInParam();
            staffUseInParam.setPersonId(quitApplyDy.getLong("person.id"));
            staffUseInParam.setDepEmpId(quitApplyDy.getLong("depemp.id"));

            // For example, with key K configured and K.boid = 42 the team is 42; if K.boid is 0 or
            // no key is set, dephis.boid is used instead.
            if (!HRStringUtils.isEmpty(staffAdminorgKey) && quitApplyDy.getLong(staffAdminorgKey + ".boid") > 0) {
                staffUseInParam.setOrgTeamId(quitApplyDy.getLong(staffAdminorgKey + ".boid"));
            } else {
                staffUseInParam.setOrgTeamId(quitApplyDy.getLong("dephis.boid"));
            }

            staffUseInParam.setDutyWorkRoleId(quitApplyDy.getLong("poshis.id"));
            staffUseInParam.setJobId(quitApplyDy.getLong("jobhis.id"));
            staffUseInParam.setJobLevelId(quitApplyDy.getLong("joblevel.id"));
            staffUseInParam.setLaborRelTypeId(quitApplyDy.getLong("laborreltype.id"));
            staffUseInParam.setEffDate(quitApplyDy.getDate("contractenddate"));
            // Each entry is a non-update, after-change record whose effective date is taken from
            // the contract end date.
            staffUseInParam.setChangeEventNumber("1030_S");
            staffUseInParam.setBizBillId(quitApplyDy.getLong("id"));
            staffUseInParam.setBeforeChange(Boolean.FALSE);
            staffUseInParam.setUpdate(false);

            // A proxy is created per bill; callReplace hands any registered extension the built
            // param and its source bill so it can add or overwrite fields before the entry is
            // listed.
            HRPluginProxy<IStaffQuitExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                    IStaffQuitExtendService.class, "kd.sdk.hr.htm.staff.IStaffQuitExtendService", null);
            hrPluginProxy.callReplace(hrPlugin -> {
                hrPlugin.setStaffUseParamExtend(staffUseInParam, quitApplyDy);
                return null;
            });

            paramList.add(staffUseInParam);
        }
        staffUseParam.setStaffUseInParamList(paramList);

        this.sendStaffUseTCCSession(staffUseParam);
    }

    @Override
    public void sendQuitBillModifyMsg(DynamicObject[] quitApplyDyArray) throws TCCTryException {

        StaffUseParam staffUseParam = new StaffUseParam();
        DataEntityPropertyCollection properties = quitApplyDyArray[0].getDataEntityType().getProperties();
        String staffAdminorgKey = getStaffAdminorgKey(properties);

        List<StaffUseInParam> paramList = Lists.newArrayListWithExpectedSize(quitApplyDyArray.length);
        for (DynamicObject quitApplyDy : quitApplyDyArray) {
            // Each bill yields two entries in order: a before-change record carrying only person,
            // depemp, date, event and bill id, then a full after-change record, so n bills give 2n
            // entries. Both are marked as updates.
            StaffUseInParam beforeStaffUseInParam = new StaffUseInParam();
            beforeStaffUseInParam.setPersonId(quitApplyDy.getLong("person.id"));
            beforeStaffUseInParam.setDepEmpId(quitApplyDy.getLong("depemp.id"));
            beforeStaffUseInParam.setEffDate(quitApplyDy.getDate("contractenddate"));
            beforeStaffUseInParam.setChangeEventNumber("1030_S");
            beforeStaffUseInParam.setBizBillId(quitApplyDy.getLong("id"));
            beforeStaffUseInParam.setBeforeChange(Boolean.TRUE);
            beforeStaffUseInParam.setUpdate(true);
            paramList.add(beforeStaffUseInParam);

            StaffUseInParam afterStaffUseInParam = new StaffUseInParam();
            afterStaffUseInParam.setPersonId(quitApplyDy.getLong("person.id"));
            afterStaffUseInParam.setDepEmpId(quitApplyDy.getLong("depemp.id"));
            if (!HRStringUtils.isEmpty(staffAdminorgKey) && quitApplyDy.getLong(staffAdminorgKey + ".boid") > 0) {
                afterStaffUseInParam.setOrgTeamId(quitApplyDy.getLong(staffAdminorgKey + ".boid"));
            } else {
                afterStaffUseInParam.setOrgTeamId(quitApplyDy.getLong("dephis.boid"));
            }
            afterStaffUseInParam.setDutyWorkRoleId(quitApplyDy.getLong("poshis.id"));
            afterStaffUseInParam.setJobId(quitApplyDy.getLong("jobhis.id"));
            afterStaffUseInParam.setJobLevelId(quitApplyDy.getLong("joblevel.id"));
            afterStaffUseInParam.setLaborRelTypeId(quitApplyDy.getLong("laborreltype.id"));
            afterStaffUseInParam.setEffDate(quitApplyDy.getDate("contractenddate"));
            afterStaffUseInParam.setChangeEventNumber("1030_S");
            afterStaffUseInParam.setBizBillId(quitApplyDy.getLong("id"));
            afterStaffUseInParam.setBeforeChange(Boolean.FALSE);
            afterStaffUseInParam.setUpdate(true);

            // Only the after-change record goes through the extension hook; the before record is
            // sent as built.
            HRPluginProxy<IStaffQuitExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                    IStaffQuitExtendService.class, "kd.sdk.hr.htm.staff.IStaffQuitExtendService", null);
            hrPluginProxy.callReplace(hrPlugin -> {
                hrPlugin.setStaffUseParamExtend(afterStaffUseInParam, quitApplyDy);
                return null;
            });
            paramList.add(afterStaffUseInParam);
        }
        staffUseParam.setStaffUseInParamList(paramList);

        this.sendStaffUseTCCSession(staffUseParam);
    }

    @Override
    public Map<Long, StaffQueryOutParam> queryStaffUseInfos(DynamicObject[] quitApplyDyArray, String opCode) {
        LOGGER.info("###queryStaffUseInfos-start");
        // Returned unchanged, and so empty, when the call fails or yields no data.
        Map<Long, StaffQueryOutParam> resultMap = Maps.newHashMapWithExpectedSize(quitApplyDyArray.length);
        List<StaffQueryInParam> staffQueryInParams = this.getStaffUseInParamForQuery(quitApplyDyArray, opCode);
        // Calls getStaffUseInfoDetail on the HAOS staff service remotely; the unchecked cast
        // relies on that service returning a map keyed by string.
        @SuppressWarnings("unchecked")
        StaffResponse<Map<String, StaffQueryOutParam>> staffResponse = (StaffResponse<Map<String, StaffQueryOutParam>>)
                HRMServiceHelper.invokeHRMPService("haos", "IHAOSStaffService", "getStaffUseInfoDetail", new Object[]{staffQueryInParams});
        LOGGER.info("###queryStaffUseInfos-staffResponse {}", staffResponse);
        if (staffResponse.isSuccess() && !CollectionUtils.isEmpty(staffResponse.getData())) {
            Map<String, StaffQueryOutParam> dataMap = staffResponse.getData();
            // Keys drop their first character before parsing, so a key such as "a1001" becomes
            // 1001L; if two keys reduce to the same number, the later entry in iteration wins.
            return dataMap.entrySet().stream().collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey().substring(1)), Map.Entry::getValue, (oldValue, newValue) -> newValue));
        } else {
            // Failure or empty data is only logged, and callers get an empty map, not an
            // exception.
            LOGGER.error(String.valueOf(staffResponse));
            return resultMap;
        }
    }

    /**
     * 查询开发参数配置中staff_adminorg的业务值，单据包含该属性时返回该值，否则返回空串
     *
     * @param properties 单据属性集合
     * @return 编制行政组织属性名，或空串
     */
    @Override
    public String getStaffAdminorgKey(DataEntityPropertyCollection properties) {
        // Read on every call, so buildActivitySendParam repeats this lookup once per bill.
        DynamicObject dynamicObject = DevParamConfigRepository.queryConfigByBusinessKey("staff_adminorg");
        //未配置该参数
        if (dynamicObject == null) {
            return "";
        }
        String businessvalue = dynamicObject.getString("businessvalue");
        LOGGER.info("getStaffAdminorgKey.businessvalue={}", businessvalue);
        //配置值非空且单据包含该属性
        if(HRStringUtils.isNotEmpty(businessvalue) && properties.containsKey(businessvalue)) {
            return businessvalue;
        }else{
            return "";
        }
    }

    private List<StaffQueryInParam> getStaffUseInParamForQuery(DynamicObject[] quitApplyDyArray,String opCode) {
        // Mirrors the after-change mapping of the submit path, but without change event, bill id
        // or extension hook.
        List<StaffQueryInParam> staffQueryInParams = new ArrayList(quitApplyDyArray.length);
        DataEntityPropertyCollection properties = quitApplyDyArray[0].getDataEntityType().getProperties();
        String staffAdminorgKey = getStaffAdminorgKey(properties);
        for (DynamicObject quitApplyDy : quitApplyDyArray) {
            StaffQueryInParam staffQueryInParam = new StaffQueryInParam();
            // Only the exact opCode "UPDATE" sets the update flag; any other value, including
            // null, leaves the default.
            if (HRStringUtils.equals("UPDATE", opCode)) {
                staffQueryInParam.setUpdate(true);
            }
            staffQueryInParam.setPersonId(quitApplyDy.getLong("person.id"));
            staffQueryInParam.setDepEmpId(quitApplyDy.getLong("depemp.id"));
            if (!HRStringUtils.isEmpty(staffAdminorgKey) && quitApplyDy.getLong(staffAdminorgKey + ".boid") > 0) {
                staffQueryInParam.setOrgTeamId(quitApplyDy.getLong(staffAdminorgKey + ".boid"));
            } else {
                staffQueryInParam.setOrgTeamId(quitApplyDy.getLong("dephis.boid"));
            }
            staffQueryInParam.setDutyWorkRoleId(quitApplyDy.getLong("poshis.id"));
            staffQueryInParam.setJobId(quitApplyDy.getLong("jobhis.id"));
            staffQueryInParam.setJobLevelId(quitApplyDy.getLong("joblevel.id"));
            staffQueryInParam.setLaborRelTypeId(quitApplyDy.getLong("laborreltype.id"));
            // Queries take today's date as the effective date, not the contract end date used when
            // sending.
            staffQueryInParam.setEffDate(new Date());
            LOGGER.info("staffQueryInParam:{}", staffQueryInParam);
            staffQueryInParams.add(staffQueryInParam);
        }
        return staffQueryInParams;
    }

    private void sendStaffUseTCCSession(StaffUseParam staffUseParam) throws TCCTryException {
        // The parameter is serialised to JSON only for this log line.
        LOGGER.info(MessageFormat.format("call tcc param:{0}", JSONObject.toJSONString(staffUseParam)));
        // Submits the staff-use request to the haos IHAOSStaffUseService in a TCC global session
        // try, with the transaction routed to the hrb.htm database; a failed try reaches the
        // caller as TCCTryException.
        TCCGlobalSession.Try("htm_IHAOSStaffUseService", "hrmp",
                "haos", "IHAOSStaffUseService", staffUseParam, null, DBRoute.of("hrb.htm"));
    }

    /**
     * Builds the map shared by the activity and effect messages, keyed by the class constants; the
     * activity number becomes changeEventNumber.
     */
    private Map<String, Object> buildActivitySendParam(DynamicObject quitApplyDy, String activityNumber) {
        Map<String, Object> params = new HashMap(16);
        params.put(PERSON_ID, quitApplyDy.getLong("person.id"));
        params.put(DEPEMP_ID, quitApplyDy.getLong("depemp_id"));

        // The org key is resolved from this bill's own type, so a bill lacking the configured
        // property falls back to dephis.boid.
        DataEntityPropertyCollection properties = quitApplyDy.getDataEntityType().getProperties();
        String staffAdminorgKey = getStaffAdminorgKey(properties);
        if (!HRStringUtils.isEmpty(staffAdminorgKey) && quitApplyDy.getLong(staffAdminorgKey + ".boid") > 0) {
            params.put(ORGTEAM_ID, quitApplyDy.getLong(staffAdminorgKey + ".boid"));
        } else {
            params.put(ORGTEAM_ID, quitApplyDy.getLong("dephis.boid"));
        }

        params.put(DUTYWORKROLE_ID, quitApplyDy.getLong("poshis.id"));
        params.put(JOB_ID, quitApplyDy.getLong("jobhis.id"));
        params.put(JOBLEVEL_ID, quitApplyDy.getLong("joblevel.id"));
        params.put(LABORRELTYPE_ID, quitApplyDy.getLong("laborreltype.id"));
        params.put(EFFDATE, quitApplyDy.getDate("contractenddate"));
        params.put(BIZBILL_ID, quitApplyDy.getLong("id"));
        params.put(CHANGEEVENT_NUMBER, activityNumber);
        return params;
    }
}
