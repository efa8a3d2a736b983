// Stand-in for the host platform: base of the HR message consumers; a delivered message is
// handed to consumeMessage.
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public abstract class HRMessageConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        consumeMessage(message, messageId, resend, acker);
    }

    protected abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
