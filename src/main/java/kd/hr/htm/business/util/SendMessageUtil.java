/*
 * Builds platform message-center notifications and sends them to user ids. Most variants first
 * turn person ids into user ids through an HR RPC in getBosUserIdsByPersonIds. The template-based
 * variants take title and content from MessageTemplateParser or MessageServiceHelper. sendMsg and
 * sendMsgByUser hand their loop to a shared thread pool together with the caller's RequestContext,
 * so they return before the messages go out. smsWhiteList reads two dev-param keys to report
 * whether an SMS whitelist is enabled and what it contains.
 */
package kd.hr.htm.business.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IDevParamConfigExternalService;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.servicehelper.MessageServiceHelper;

/**
 * hr-htm-business
 * 发送消息util类
 *
 */
public class SendMessageUtil {
    private static final Log LOGGER = LogFactory.getLog(SendMessageUtil.class);
    /**
     * Shared by sendMsg and sendMsgByUser. Work submitted here may run after those methods return,
     * so their callers see neither the result nor any exception of the sends.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("SendMessageUtil", 5, 1000);

    /**
     * 发送消息
     *
     * @param title      标题
     * @param content    消息内容
     * @param personIdList 人员信息id（发布人员id）
     */
    public static void sendMessage(String title, String content, List<Long> personIdList) {
        // If the conversion returns null, that null is passed on unchanged as the recipient list.
        List<Long> userIds = getBosUserIdsByPersonIds(personIdList);
        sendMessageById(title, content, null, userIds);
    }

