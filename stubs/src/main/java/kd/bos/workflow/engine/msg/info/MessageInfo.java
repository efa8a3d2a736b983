// Stand-in for the host platform: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private String type;
    private String title;
    private String content;
    private List<Long> userIds;
    private String contentUrl;
    private String mobContentUrl;
    private Long bizDataId;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private String templateNumber;
    private String source;
    private String nestBillno;
    private Long nestBillId;
    private String notifyType;
    private String entityNumber;
    private Map<String, Object> params = new HashMap<>();

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    /**
     * In this stub the tag is dropped and can't be read back, as are the send time, sender name,
     * message tag, nest entity number and message type set below; the platform's MessageInfo keeps
     * these values.
     */
    public void setTag(String tag) { }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    public String getMobContentUrl() { return mobContentUrl; }
    public void setMobContentUrl(String mobContentUrl) { this.mobContentUrl = mobContentUrl; }
    public void setSendTime(Date sendTime) { }
    public Long getBizDataId() { return bizDataId; }
    public void setBizDataId(Long bizDataId) { this.bizDataId = bizDataId; }
    public ILocaleString getMessageTitle() { return messageTitle; }
    public void setMessageTitle(ILocaleString messageTitle) { this.messageTitle = messageTitle; }
    public ILocaleString getMessageContent() { return messageContent; }
    public void setMessageContent(ILocaleString messageContent) { this.messageContent = messageContent; }
    public void setMessageSenderName(ILocaleString messageSenderName) { }
    public void setMessageTag(ILocaleString messageTag) { }
    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getNestBillno() { return nestBillno; }
    public void setNestBillno(String nestBillno) { this.nestBillno = nestBillno; }
    public void setNestEntityNumber(String nestEntityNumber) { }
    public Long getNestBillId() { return nestBillId; }
    public void setNestBillId(Long nestBillId) { this.nestBillId = nestBillId; }
    public String getNotifyType() { return notifyType; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public void setMessageType(String messageType) { }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
