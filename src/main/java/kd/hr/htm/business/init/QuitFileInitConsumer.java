/*
 * Consumes initialization messages by passing each one, with its id, resend flag and acker,
 * straight to the inherited handler.
 */
package kd.hr.htm.business.init;

import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.init.CommonInitConsumer;

public class QuitFileInitConsumer extends CommonInitConsumer {
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        super.onMessage(body, messageId, resend, messageAcker);
    }
}
