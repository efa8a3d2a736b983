/*
 * Checks PerChgResultCallBack, which reads a JSON array of change results and writes synresult on
 * the named quit bill. A success writes "1" and publishes the quit action. A failure writes "0"
 * and publishes nothing. A bill id that matches no stored bill leads to a discard instead of an
 * ack.
 */
package kd.hr.htm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mq.RecordingMessageAcker;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class PerChgResultCallBackTest extends HostTestSupport {

    private final RecordingMessageAcker acker = new RecordingMessageAcker();

    /**
     * One-element result array; recordId and msgSynActionId are fixed at 1 and 2, and only billId
     * and success vary.
     */
    private static String result(long billId, boolean success) {
        return "[{\"billId\":" + billId + ",\"success\":" + success + ",\"recordId\":1,\"msgSynActionId\":2}]";
    }

    @Test
    void successSetsSynResultYesAndPublishesTheQuitAction() {
        long id = QuitExample.putQuitApply().getLong("id");

        new PerChgResultCallBack().onMessage(result(id, true), "m1", false, acker);

        assertEquals(List.of("ack m1"), acker.getCalls());
        assertEquals("1", load("htm_quitapply", id).getString("synresult"));
        // The first published message carries the quit action's publication number.
        assertEquals("MP20220117000055", HRProducerServiceHelper.getPublished().get(0).get("msgPubNo"));
    }

    @Test
    void failureSetsSynResultNo() {
        long id = QuitExample.putQuitApply().getLong("id");

        new PerChgResultCallBack().onMessage(result(id, false), "m1", false, acker);

        assertEquals(List.of("ack m1"), acker.getCalls());
        assertEquals("0", load("htm_quitapply", id).getString("synresult"));
        assertEquals(0, HRProducerServiceHelper.getPublished().size());
    }

    @Test
    void resultOfAnUnknownBillIsDiscarded() {
        // No bill with id 404 was ever stored.
        new PerChgResultCallBack().onMessage(result(404L, true), "m1", false, acker);

        assertEquals(List.of("discard m1"), acker.getCalls());
    }
}
