package kd.hr.htm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class PerChgResultCallBackTest extends HostTestSupport {

    private static String result(long billId, boolean success) {
        return "[{\"billId\":" + billId + ",\"success\":" + success + ",\"recordId\":1,\"msgSynActionId\":2}]";
    }

    @Test
    void successSetsSynResultYesAndPublishesTheQuitAction() {
        long id = QuitExample.putQuitApply().getLong("id");

        new PerChgResultCallBack().onMessage(result(id, true), "m1", false, null);

        assertEquals("1", load("htm_quitapply", id).getString("synresult"));
        assertEquals("MP20220117000055", HRProducerServiceHelper.getPublished().get(0).get("msgPubNo"));
    }

    @Test
    void failureSetsSynResultNo() {
        long id = QuitExample.putQuitApply().getLong("id");

        new PerChgResultCallBack().onMessage(result(id, false), "m1", false, null);

        assertEquals("0", load("htm_quitapply", id).getString("synresult"));
        assertEquals(0, HRProducerServiceHelper.getPublished().size());
    }
}
