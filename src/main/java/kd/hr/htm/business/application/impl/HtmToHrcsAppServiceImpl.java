/*
 * Bridges the hiring module to remote HR services through HRMServiceHelper calls. It reads the
 * current user's authorized administrative orgs, adds a handler to an activity instance, approves
 * tasks, fetches an activity scheme, and checks whether bills' person fields clash with existing
 * people. The person check has three steps: checkPersonParams turns each bill into a parameter map
 * and a '-'-joined unique key; validPersonIsExist sends all maps to hrpi checkPerson and rebuilds
 * the same key from each returned map; checkAndTipByPersonFields joins the two by key and turns
 * failures into messages. Both sides translate field names through HTM_TO_HRPI_MAP, so keys match
 * only when built from the same field list in the same order.
 */
package kd.hr.htm.business.application.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.common.enums.ActivityStatusBaseEnum;

import org.apache.commons.collections4.MapUtils;

public class HtmToHrcsAppServiceImpl implements IHtmToHrcsAppService {

	private static final Log LOGGER = LogFactory.getLog(HtmToHrcsAppServiceImpl.class);
	//证件编号
	private static final String CERTIFICATENUMBER = "certificatenumber";
	// 证件类型
	private final static String CERTIFICATETYPE_ID = "certificatetype.id";
	/**
	 * 录用单 to 人员业务云的校验字段参数Map
	 */
	private static final Map<String, String> HTM_TO_HRPI_MAP = new ImmutableMap.Builder<String, String>().put("bphone", "phone").put("person.number", "number").put("bemail", "email").put("certificatenumber", "cardno").put("certificatetype.id", "cardtype").put("name", "name").build();


	/**
	 * Builds display labels keyed by hrpi check key, covering phone, number, email and cardno
	 * only. buildValidPersonMsg looks up each repeated key from a check result here, and a fresh
	 * map is built on every call.
	 */
	private Map<String, String> buildMsgMap() {
		Map<String, String> buildMap = Maps.newHashMapWithExpectedSize(4);
		buildMap.put("phone", ResManager.loadKDString("\"手机号码\"", "HtmToHrcsAppServiceImpl_0", "hr-htm-business"));
		buildMap.put("number", ResManager.loadKDString("\"工号\"", "HtmToHrcsAppServiceImpl_1", "hr-htm-business"));
		buildMap.put("email", ResManager.loadKDString("\"电子邮箱\"", "HtmToHrcsAppServiceImpl_2", "hr-htm-business"));
		buildMap.put("cardno", ResManager.loadKDString("\"企业人下的证件号码\"", "HtmToHrcsAppServiceImpl_3", "hr-htm-business"));
		return buildMap;
	}

