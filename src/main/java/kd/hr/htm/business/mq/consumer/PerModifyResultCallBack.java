/*
 * Handles a person-modification result for a bill by reading the bill id and success flag from a
 * JSON string, loading the bill, setting its synresult to yes or no, saving it and acknowledging
 * the message.
 */
package kd.hr.htm.business.mq.consumer;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.common.enums.YesNo;

public class PerModifyResultCallBack implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(PerModifyResultCallBack.class);

    private static final String SUCCESS = "success";
    private static final String BILL_ID = "billid";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        LOGGER.info(MessageFormat.format("message is {0}", message));
        // Any failure is logged, the message is discarded and the method returns normally. This
        // includes an unknown bill, bad JSON, or a missing success flag, which fails when unboxed.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = SerializationUtils.fromJsonString((String) message, Map.class);
            // The bill id is taken from "billid" and converted to a long, and only affaction,
            // isviewflow and synresult are loaded.
            DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne("affaction,isviewflow,synresult", HRJSONUtils.getLongValOfCustomParam(map.get(BILL_ID)));
            if (!(Boolean) map.get(SUCCESS)) {
                quitApplyDy.set("synresult", YesNo.NO.getValue());
                LOGGER.error("PerModify is faill");
            } else {
                quitApplyDy.set("synresult", YesNo.YES.getValue());
            }
            // Both outcomes are saved, and the ack comes only after the save succeeds.
            QuitApplyHelper.getInstance().update(quitApplyDy);
            acker.ack(messageId);
        } catch (Exception exception) {
            LOGGER.error(exception);
            acker.discard(messageId);
        }
    }
}
