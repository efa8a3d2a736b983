/*
 * Wraps two hpfs services: rollback of a personnel-change record and lookup of change rules by
 * action id. dataRollback packs the bill id, action id and bill number into one map and invokes
 * the rollback service. On code "200" it publishes a quit-rollback action message that carries the
 * raw result, then returns null; otherwise it returns the service's msg. If there is no result at
 * all, it returns a localized error text. The rule lookup returns an empty map for empty input or
 * a failed call, and gettNewChgRuleMapDefultValues narrows that lookup to one action and one field
 * key.
 */
package kd.hr.htm.business.domain.service.impl.hpfs;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.hpfs.IHpfsDataDomainService;
import kd.hr.htm.business.mq.action.MessagePublisher;
import kd.hr.htm.common.constants.ActionMessageConstants;

/**
 * @desc 人事事务数据中心域服务实现
 */
public class HpfsDataDomainServiceImpl implements IHpfsDataDomainService {

	private static final Log LOGGER = LogFactory.getLog(HpfsDataDomainServiceImpl.class);

	/**
	 * The service name, method name and parameter keys below are what the remote rollback call is
	 * addressed with, so they must match what hpfs expects.
	 */
	private static final String IHPFS_ROLLBACK_SERVICE = "IHPFSRollbackService";
	private static final String DATA_ROLLBACK = "dataRollback";
	private static final String BILL_ID = "billId";
	private static final String CHG_ACTION_ID = "chgaction";
	private static final String BILL_NO = "billNo";

	@Override
	public String dataRollback(Long billId, Long chgActionId, String billNo) {
		LOGGER.info("invoke dataRollback onBrdBillId:{},chgActionId:{},billNo:{}", billId, chgActionId, billNo);
		Map<String, Object> params = new HashMap<>(4);
		params.put(BILL_ID, billId);
		params.put(CHG_ACTION_ID, chgActionId);
		params.put(BILL_NO, billNo);
		Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs",
				IHPFS_ROLLBACK_SERVICE, DATA_ROLLBACK, new Object[]{params});
		if (result == null) {
			LOGGER.error("invoke dataRollback return null");
			return ResManager.loadKDString("人事事务变动撤回接口调用异常，请联系管理员。", "HpfsDataDomainService_0",
					"hr-htm-business", new Object[0]);
		} else {
			LOGGER.info("invoke dataRollback result:{}", result);
			// Both values are turned into strings without failing on null, so a numeric code 200
			// still compares equal to "200".
			String code = Optional.ofNullable( result.get( "code" ) ).map( Object::toString ).orElse( null );
			String msg = Optional.ofNullable( result.get( "msg" ) ).map( Object::toString ).orElse( null );
			// The rollback message carries the raw service result. It is sent only when the code
			// says the rollback succeeded.
			boolean rolledBack = HRStringUtils.equals( code,"200" );
			if (rolledBack) {
				sendQuitRollbackActionMessage(billId, result);
			}
			// Null is the success signal to callers, and any returned text is the failure reason.
			return rolledBack ? null : msg;
		}
	}


	/**
	 * 发送离职撤回消息
	 * @param billId 单据id
	 * @param body 入参
	 */
	private void sendQuitRollbackActionMessage(Long billId, Map<String, Object> body) {
		// Only "name" is requested for the title; the message number is built from the bill's id
		// plus the current millis, e.g. id 12 at millis 5000 gives "12_5000".
		DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne("name", billId);
		String msgNumber = String.format("%s_%s", quitApplyDy.getString("id"), System.currentTimeMillis());
		// Locale.ROOT keeps the formatting of the title independent of the server's default
		// locale.
		String title = String.format(Locale.ROOT, ResManager.loadKDString("%s离职单据撤回", "QuitRevokePlugin_2", "hr-htm-formplugin"),
				quitApplyDy.getString("name"));
		MessagePublisher.sendActionMessage(msgNumber, "MP20230629001090", title,
				ActionMessageConstants.ACTION_ID_QUIT_ROLLBACK, body);
	}

	@Override
	public Map<Long, Map<String, DynamicObjectCollection>> getNewChgRuleByActionIds(List<Long> actionIds) {
		// Empty input returns an immutable empty map without calling the service.
		if (HRCollUtil.isEmpty(actionIds)) {
			LOGGER.warn("###HpfsDataDomainServiceImpl.getChgRuleByActionIds, actionIds is empty!");
			return Collections.emptyMap();
		}
		LOGGER.info("###HpfsDataDomainServiceImpl.getNewChgRuleByActionIds, invoke param:{}", actionIds);
		Map<String, Object> invokeResult = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs",
				"IHPFSNewChgService", "getNewChgRuleByActionIds", new Object[] { actionIds });
		// A call counts as failed only when the reply is empty or success is exactly
		// Boolean.FALSE; a reply without a success key goes on to the cast of data.
		if (HRMapUtils.isEmpty(invokeResult) || Boolean.FALSE.equals(invokeResult.get("success"))) {
			LOGGER.error("###HpfsDataDomainServiceImpl.getNewChgRuleByActionIds, getNewChgRuleByActionIds fail!");
			return Collections.emptyMap();
		}
		return (Map<Long, Map<String, DynamicObjectCollection>>) invokeResult.get("data");
	}

	@Override
	public DynamicObjectCollection gettNewChgRuleMapDefultValues(Long actionId, String fieldKey) {
		// Reuses the batch lookup with a one-element list, so an empty or failed call gives an
		// empty collection here.
		Map<Long, Map<String, DynamicObjectCollection>> newChgRuleMap = getNewChgRuleByActionIds(Collections.singletonList(actionId));
		if (HRMapUtils.isEmpty(newChgRuleMap)) {
			return new DynamicObjectCollection();
		}
		Map<String, DynamicObjectCollection> defultValuesMap = newChgRuleMap.get(actionId);
		if (HRMapUtils.isEmpty(defultValuesMap)) {
			return new DynamicObjectCollection();
		}
		// The field key selects that action's collection of default values from the inner map.
		return defultValuesMap.get(fieldKey);
	}
}
