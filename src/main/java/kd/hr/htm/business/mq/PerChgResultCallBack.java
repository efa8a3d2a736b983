/*
 * Handles the callback that reports the result of a personnel change raised by a quit application.
 * The message is a JSON array string, and only its first element is read for the bill id, success
 * flag, record id and message action id. If the flag is false, the application's sync result is
 * set to NO and the message is acknowledged. Otherwise, when the application's change action is
 * one of the two quit actions, an effect message is published through the HR producer service. The
 * success write-back then runs for every non-false result before the message is acknowledged.
 */
package kd.hr.htm.business.mq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.servicehelper.PerChgSuccessHelper;
import kd.hr.htm.common.constants.HpfsChgConstants;
import kd.hr.htm.common.enums.YesNo;

public class PerChgResultCallBack implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(PerChgResultCallBack.class);

    private static final String SUCCESS = "success";

    /**
     * Fixed publication number sent as msgPubNo with every effect message.
     */
    private static final String MSGPUBNO = "MP20220117000055";

    private static final String RECORD_ID = "recordId";
    private static final String BILL_ID = "billId";

    /**
     * Key in the callback JSON whose value becomes the actionId of the effect message.
     */
    private static final String MSGSYN_ACTIONID = "msgSynActionId";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        LOGGER.info("###PerChgResultCallBack.onMessage, message:{}", JSONObject.toJSONString(message));
        try {
            // The payload must be a String holding a JSON array; any other type or an empty array
            // throws and ends in the discard branch.
            JSONArray messageArray = (JSONArray) JSONObject.parse((String) message);
            // 取第一条业务数据
            JSONObject chgResult = (JSONObject) messageArray.get(0);
            // Loads the quit application named by billId with the fields needed for the write-back
            // and for the message title and content.
            DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne("affaction,ermanfile,managescope,depemp,employee,name,person,cmpemp,alaborrelstatus,contractenddate,synresult,billno,cmphis,dephis,poshis,jobhis,lastworkdate", chgResult.getLong(BILL_ID));
            // getBoolean gives null when the flag is absent; only an explicit false takes the
            // failure branch, so null follows the success path.
            Boolean success = chgResult.getBoolean(SUCCESS);
            // 异动失败，仅更新业务单据同步结果--否
            if (Boolean.FALSE.equals(success)) {
                quitApplyDy.set("synresult", YesNo.NO.getValue());
                QuitApplyHelper.getInstance().update(quitApplyDy);
                acker.ack(messageId);
                return;
            }
            long affActionId = quitApplyDy.getLong("affaction.id");
            // 仅处理离职类变动事务
            if (affActionId == HpfsChgConstants.CHANGE_ACTION_ID_FORMAL.longValue()
                    || affActionId == HpfsChgConstants.CHANGE_ACTION_ID_INTERN.longValue()) {
                // 异动成功了，调用服务中心消息生效人员异动
                Map<String, Object> messageContent = getMessageContent(chgResult, quitApplyDy);
                // msgNumber is the bill id as text; the title is the application name directly
                // followed by the change action name, with no separator.
                effectQuitProducer(String.valueOf(chgResult.get(BILL_ID)),
                        quitApplyDy.getString("name") + quitApplyDy.getString("affaction.name"),
                        chgResult.getLong(MSGSYN_ACTIONID),
                        messageContent);
            }
            // 回写人员异动结果和同步结果
            PerChgSuccessHelper.handleSuccess(quitApplyDy);
            // The ack comes only after the write-back finishes; an exception there leads to
            // discard instead.
            acker.ack(messageId);
        } catch (Exception exception) {
            // Every exception is logged and not rethrown, and the message is discarded, so
            // onMessage always returns normally.
            LOGGER.error("###PerChgResultCallBack onMessage exception", exception);
            acker.discard(messageId);
        }
    }

    /**
     * 生效人员异动
     *
     * @param msgNumber 消息编号
     * @param msgTitle  消息标题
     * @param actionId  消息动作ID
     * @param content   消息内容
     */
    private static void effectQuitProducer(String msgNumber, String msgTitle, Long actionId, Map<String, Object> content) {
        // Capacity 8 fits the seven entries put below.
        Map<String, Object> messageParams = new HashMap<>(8);
        messageParams.put("msgNumber", msgNumber);
        messageParams.put("msgPubNo", MSGPUBNO);
        messageParams.put("msgTitle", msgTitle);
        messageParams.put("actionId", actionId);
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());

        // The content map travels Base64-serialized under params.
        messageParams.put("params", SerializationUtils.serializeToBase64(content));

        LOGGER.info(String.format("PerChgResultCallBack------effectQuitProducer----messageParms:%s", JSONObject.toJSONString(messageParams)));
        HRProducerServiceHelper.publishAction(messageParams);
    }

    /**
     * 组装参数
     *
     * @param chgResult   JSONObject
     * @param quitApplyDy 离职申请单
     * @return Map<String, Object>
     */
    private static Map<String, Object> getMessageContent(JSONObject chgResult, DynamicObject quitApplyDy) {
        Map<String, Object> params = new HashMap<>();
        params.put("affactionId", quitApplyDy.getLong("affaction.id"));
        // chgcategoryId comes from the change action's category, while recordId is copied
        // unchanged from the callback.
        params.put("chgcategoryId", quitApplyDy.getDynamicObject("affaction.chgcategory").getLong("id"));
        params.put(RECORD_ID, chgResult.get(RECORD_ID));
        return params;
    }
}
