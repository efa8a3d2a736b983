/*
 * Applies privacy anonymization when data subjects fall due, driven by a message that names a
 * business app, a data-subject id type and a list of subject ids. It fetches the privacy
 * configurations for that app and id type from a remote HRCS service. For each rule that is not
 * custom, it computes one value, cached by rule id, and records which privacy fields of which
 * entity should take that value. It then loads the matching records of each entity, overwrites
 * those fields and saves them. Last, it asks the same service to mark the ids as completed.
 */
package kd.hr.htm.business.mq.consumer;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.enums.AnonymousTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.privacy.rule.IPrivacyRule;
import kd.hr.htm.business.domain.repository.CommonRepository;

/**
 * 到期处理消费者
 */

public class DuePersonConsumer extends HRMessageConsumer {

	private static final Log LOGGER = LogFactory.getLog(DuePersonConsumer.class);

	/**
	 * The message must be a map with a non-empty bizAppId, dataSubjectIdType and dataSubjectIds;
	 * otherwise it throws before any record is touched.
	 */
	protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		@SuppressWarnings("unchecked")
		Map<String, Object> body = (Map<String, Object>) message;
		String bizAppId = (String)body.get("bizAppId");
		String dataSubjectIdType = (String)body.get("dataSubjectIdType");
		@SuppressWarnings("unchecked")
		List<Object> dataSubjectIds = (List<Object>)body.get("dataSubjectIds");

		if (StringUtils.isEmpty(bizAppId) || StringUtils.isEmpty(dataSubjectIdType) || CollectionUtils.isEmpty(dataSubjectIds)) {
			LOGGER.error("message is invalid, body:{}, msgId:{}", body.toString(), messageId);
			throw new RuntimeException("message is invalid!");
		}

