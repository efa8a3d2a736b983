/*
 * Sends an action message by packing the message number, publish number, title, action id, current
 * user id, send time and Base64-serialized content into one parameter map, logging that map as
 * JSON, and passing it to HRProducerServiceHelper.publishAction. Any exception from publishing is
 * logged and swallowed, so callers are never told that a send failed.
 */
package kd.hr.htm.business.mq.action;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class MessagePublisher {

    private static final Log LOGGER = LogFactory.getLog(MessagePublisher.class);

    public static void sendActionMessage(String msgNumber, String msgPubNo, String msgTitle, Long actionId, Object content) {
        Map<String, Object> messageParams = new HashMap<>(16);
        messageParams.put("msgNumber", msgNumber);
        messageParams.put("msgPubNo", msgPubNo);
        messageParams.put("msgTitle", msgTitle);
        messageParams.put("actionId", actionId);
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());
        // Arbitrary content becomes one Base64 string, so the receiver must deserialize it with
        // the same serialization utility.
        messageParams.put("params", SerializationUtils.serializeToBase64(content));
        LOGGER.info(MessageFormat.format("sendActionMessage======params:{0}", JSONObject.toJSONString(messageParams)));
        try {
            HRProducerServiceHelper.publishAction(messageParams);
        } catch (Exception exception) {
            // The exception stops here, so a failed publish leaves no trace but this log entry.
            LOGGER.error(exception);
        }
    }

}
