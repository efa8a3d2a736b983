/*
 * Checks PerModifyResultCallBack: a JSON object with billid and success sets synresult to "1" or
 * "0" on that bill, and each message is acked.
 */
package kd.hr.htm.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mq.RecordingMessageAcker;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class PerModifyResultCallBackTest extends HostTestSupport {

    @Test
    void resultOfPersonModifySetsSynResult() {
        long yes = QuitExample.putQuitApply().getLong("id");
        long no = QuitExample.putQuitApply().getLong("id");
        RecordingMessageAcker acker = new RecordingMessageAcker();

        new PerModifyResultCallBack().onMessage("{\"billid\":" + yes + ",\"success\":true}", "m1", false, acker);
        // Here billid is a quoted string, and the result shows it is handled the same as a numeric
        // id.
        new PerModifyResultCallBack().onMessage("{\"billid\":\"" + no + "\",\"success\":false}", "m2", false, acker);

        assertEquals("1", load("htm_quitapply", yes).getString("synresult"));
        assertEquals("0", load("htm_quitapply", no).getString("synresult"));
        assertEquals(List.of("ack m1", "ack m2"), acker.getCalls());
    }
}
