/*
 * Sends a "quit guide" message for each quit application, choosing the guide through the rule
 * engine. sendGuideMsg queues the work on a shared thread pool and returns at once. For each
 * application, getGuideDataByApply builds one rule-engine request for the fixed scene and calls
 * the brm service's batchCallRuleEngine. getGuideDataByRuleEngine then reads a "guide" object from
 * the response. When a guide is found, a message is built for the applicant's BOS user. It links
 * to the guide content and is nested under the quit application bill.
 */
package kd.hr.htm.business.domain.service.impl.config.guide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.htm.business.domain.service.config.guide.IQuitGuideService;
import kd.hr.htm.business.servicehelper.MessageServiceHelper;
import kd.hr.htm.business.util.SendMessageUtil;

public class QuitGuideServiceImpl implements IQuitGuideService {

    private static final Log LOGGER = LogFactory.getLog(QuitGuideServiceImpl.class);

    /**
     * A single static pool, so guide messages from every caller share the same worker threads.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool(QuitGuideServiceImpl.class.getName(), 5, 1000);

    /**
     * 生效离职
     */
    private static final String SCENECODE_EFFECTQUIT = "SCENE202201140001";

    /**
     * Runs asynchronously: exceptions in the task do not reach the caller, and the quitapplys
     * array is read only when the task runs.
     */
    @Override
    public void sendGuideMsg(final DynamicObject[] quitapplys) {
        // 调用规则引擎，异步处理
        THREAD_POOL.execute(
                () -> {
                    // Applications are handled one at a time in array order, each with its own
                    // rule-engine call.
                    for (DynamicObject quitapply : quitapplys) {
                        List<Map<String, Object>> ruleDatas = getGuideDataByApply(quitapply);
                        DynamicObject guide = getGuideDataByRuleEngine(ruleDatas);
                        // Applications for which the rule engine yields no guide get no message.
                        if (guide == null) {
                            continue;
                        }
                        List<Long> personIds = new ArrayList<>();
                        // Only the applicant is a recipient; the person id is turned into BOS user
                        // ids before the message is built.
                        personIds.add(quitapply.getLong("person.id"));
                        Long pkId = guide.getLong("id");
                        String billNo = quitapply.getString("billno");
                        // The guide's id is the message's primary key, so the message points at
                        // the guide record rather than at the application.
                        MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(pkId, "htm_quitguidepc_submit",
                                SendMessageUtil.getBosUserIdsByPersonIds(personIds), billNo,
                                ResManager.getLocaleString("离职指引", "QuitGuideServiceImpl_0", "hr-htm-business"));
                        // The same URL is used for the PC and mobile content links.
                        String contentUrl = MessageServiceHelper.buildMessageUrl("htm_quitguide_context",
                                "htm_quitguide_context_mob", pkId, null);
                        messageInfo.setContentUrl(contentUrl);
                        messageInfo.setMobContentUrl(contentUrl);
                        // Nesting ties the message back to the quit application bill that
                        // triggered it.
                        messageInfo.setNestEntityNumber("htm_quitapply");
                        messageInfo.setNestBillId(quitapply.getLong("id"));
                        MessageServiceHelper.sendMessage(messageInfo);
                    }
                    // Logged once after all applications, whether or not any message was sent.
                    LOGGER.info("###QuitGuideServiceImpl.sendGuideMsg end");
                });
    }

    /**
     * Builds a single-element input list: the base map carries the app, the fixed scene code and
     * the application's org number as business unit. The input map carries the applicant's scope,
     * dependency, affiliate org, nationality, the isviewflow flag and the whole bill.
     */
    private List<Map<String, Object>> getGuideDataByApply(DynamicObject quitapply) {
        List<Map<String, Object>> inputParamsList = new ArrayList(16);
        Map<String, Object> baseRequestMap = new HashMap(16);
        baseRequestMap.put("bizApp", "htm");
        baseRequestMap.put("sceneNumber", SCENECODE_EFFECTQUIT);
        baseRequestMap.put("buNumber", quitapply.getString("org.number"));
        final Map map = new HashMap(16);
        map.put("managescope", quitapply.getDynamicObject("managescope"));
        map.put("bdependency", quitapply.getDynamicObject("bdependency"));
        map.put("baffiliateadminorg", quitapply.getDynamicObject("baffiliateadminorg"));
        map.put("nationality", quitapply.getDynamicObject("nationality"));
        map.put("isviewflow", quitapply.getBoolean("isviewflow"));
        map.put("quitapplybasebill", quitapply);
        inputParamsList.add(map);
        // Only the base request is logged, not the input parameters with the bill.
        LOGGER.info("beforeRuleEngine----inputParams->: {}", baseRequestMap);
        // 调用规则引擎，获取返回结果
        return (List) HRMServiceHelper.invokeHRMPService("brm",
                "IBRMRuleService", "batchCallRuleEngine", new Object[]{baseRequestMap, inputParamsList});
    }


    /**
     * Only the first response that has policy results decides; any later responses are not read.
     * Within it, only the first policy counts. With no matching rules, its default results give
     * the guide, and with empty defaults the result is null. Otherwise the "guide" of the first
     * rule's match results is returned.
     */
    private DynamicObject getGuideDataByRuleEngine(List<Map<String, Object>> list) {
        for (Map<String, Object> responseMap : list) {
            final SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
            final List<PolicyResult> policyResults = sceneResult.getPolicyResults();
            if (policyResults.isEmpty()) {
                continue;
            }
            PolicyResult policyResult = policyResults.get(0); //just get top 1 record
            List<RuleResult> ruleResults = policyResult.getRuleResults();
            if (!HRCollUtil.isNotEmpty(ruleResults)) {
                //默认分支
                if (HRMapUtils.isEmpty(policyResult.getDefaultResults())) {
                    return null;
                }
                // Same object as policyResult, since both are element 0 of policyResults.
                Map<String, Object> defaultResults = policyResults.get(0).getDefaultResults();
                return (DynamicObject) defaultResults.get("guide");
            }
            Map<String, Object> matchResults = ruleResults.get(0).getMatchResults();
            return (DynamicObject) matchResults.get("guide");
        }
        return null;
    }
}
