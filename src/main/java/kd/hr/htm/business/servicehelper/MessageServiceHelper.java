/*
 * Builds and sends message-center messages and builds their jump URLs. buildMessageInfo fills a
 * MessageInfo from the msg_template record and the parsed template text. sendMessage first trims
 * SMS and email receivers to a configured whitelist, then passes the message to
 * MessageCenterServiceHelper.batchSendMessages. The whitelist step edits the MessageInfo in place:
 * it changes either its user id list or the phone and email lists in its params, so the message
 * that is sent is the filtered one. Send failures are logged and rethrown as a KDBizException.
 */
package kd.hr.htm.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.util.MessageTemplateParser;
import kd.hr.htm.business.util.SendMessageUtil;

public class MessageServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MessageServiceHelper.class);

    /**
     * 发送消息
     * 
     * @param messageInfo
     */
    public static void sendMessage(MessageInfo messageInfo) {
        // A null message is ignored, so nothing is filtered, logged or sent.
        if (messageInfo == null) {
            return;
        }
        // Filtering runs before the try block, so the log and the send both see the trimmed
        // receivers, and an exception thrown here is not wrapped as a send failure.
        whiteListFilterReceiver(messageInfo);
        try {
            // The message is turned into JSON and back into a Map so LogPrivacyUtil can mask the
            // listed phone, email and avatar keys before logging.
            LOGGER.info("sendMessage messageInfo:{}",
                LogPrivacyUtil.filterPrivacyProp(
                    JSON.parseObject(JSON.toJSONString(messageInfo),
                        Map.class),
                    Lists.newArrayList("aphone", "aemail", "bphone", "bemail", "phone", "email", "headsculpture")));
            // The message is sent as a one-element batch, and the returned map is only logged, not
            // checked.
            Map<String, Object> result = MessageCenterServiceHelper
                .batchSendMessages(Lists.newArrayList(messageInfo));
            LOGGER.info("sendMessage result:{}", result);
        } catch (Exception e) {
            LOGGER.error("sendMessage fail", e);
            // Any failure, including one from the JSON logging step, surfaces as this generic
            // exception, and the cause is kept only in the log.
            throw new KDBizException("send message fail");
        }
    }

    /**
     * 构造消息体
     * 
     * @param bizId
     * @param templateNumber
     * @param sendUserId
     * @param usage
     * @param messageTag
     */
    public static MessageInfo buildMessageInfo(Long bizId, String templateNumber, List<Long> sendUserId,
        String usage, ILocaleString messageTag) {
        MessageInfo messageInfo = new MessageInfo();
        // 设置接收人
        messageInfo.setUserIds(sendUserId);
        // 设置业务单id
        messageInfo.setBizDataId(bizId);
        // 设置消息模板编码
        messageInfo.setTemplateNumber(templateNumber);
        // 设置source
        messageInfo.setSource("htm");
        // 业务用途
        messageInfo.setNestBillno(usage);
        // 消息分组
        messageInfo.setMessageTag(messageTag == null
                ? ResManager.getLocaleString("离职消息通知","MessageServiceHelper_0", "hr-htm-business") : messageTag);
        // 消息发送方
        messageInfo.setMessageSenderName(ResManager.getLocaleString("系统发送","MessageServiceHelper_1", "hr-htm-business"));
        // 通知方式，消息类型, 消息单据标识
        DynamicObject msgTemplateObj = CommonRepository.queryDynamicObjectByNumber("msg_template",
            String.join(",", "msgchannel", "msgtype", "msgentity.id"), templateNumber);
        // Channel, type and entity come from the msg_template record whose number is
        // templateNumber; if no record is found these fields stay unset, and whitelist filtering
        // only acts on the SMS and email channels.
        if (!HRObjectUtils.isEmpty(msgTemplateObj)) {
            messageInfo.setNotifyType(msgTemplateObj.getString("msgchannel"));
            messageInfo.setMessageType(msgTemplateObj.getString("msgtype"));
            messageInfo.setEntityNumber(msgTemplateObj.getString("msgentity.id"));
        }
        // 消息标题、消息内容
        Tuple<String, String> tuple = MessageTemplateParser.getMessageContext(templateNumber, bizId);
        // Title and content come from the template parsed against this bizId, each wrapped as a
        // LocaleString built from one string.
        messageInfo.setMessageTitle(new LocaleString(tuple.item1));
        messageInfo.setMessageContent(new LocaleString(tuple.item2));
        return messageInfo;
    }

    /**
     * 设置得到表单跳转（可地址跳转）
     * 
     * @param formId
     * @param mobFormId
     * @param pkId
     * @param param
     * @return 消息跳转地址
     */
    public static String buildMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
        LOGGER.info("buildMessageUrl formId:{},mobFormId:{},pkId:{},param:{}", formId, mobFormId, pkId, param);
        // When no mobile form id is given, the PC form id is also used for mobile.
        Map<String, Object> result = MessageCenterServiceHelper.builMessageUrl(formId,
            HRStringUtils.isEmpty(mobFormId) ? formId : mobFormId, pkId, param);
        LOGGER.info("buildMessageUrl result:{}", result);
        // The map carries the outcome: "result" is the success flag, "data" holds the URL, and
        // "description" holds the error text that becomes the exception message.
        Boolean success = (Boolean)result.get("result");
        if (success) {
            return result.get("data").toString();
        } else {
            throw new KDBizException(result.get("description").toString());
        }
    }

    /**
     * 参数配置白名单过滤接收人
     * @param messageInfo
     */
    private static void whiteListFilterReceiver(MessageInfo messageInfo) {
        Long bizDataId = messageInfo.getBizDataId();
        String notifyType = messageInfo.getNotifyType();
        // Only the SMS and email channels are filtered; a message on any other channel is logged
        // and passed through untouched.
        if (!HRStringUtils.equals(notifyType, MessageChannels.SMS.getNumber())
                && !HRStringUtils.equals(notifyType, MessageChannels.EMAIL.getNumber())) {
            LOGGER.info("whiteListFilterReceiver bizDataId:{},notifyType:{}", bizDataId, notifyType);
            return;
        }
        // The tuple holds (enabled, whitelist text); when the whitelist is disabled, nothing is
        // filtered for either channel.
        Tuple<Boolean, String> whiteListConfig = SendMessageUtil.smsWhiteList();
        if (!whiteListConfig.item1) {
            return;
        }
        // The channel decides which bos_user field is compared with the whitelist: phone for SMS,
        // email for email.
        if (HRStringUtils.equals(notifyType, MessageChannels.SMS.getNumber())) {
            filterReceiver(messageInfo, whiteListConfig, "phone");
        } else if (HRStringUtils.equals(notifyType, MessageChannels.EMAIL.getNumber())) {
            filterReceiver(messageInfo, whiteListConfig, "email");
        }
    }

    /**
     * Removes receivers whose phone or email is not found in the whitelist text, editing
     * messageInfo in place. With user ids, it removes ids from that same list object; otherwise it
     * replaces the params entry with a filtered copy.
     */
    private static void filterReceiver(MessageInfo messageInfo, Tuple<Boolean, String> whiteListConfig, String fieldName) {
        //过滤用户
        List<Long> recivers = messageInfo.getUserIds();
        // Only enabled users are queried, so a disabled user is never checked and stays in the
        // list.
        if (recivers != null && recivers.size() != 0) {
            List<DynamicObject> users = QueryServiceHelper.query("bos_user",  "id," + fieldName, new QFilter[] {new QFilter("enable", "=", "1"),new QFilter("id", "in", recivers)});
            users.forEach(user->{
                String field = user.getString(fieldName);
                // A user is removed when its field is blank, when the whitelist is blank, or when
                // the value does not occur in the whitelist string. For example, with whitelist
                // text "A,B", a user whose value is A stays and one whose value is C is removed.
                if (HRStringUtils.isEmpty(field) || HRStringUtils.isEmpty(whiteListConfig.item2) || !whiteListConfig.item2.contains(field)) {
                    // The id is boxed, so removal is by value rather than by index.
                    recivers.remove(Long.valueOf(user.getLong("id")));
                }
            });
        } else {
            // Without user ids, receivers are read from params under the same field name, as a
            // list of raw phone numbers or email addresses.
            Map<String, Object> params = messageInfo.getParams();
            List<String> fields = (List<String>)params.get(fieldName);
            if (HRCollUtil.isNotEmpty(fields)) {
                // removeIf runs on a copy, so the list object originally held in params is left
                // unchanged; the copy is put back under the same key.
                fields = new ArrayList<>(fields);
                fields.removeIf(e -> {
                    return HRStringUtils.isEmpty(whiteListConfig.item2) || !whiteListConfig.item2.contains(e);
                });
                params.put(fieldName, fields);
            }
        }
    }

}
