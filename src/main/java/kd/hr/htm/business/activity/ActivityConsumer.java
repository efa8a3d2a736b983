/*
 * Consumes queue messages that have no eventType and passes them to the quit activity generate
 * service, retrying until it reports the message handled. Each failed attempt is followed by a
 * one-minute sleep. The message is acknowledged on success and discarded after ten failed
 * attempts. A message with a non-blank eventType returns early and is neither acknowledged nor
 * discarded.
 */
package kd.hr.htm.business.activity;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;

/**
 * 处理模型初始化数据完成后回调注册的异动事件
 */
public class ActivityConsumer implements MessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(ActivityConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        LOGGER.info(MessageFormat.format("ActivityConsumer.onMessage---start---message:{0}", message));
        Map<String, Object> messageObj = HRJSONUtils.convertJSONObjectToMap(message);
        String eventType = (String) messageObj.getOrDefault("eventType", "");

        LOGGER.info(MessageFormat.format("ActivityConsumer.onMessage-eventType is {0}", eventType));
        // 带有eventType的消息不在此处理
        if(StringUtils.isNotBlank(eventType)) return;

        boolean isFinish = false;
        int times = 0;
        // 每隔一分钟重复处理直到处理完成或超10分钟
        while (!isFinish && 10 > times++) {
            isFinish = IQuitActivityGenerateService.getInstance().handleMessage(message);

            if (!isFinish) {
                try {
                    LOGGER.info("ActivityConsumer.onMessage---initialization did not complete");
                    Thread.sleep(1000 * 60);
                } catch (InterruptedException e) {
                    LOGGER.error("ActivityConsumer.onMessage---sleep error", e);
                }
            }
        }
        // Only messages that reach the loop get an ack or a discard.
        if (isFinish) {
            messageAcker.ack(messageId);
        } else {
            LOGGER.info(MessageFormat.format("ActivityConsumer.onMessage---discard---message:{0}", message));
            messageAcker.discard(messageId);
        }
    }
}
