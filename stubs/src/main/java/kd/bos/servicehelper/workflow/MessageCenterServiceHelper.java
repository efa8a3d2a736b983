// Stand-in for the host platform: the message centre; it keeps the messages sent, for the host's part.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
    }

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        SENT.addAll(messages);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("count", messages.size());
        return result;
    }

    /** Answers {result, data: the form's address, description}; a form id is required. */
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        boolean ok = formId != null && !formId.isEmpty();
        result.put("result", ok);
        result.put("description", ok ? "" : "formId is empty");
        if (ok) {
            StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl())
                    .append("/?formId=").append(formId).append("&pkId=").append(pkId);
            if (param != null) {
                param.forEach((k, v) -> url.append('&').append(k).append('=').append(v));
            }
            result.put("data", url.toString());
        }
        return result;
    }

    /** For the host's part: the messages sent, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    /** For the host's part: forgets the messages sent. */
    public static void clear() {
        SENT.clear();
    }
}