    /**
     * 发送消息带用户id
     *
     * @param title      标题
     * @param content    消息内容
     * @param url        url地址
     * @param userIds    user表id
     */
    public static void sendMessageById(String title, String content, String url, List<Long> userIds) {
        MessageInfo message = new MessageInfo();

        message.setType("message");

        message.setTitle(title);

        message.setContent(content);

        message.setUserIds(userIds);

        // The content link is set only for a non-empty url; otherwise the message carries no link.
        if (HRStringUtils.isNotEmpty(url)) {
            message.setContentUrl(url);
        }

        message.setSendTime(new Date(System.currentTimeMillis()));

        // The tag text is a localized resource under the key SendMessageUtil_0.
        message.setTag(ResManager.loadKDString("通知", "SendMessageUtil_0", "hr-htm-common"));

        MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * Title comes from empMessageContext.item1 and content from item2. The message is tied to pkId
     * and to the activity instance's biznum and bizbillid, then sent as a one-element batch.
     */
    public static void sendMessageById(Tuple<String, String> empMessageContext, String url, List<Long> userIds,
                                       String templateNumber, DynamicObject activityInsDy, Long pkId) {
        MessageInfo message = new MessageInfo();
        message.setBizDataId(pkId);

        message.setType("message");

        message.setMessageTitle(new LocaleString(empMessageContext.item1));

        message.setMessageContent(new LocaleString(empMessageContext.item2));

        message.setUserIds(userIds);
        message.setTemplateNumber(templateNumber);
        message.setSource("htm");
        message.setNestBillno(activityInsDy.getString("biznum"));

        if (HRStringUtils.isNotEmpty(url)) {
            message.setContentUrl(url);
        }

        // Channel, message type and entity come from the msg_template record with templateNumber.
        // If no such record is found, these stay unset and the message is still sent.
        DynamicObject template = CommonRepository.queryDynamicObjectByNumber("msg_template",
                String.join(",", "msgchannel", "msgtype", "msgentity.id"), templateNumber);
        if (!HRObjectUtils.isEmpty(template)) {
            message.setNotifyType(template.getString("msgchannel"));
            message.setMessageType(template.getString("msgtype"));
            message.setEntityNumber(template.getString("msgentity.id"));
        }

        message.setSendTime(new Date(System.currentTimeMillis()));
        message.setMessageSenderName(
                ResManager.getLocaleString("系统发送", "MessageServiceHelper_1", "hr-htm-business"));
        message.setMessageTag(ResManager.getLocaleString("通知", "SendMessageUtil_0", "hr-htm-common"));
        message.setNestEntityNumber("htm_quitapply");
        // Long.parseLong throws NumberFormatException if bizbillid is null or not numeric, and
        // then nothing is sent.
        message.setNestBillId(Long.parseLong(activityInsDy.getString("bizbillid")));
        MessageCenterServiceHelper.batchSendMessages(Collections.singletonList(message));
    }

    /**
     * 发送消息（带跳转链接）
     *
     * @param dys      动态对象数组
     * @param personIds 人员信息id
     * @param urlPc     pc端url
     * @param urlMob    移动端url
     */
    public static void sendMessageWithUrl(DynamicObject[] dys, List<Long> personIds,
                                          String templateNumber, String urlPc, String urlMob) {
        // Sends one message per record and renders the template for each record's id. The
        // person-to-user RPC is repeated for every record even though personIds is the same each
        // time. An empty array sends nothing.
        for (DynamicObject dy : dys) {
            Tuple<String, String> messageContext = MessageTemplateParser.getMessageContext(templateNumber,
                    dy.getLong("id"));
            MessageInfo message = new MessageInfo();

            message.setType("message");

            message.setTitle(messageContext.item1);

            message.setContent(messageContext.item2);

            message.setContentUrl(urlPc);

            message.setMobContentUrl(urlMob);

            message.setUserIds(getBosUserIdsByPersonIds(personIds));

            message.setSendTime(new Date(System.currentTimeMillis()));

            message.setTag(ResManager.loadKDString("通知", "SendMessageUtil_0", "hr-htm-common"));
            MessageCenterServiceHelper.sendMessage(message);
        }
    }

    /**
     * Runs asynchronously. For each record it uses the record's own id as both business data id
     * and nested bill id, with its billno as bill number.
     */
    public static void sendMsg(DynamicObject[] dys, List<Long> persoIds, String templateNumber) {
        THREAD_POOL.execute(() -> {
            for (DynamicObject dy : dys) {
                Long pkId = dy.getLong("id");
                String billNo = dy.getString("billno");
                MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(pkId, templateNumber, getBosUserIdsByPersonIds(persoIds), billNo, null);
                messageInfo.setNestEntityNumber("htm_quitapply");
                messageInfo.setNestBillId(pkId);
                MessageServiceHelper.sendMessage(messageInfo);
            }
        },RequestContext.get());
    }


    /**
     * 直接发送bos用户
     *
     * @param dys            动态对象数组
     * @param userIds         用户id
     * @param templateNumber 消息模板编码
     * @param errorMap       出错的活动实例id
     */
    public static void sendMsgByUser(DynamicObject[] dys, List<Long> userIds, String templateNumber, Map<Long, String> errorMap) {
        // The trace id is read on the calling thread before the task is submitted, so the pool
        // thread's log lines carry the caller's trace. getOrCreate ensures a context exists.
        String traceId = RequestContext.getOrCreate().getTraceId();
        THREAD_POOL.execute(() -> {
            for (DynamicObject dy : dys) {
                // Skips records whose activity instance id is a key in errorMap; a null map skips
                // nothing. The map is read on the pool thread, so changes the caller makes after
                // this call may be seen.
                if(errorMap != null && errorMap.containsKey(dy.getLong("activityins.id"))){
                    continue;
                }
                DynamicObject activityIns = dy.getDynamicObject("activityins");
                // Records whose activity instance has a taskswitch equal to "2" get no message.
                // The containsProperty check avoids reading a field the object does not carry.
                if (activityIns.containsProperty("taskswitch") && "2".equals(activityIns.getString("taskswitch"))) {
                    LOGGER.info("SendMessageUtil.sendMsgByUser end,need not send message");
                    continue;
                }
                LOGGER.info("sendMsgByUser.templateNumber={}, traceId = {}", templateNumber, traceId);
                // 活动绑定离职申请的信息
                DynamicObject quitApply = dy.getDynamicObject("quitapply");
                String formId = activityIns.getString("bindbizkey");
                Long pkId = dy.getLong("id");
                ILocaleString activityName = dy.getLocaleString("activity.name");
                String billNo = quitApply.getString("billno");
                // 构造消息实体类
                MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(pkId, templateNumber, userIds, billNo, activityName);
                // 构造一个消息链接
                String contentUrl = MessageServiceHelper.buildMessageUrl(formId, null, pkId, null);
                messageInfo.setContentUrl(contentUrl);
                messageInfo.setNestEntityNumber("htm_quitapply");
                // The nested bill here is the linked quit apply. sendMsg uses the record's own id
                // instead.
                messageInfo.setNestBillId(quitApply.getLong("id"));
                // 调用发送信息的接口
                MessageServiceHelper.sendMessage(messageInfo);
            }
        },RequestContext.get());
    }

    /**
     * 根据人员信息id获取bos用户id
     *
     * @param personIds 人员信息id
     * @return List<Long>
     */
    public static List<Long> getBosUserIdsByPersonIds(List<Long> personIds) {
        // The request map has a single key, "person", hence capacity 1.
        Map<String,List<Long>> idMaps= new HashMap<>(1);
        idMaps.put("person",personIds);
        // 调用RPC,将人员信息id转换成bos用户id
        Map<String, Object> userIdMaps = (Map<String, Object>)
                HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        // Only an explicit false under "success" returns null; a missing key goes on to read
        // "data".
        if(Boolean.FALSE.equals(userIdMaps.get("success"))){
            return null;
        }
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>)userIdMaps.get("data");
        if (data == null) {
            return null;
        }
        // Gives one entry per data entry, in the map's iteration order rather than input order. An
        // entry whose value map lacks "user" contributes null.
        return data.entrySet().stream().map(entry -> (Long) entry.getValue().get("user")).collect(Collectors.toList());
    }

    public static Tuple<Boolean, String> smsWhiteList() {
        IDevParamConfigExternalService externalService = IDevParamConfigExternalService.getInstance();
        String configValue = externalService.getValueByKey("sms_whitelist_enable");
        LOGGER.info("###SendMessageUtil.smsWhiteList getValueByKey, [sms_whitelist_enable] is:{}", configValue);
        // parseBoolean is true only for "true", ignoring case. Any other value, including null,
        // makes the method return (FALSE, "").
        boolean whitelistEnable = Boolean.parseBoolean(configValue);
        if (whitelistEnable) {
            String whiteListStr = externalService.getValueByKey("sms_whitelist_str");
            return Tuple.create(Boolean.TRUE, whiteListStr);
        }
        return Tuple.create(Boolean.FALSE, "");
    }
}
