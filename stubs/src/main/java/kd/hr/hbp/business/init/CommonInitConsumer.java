// Stand-in for the host platform: the consumer of the data-init queue. The host's part runs the
// init services itself, so a delivered message is only acknowledged.
package kd.hr.hbp.business.init;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class CommonInitConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        acker.ack(messageId);
    }
}