	/**
	 * 按管理数据权限获取当前用户有权限的行政组织
	 *
	 * @param entityNumber 实体编码
	 * @param permItemId 权限项id
	 * @param propKey 属性key
	 * @return AuthorizedOrgResult
	 */
	@Override
	public AuthorizedOrgResult getAuthorizedAdminOrgsF7(String entityNumber, String permItemId, String propKey) {
		long userId = RequestContext.get().getCurrUserId();
		// The current user id and the fixed string go first, followed by the caller's arguments in
		// their given order. An empty remote result gives null rather than an empty
		// AuthorizedOrgResult.
		Object result = HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
				"getAuthorizedAdminOrgsF7", new Object[] { userId, "1WTT6K3V3TD/", entityNumber, permItemId, propKey });
		if (HRObjectUtils.isEmpty(result)) {
			return null;
		}
		return (AuthorizedOrgResult) result;
	}

	@Override
	public List<Long> getAuthorizedAdminOrgsF7Ids(String entityNumber, String permItemId, String propKey) {
		AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedAdminOrgsF7(entityNumber, permItemId, propKey);
		if (authorizedOrgResult != null) {
			List<Long> hasPermOrgIds = authorizedOrgResult.getHasPermOrgs();
			// Null comes back in three cases: there is no result, the user holds permission on all
			// orgs, or the permitted list is empty. A list is returned only when it actually
			// restricts the choice.
			if (!authorizedOrgResult.isHasAllOrgPerm() && HRCollUtil.isNotEmpty(hasPermOrgIds)) {
				return hasPermOrgIds;
			}
		}
		return null;
	}

	/**
	 * 活动实例添加处理人
	 * 
	 * @param activityinsObj
	 * @param userId
	 * @return OperationResult
	 */
	@Override
	public OperationResult activityAddHandler(DynamicObject activityinsObj, Long userId) {
		LOGGER.info("HtmToHrcsAppServiceImpl_activityAddHandler_start:{}", activityinsObj);
		OperationResult operationResult = new OperationResult();
		operationResult.setSuccess(true);
		long activityInsId = activityinsObj.getLong("id");
		// Handler entries are multi-basedata rows, so each user id is read through fbasedataid.id.
		MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) activityinsObj.get("handlers");
		List<Long> userIds = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
		// If the user is already a handler, nothing is sent and the preset success result is
		// returned. Otherwise the full list, existing handlers plus the new user, is reassigned to
		// this single activity instance, and a failed assignment result is passed back unchanged.
		if (!userIds.contains(userId)) {
			userIds.add(userId);
			OperationResult batchAssignTaskResult = batchAssignTask(ImmutableList.of(activityInsId), userIds);
			if (!batchAssignTaskResult.isSuccess()) return batchAssignTaskResult;
		}

		LOGGER.info("HtmToHrcsAppServiceImpl_activityAddHandler_end:{}", activityinsObj);
		return operationResult;
	}

	/**
	 * 
	 * 同意流程
	 * @param userId
	 * @param activityTaskId
	 * @return OperationResult
	 */
	@Override
	public OperationResult consentTask(Long activityTaskId, Long userId, String auditMessage) {
		LOGGER.info("HtmToHrcsAppServiceImpl_consentTask:{}", activityTaskId);
		// The remote result is cast and returned as is. Arguments go in the order task id, user
		// id, audit message.
		return (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs",
				"IHRCSActivityService", "consentTask", new Object[] { activityTaskId, userId, auditMessage });
	}

	/**
	 * 判断任务状态是否可提交
	 * 
	 * @param taskStatus
	 * @return boolean
	 */
	@Override
	public boolean canSubmitStatus(String taskStatus) {
		// 当任务状态为办理中、待认领时可提单
		return ActivityStatusBaseEnum.PROCESSING.getValue().equals(taskStatus)
				|| ActivityStatusBaseEnum.TOASSIGN.getValue().equals(taskStatus);
	}
	
	@Override
    public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill,String selectProperties) {
		// On success the remote map is returned unchanged. A null reply and any exception both
		// give this small map with success false and the errorMsg text, so callers read both
		// failures the same way.
		Map<String, Object> result = new HashMap<>(4);
		try {
			Map<String, Object> getActivitySchemeFromWorkflow = (Map<String, Object>) HRMServiceHelper
					.invokeHRMPService("hrcs", "IHRCSActivityService", "getActivitySchemeFromWorkflow",
							new Object[] { bill, selectProperties });
		    if(getActivitySchemeFromWorkflow==null) {
				result.put("success", Boolean.FALSE);
				result.put("errorMsg", ResManager.loadKDString("未匹配到活动方案。" , "HtmToHrcsAppServiceImpl_5", "hr-htm-business"));
				return result;
		    }
			LOGGER.info("getActivitySchemeFromWorkflow_result:{}", getActivitySchemeFromWorkflow);
			return getActivitySchemeFromWorkflow;
		} catch (Exception exception) {
			LOGGER.error("getActivitySchemeFromWorkflow_exception:", exception);
			result.put("success", Boolean.FALSE);
			result.put("errorMsg", ResManager.loadKDString("未匹配到活动方案。" , "HtmToHrcsAppServiceImpl_5", "hr-htm-business"));
			return result;
		}
    }

	@SuppressWarnings("unchecked")
	@Override
	public Map<Long,String> checkAndTipByPersonFields(List<DynamicObject> bills, List<String> fieldNames) {
		// With no field list given, five bill fields are checked by default. This list also fixes
		// the order of the unique key segments.
		if (CollectionUtils.isEmpty(fieldNames)) {
			fieldNames = ImmutableList.of("person.number", "bphone", "certificatenumber", "bemail", "name");
		}
		List<Map<String, Object>> checkList = new ArrayList<>(bills.size());
		// checkList holds one parameter map per bill, and billKeyMap maps each bill id to its
		// unique key. Bills sharing an id keep only the last key.
		Map<Long,String> billKeyMap = new HashMap<>(bills.size());
		for (DynamicObject bill : bills) {
			// 拼装参数和唯一标识
			this.checkPersonParams(fieldNames, checkList, billKeyMap, bill);
		}
		Map<String, String> resMap = this.validPersonIsExist(checkList,new ArrayList<>(fieldNames));
		// An empty result map means nothing could be matched, so no bill is flagged.
		if(CollectionUtils.isEmpty(resMap)) {
			return new HashMap<>(1);
		}
		// Only bills whose check did not return "true" get an entry, with the message text as the
		// value.
		Map<Long,String> resultMap = new HashMap<>(bills.size());
		for (Map.Entry<Long, String> entry : billKeyMap.entrySet()) {
			String uniqueKey = entry.getValue();
			String isSuccess = resMap.get(uniqueKey);
			// A null here means the returned results had no entry for this key. It is treated as a
			// failure and gets the generic no-result message below.
			if(isSuccess == null) {
				LOGGER.error("uniqueKey:"+uniqueKey+", resMap:"+JSON.toJSONString(resMap));
			}
			//如果校验不成功，就获取提示信息
	    	if(!"true".equals(isSuccess)) {
	        	String errMsg = resMap.get(uniqueKey);
	        	//拼接错误提示 
	    		StringBuilder msgBulid = new StringBuilder();
	    		// An empty failure text gets a generic message. Otherwise the '-'-joined repeated
	    		// keys are turned into labels.
	    		if(HRStringUtils.isEmpty(errMsg)) {
	    			LOGGER.info("entry:{}",String.valueOf(entry));
	    			msgBulid.append(ResManager.loadKDString("人员接口没有返回该数据的查询结果。" , "HtmToHrcsAppServiceImpl_4", "hr-htm-business"));
	    		}else {
		        	this.buildValidPersonMsg(errMsg, msgBulid, fieldNames); 
	    		}
	        	Long billId = entry.getKey();
	        	resultMap.put(billId, msgBulid.toString());
	    	}
		}
		return resultMap;
	}

	/**
	 * 拼装参数和唯一标识
	 */
	@SuppressWarnings("unchecked")
	private void checkPersonParams(List<String> fieldNames, List<Map<String, Object>> checkList, Map<Long, String> billKeyMap, DynamicObject bill) {
		// Each handled field appends one segment ending in '-'. Fields that are blank or have no
		// mapping are skipped for both the key and the parameters, which keeps the two in step.
		StringBuilder uniqueKey = new StringBuilder();
		Map<String, Object> tmpMap = new HashMap<>(8);
		for (String fieldName : fieldNames) {
			if(HRStringUtils.isEmpty(fieldName)) {
				continue;
			}
			String keyName = HTM_TO_HRPI_MAP.get(fieldName);
			if(HRStringUtils.isEmpty(keyName)) {
				continue;
			}
			//当改字段为证件号码的时候应该先判断员工是否存在
			if(!HRStringUtils.equals(CERTIFICATENUMBER, fieldName)) {
				Object value = bill.get(fieldName);
				// String values are trimmed for the key, while the parameter keeps the untrimmed
				// bill.getString value. Other types append their string form, so a null value
				// appends "null".
				uniqueKey.append(value instanceof String ? value.toString().trim() : value).append('-');
				tmpMap.put(keyName, bill.getString(fieldName));
				continue;
			}	
			//如果有员工，则查询员工信息，如果没有员工则不处理
			String employeeId = bill.getString("employee.id");
			//查询参数
			Map<String, Object> paramsMap = this.queryEmployeeParams(employeeId);
			//查询员工信息
			Map<String, Map<String, Object>> resultMaps = this.queryEmployeeInfo(paramsMap);
			// With no employee record, the certificate field adds no parameter, and its key segment
			// is "null", as the check result gives back a card number that was not sent.
			if (MapUtils.isEmpty(resultMaps)) {
				uniqueKey.append("null").append('-');
				continue;
			}
			Map<String, Object> resultMap = resultMaps.get(employeeId);
			if (MapUtils.isEmpty(resultMap)) {
				uniqueKey.append("null").append('-');
				continue;
			}
			//查询证件号和证件类型
			Map<String, Object> hrpiPercreMap = this.getObjectToMap(resultMap, "hrpi_percre");
			// Only the first hrpi_percre row is used. If there is none, getObjectToMap gives an
			// empty map and the defaults "" and 0L are sent.
			String certificatenumber = (String) hrpiPercreMap.getOrDefault("number", "");
			Long credentialstypeId  = (Long) hrpiPercreMap.getOrDefault("credentialstype_id", 0L);
			tmpMap.put(keyName, certificatenumber);
			// The card type travels in the parameters under cardtype but adds no key segment.
			tmpMap.put(HTM_TO_HRPI_MAP.get(CERTIFICATETYPE_ID), credentialstypeId);
			
			uniqueKey.append(certificatenumber).append('-');
		}
		// Parameters and key are stored separately. They are joined later only through the key
		// string.
		billKeyMap.put(bill.getLong("id"),uniqueKey.toString());
		checkList.add(tmpMap);
	}

	/**
	 * 人员是否存在返回的校验信息，转成用户看到的提示
	 */
	private void buildValidPersonMsg(String errMsg, StringBuilder msgBulid, List<String> fieldNames) {
		// String.split drops trailing empty strings, so "phone-cardno-" gives phone and cardno. A
		// part is kept when it is among the hrpi keys of the checked fields, or when no fields are
		// given. Its label is then appended with no separator.
		String[] strs = errMsg.split("-");
		Map<String, String> msgMap = this.buildMsgMap();
		for (String str : strs) {
			//list结构的fieldName转换成hrpi的名称
			List<String> fieldNameHrips = fieldNames.stream().map(fieldName -> HTM_TO_HRPI_MAP.getOrDefault(fieldName, "")).collect(Collectors.toList());
			//获取hrpi的名称存在的msg信息
			if (CollectionUtils.isEmpty(fieldNames) || fieldNameHrips.contains(str)) {
				msgBulid.append(msgMap.get(str));
			}
		}
	}

	/**
	 * 校验人员信息是否存在，返回唯一标识对应的校验结果。
	 * 
	 * @param checkList
	 *            校验参数
	 * @param keyNames
	 *            组成唯一标识的字段
	 * @return 唯一标识对应的校验结果，成功为"true"，否则为重复的字段
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> validPersonIsExist(List<Map<String, Object>> checkList,List<String> keyNames) {//返回失败测校验结果
		// Empty input returns an empty map without calling hrpi.
		if(CollectionUtils.isEmpty(checkList)) {
			return new HashMap<>(1);
		}
		LOGGER.info("===start-checkPerson-params===");
		List<Map<String, Object>> checkPersonList = this.checkPerson(checkList);
		LOGGER.info("===end-checkPerson result=== ");
		if (CollectionUtils.isEmpty(checkPersonList)) {
			LOGGER.error("checkPersonList is empty");
			return new HashMap<>(1);
		}
		Map<String, String> resMap = new HashMap<>(checkPersonList.size());
		for (Map<String, Object> checkPersonMap : checkPersonList) {
			// Each returned map carries a Boolean result plus the values that were sent.
			boolean res = (Boolean) checkPersonMap.get("result");
			String key = "";
			// Without key names, the key is cardno and phone joined with no separator. Otherwise
			// each name is mapped, looked up, trimmed and '-'-terminated exactly as
			// checkPersonParams does, so both sides yield the same string.
			if(CollectionUtils.isEmpty(keyNames)) {
				key = checkPersonMap.get("cardno")+""+checkPersonMap.get("phone");
			}else {
				StringBuilder builder = new StringBuilder();
				for (String str : keyNames) {
					// 用hrpi的入参的key,取对应的核查结果的值
					String keyName = HTM_TO_HRPI_MAP.get(str);
					Object value = checkPersonMap.get(keyName);
					builder.append(value instanceof String ? value.toString().trim() : value).append('-');
				}
				key = builder.toString();
			}
			// Passing rows map to "true". A failing row maps to its repeated keys from checkbos
			// and then checkhr, for example "phone-cardno-". Rows with the same key keep whichever
			// came last.
			if(res) {
				resMap.put(key, "true");
				continue;
			}
			StringBuilder strBuild = new StringBuilder();
			this.checkRepeatKey(checkPersonMap, strBuild, "checkbos");
			this.checkRepeatKey(checkPersonMap, strBuild, "checkhr");
			String msg = strBuild.toString();
			if (HRStringUtils.isEmpty(msg)) {
				LOGGER.error("checkPersonMap:{}", String.valueOf(checkPersonMap));
			}
			//拼接key测提示
			resMap.put(key, msg);
		}
		return resMap;
	}

	/**
	 *  调用hrpi的checkPerson接口
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> checkPerson(List<Map<String, Object>> checkList) {
		if (CollectionUtils.isEmpty(checkList)) {
			return new ArrayList<>(1);
		}
		return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "checkPerson", new Object[] { checkList });
	}

	@SuppressWarnings("unchecked")
	private void checkRepeatKey(Map<String, Object> checkPersonMap, StringBuilder strBuild, String type) {
		// The list under checkbos or checkhr is read only when it is present.
		if (checkPersonMap.get(type) != null) {
			List<Map<String, Object>> bosList = (ArrayList<Map<String, Object>>) checkPersonMap.get(type);
			this.buildMsg(strBuild, bosList);
		}
	}

	private void buildMsg(StringBuilder strBuild, List<Map<String, Object>> bosList) {
		if (!CollectionUtils.isEmpty(bosList)) {
			for (Map<String, Object> bosMap : bosList) {
				String repeatkey = (String) bosMap.get("repeatkey");
				// A repeat key already present anywhere in the text is not appended again.
				if (!strBuild.toString().contains(repeatkey)) {
					strBuild.append(repeatkey).append('-');
				}
			}
		}
	}
	
	/**
	 * 
	 * 批量分配任务
	 * @return OperationResult 
	 */
	@SuppressWarnings("unchecked")
	private OperationResult batchAssignTask(List<Long> activityIns,List<Long> userIds) {

		LOGGER.info("HtmToHrcsAppServiceImpl_consentTask:{}", activityIns);
		return (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs",
				"IHRCSActivityService", "batchAssignTask", new Object[] { activityIns, userIds, "" });
	}

	/**
	 * hrpi人员信息参数
	 */
	private Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> paramsMap) {
		LOGGER.info("###IHRPIPersonGenericQueryService.queryEmployeeInfo params:{}", paramsMap);
		Map<String, Map<String, Object>> results = (Map<String, Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonGenericQueryService", "queryEmployeeInfo",new Object[] { paramsMap });
		LOGGER.info("###IHRPIPersonGenericQueryService.queryEmployeeInfo result:{}", results);
		return results;
	}

	/**
	 * hrpi人员信息
	 */
	private Map<String, Map<String, Object>> queryEmployee(Long id) {
		LOGGER.info("###IHRPIPersonGenericQueryService.queryEmployeeInfo params:{}", id); 
		Map<String, Map<String, Object>> results = (Map<String, Map<String, Object>>) HRMServiceHelper
				.invokeHRMPService("hrpi", "IHRPIEmployeeService", "getEmployee", new Object[] { id });
		LOGGER.info("###IHRPIPersonGenericQueryService.queryEmployeeInfo result:{}", results);
		return results;
	}

	/**
	 * 人员search接口的参数封装
	 */
	private Map<String, Object> queryEmployeeParams(String identifyId) {
		Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(3);
		// A single employee id is wrapped in a list alongside one search type. The search type
		// list is a mutable copy.
		paramsMap.put("searchType", new ArrayList<>(ImmutableList.of("007")));
		paramsMap.put("identifyIdType", "EMPID");
		paramsMap.put("identifyId", ImmutableList.of(identifyId));
		return paramsMap;
	}

	/**
	 * 人员查询方法输出的map集合取对应结构部分的key转换为对象
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getObjectToMap(Map<String, Object> resultMap, String key) {
		Map<String, Object> finalResultMap = Maps.newHashMapWithExpectedSize(16);
		Object value = resultMap.get(key);
		// Only an ArrayList value is read, and only its first row. Anything else yields an empty
		// map, so callers' getOrDefault falls back to its defaults.
		if (value instanceof ArrayList) {
			List<Map<String, Object>> valueList = (List<Map<String, Object>>) resultMap.get(key);
			if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(valueList)) {
				finalResultMap = valueList.get(0);
			}
		}
		return finalResultMap;
	}
	
	/**
	 * 查询人员信息
	 * @param employeeIdList
	 * @return
	 */
	@Override
	public Map<String, Map<String, Object>> queryEmployeeInfoID(List<String> employeeIdList){
		// Uses the same request shape as the single-id query, but with three search types and the
		// caller's id list. The result maps are keyed by employee id, as checkPersonParams reads
		// them.
		Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(3);
		paramsMap.put("searchType", new ArrayList<>(ImmutableList.of("001", "003","007")));
		paramsMap.put("identifyIdType", "EMPID");
		paramsMap.put("identifyId", employeeIdList);
		return this.queryEmployeeInfo(paramsMap);
	}
}