		DynamicObject[] privacyConfigs = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "getPrivacyRelation",
				new Object[] {bizAppId, dataSubjectIdType});
		if (privacyConfigs == null || privacyConfigs.length == 0) {
			LOGGER.error("getPrivacyRelation return null, bizAppId:{}, dataSubjectIdType:{}", bizAppId, dataSubjectIdType);
			throw new RuntimeException("getPrivacyRelation return null!");
		}

		// resultMap caches rule results by rule id; entityMap maps an "entity,personField,idType"
		// key to the privacy fields to write and their values.
		Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
		Map<String, Map<String, Object>> entityMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
		DynamicObject anonymousRule;
		String anonymousType;
		Object result;
		DynamicObjectCollection privacyObjects;
		for (DynamicObject privacyConfig : privacyConfigs) {
			anonymousRule = privacyConfig.getDynamicObject("anonymousid");
			anonymousType = anonymousRule.getString("anonymoustype");
			// Custom rules are skipped entirely, so their entity entries are never written and
			// never computed.
			if (AnonymousTypeEnum.CUSTOM.getName().equals(anonymousType)) {
				continue;
			}
			// The rule value is computed before the entries are checked, so it is computed even
			// when the configuration has no entries.
			result = getProcessResult(resultMap, anonymousRule);

			privacyObjects = privacyConfig.getDynamicObjectCollection("entityentry");
			if (CollectionUtils.isEmpty(privacyObjects)) {
				continue;
			}

			processPrivacyObjects(privacyObjects, entityMap, result);
		}

		// 按业务实体更新
		if (entityMap.size() > 0) {
			// Only entities that collected at least one field are loaded and saved.
			updateByEntity(entityMap, dataSubjectIds, dataSubjectIdType);
		}

		// 设置执行完成
		Object[] pks = (Object[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService",
				"setExecStatueCompletedBatch",
				new Object[] {bizAppId, dataSubjectIdType, dataSubjectIds, new Date()});
		// The completion call runs even if nothing was updated. A count mismatch is only logged,
		// not thrown; for example, 3 ids and 2 returned pks log a partial success.
		if (pks == null || pks.length == 0) {
			LOGGER.error("setExecStatueCompleted failed!");
		} else if (pks.length != dataSubjectIds.size()) {
			LOGGER.error("setExecStatueCompleted partial success, pks:{}", Arrays.toString(pks));
		}
	}

	/**
	 * Instantiates the rule's handler class by name and asks it for a result from the rule's
	 * params string. A null result is not cached, so a rule that returns null is evaluated again
	 * on each use.
	 */
	private Object getProcessResult(Map<String, Object> resultMap, DynamicObject anonymousRule) {
		String id = anonymousRule.getString("id");
		Object preocessResult = resultMap.get(id);
		if (preocessResult != null) {
			return preocessResult;
		}

		String params = anonymousRule.getString("params");
		String handleClass = anonymousRule.getString("handleclass");

		IPrivacyRule privacyRule = (IPrivacyRule) TypesContainer.createInstance(handleClass);
		Object result = privacyRule.getPrivacyRuleResult(params, null);
		resultMap.put(id, result);
		return result;
	}

	/**
	 * Skips any entry that lacks an entity, privacy field, person field or person field id type.
	 * Entries that share a key merge into one field map, and a later rule that writes the same
	 * field replaces the earlier value.
	 */
	private void processPrivacyObjects(DynamicObjectCollection privacyObjects,
									   Map<String, Map<String, Object>> entityMap, Object result) {
		DynamicObject entityDy;
		String privacyField, personField, personFieldIdType;
		String key;
		for (DynamicObject privacyObject : privacyObjects) {
			entityDy = privacyObject.getDynamicObject("entity");
			privacyField = privacyObject.getString("privacyfield");
			personField = privacyObject.getString("personfield");
			personFieldIdType = privacyObject.getString("personfieldtype");
			if (entityDy == null || HRStringUtils.isEmpty(privacyField) || HRStringUtils.isEmpty(personField)
					|| HRStringUtils.isEmpty(personFieldIdType)) {
				continue;
			}

			// For example, entity number "e1", person field "f" and id type "A" give the key
			// "e1,f,A". updateByEntity splits this key on commas, so none of the three parts may
			// contain a comma.
			key = getMapKey(entityDy.getString("number"), personField, personFieldIdType);
			// getOrDefault hands back a new map when the key is absent, so the put below is what
			// stores it.
			Map<String, Object> fieldMap = entityMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(4));
			fieldMap.put(privacyField, result);
			entityMap.put(key, fieldMap);
		}
	}
	/**
	 * Splits each key back into entity number, person field and id type. It loads that entity's
	 * records whose person field is in the converted ids, sets every collected field on each
	 * record and saves them all.
	 */
	private void updateByEntity(Map<String, Map<String, Object>> entityMap, List<Object> dataSubjectIds, String dataSubjectIdType) {
		LOGGER.info("entityMap:{}", entityMap.toString());
		for (Map.Entry<String, Map<String, Object>> entityEntry : entityMap.entrySet()) {
			String[] keys = entityEntry.getKey().split(",");
			HRBaseServiceHelper helper = new HRBaseServiceHelper(keys[0]);

			// The subject ids must be converted when the entity's person field uses a different id
			// type from the message.
			List<Object> ids = idTransformation(dataSubjectIds, dataSubjectIdType, keys[2]);

			QFilter filter = new QFilter(keys[1], "in", ids);
			DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[] {filter});
			for (DynamicObject dy : dys) {
				for (Map.Entry<String, Object> fieldEntry : entityEntry.getValue().entrySet()) {
					dy.set(fieldEntry.getKey(), fieldEntry.getValue());
				}
			}
			helper.save(dys);
		}

	}

	/**
	 * Converts ids only when the subject ids are of type "A" and the field expects "B": it returns
	 * the ids of current-version employees with datastatus "1" whose person is in the list, in
	 * ascending order. A person with no such employee adds nothing, so the result can be empty. In
	 * every other case the list is returned unchanged.
	 */
	private List<Object> idTransformation(List<Object> dataSubjectIds, String dataSubjectIdType, String personFieldIdType) {
		if (HRStringUtils.equals(dataSubjectIdType, "A") && HRStringUtils.equals(personFieldIdType,
				"B")) {
			DynamicObject[] employees = CommonRepository.queryDynamicObjectByFilters("hrpi_employee", "id",
					new QFilter[]{new QFilter("iscurrentversion", "=","1"),
						new QFilter("datastatus", "=","1"),
							new QFilter("person.id", "in",dataSubjectIds)},
					"id asc", -1);
			return Arrays.stream(employees).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		}
		return dataSubjectIds;
	}


	/**
	 * Formats exactly three arguments with Locale.ROOT, so the key never depends on the server
	 * locale.
	 */
	private String getMapKey(Object... args) {
		return String.format(Locale.ROOT, "%s,%s,%s", args);
	}
}
