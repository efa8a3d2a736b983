// Stand-in for the host platform: an acker that keeps what a consumer told it, for the host's part.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

public class RecordingMessageAcker implements MessageAcker {
    private final List<String> calls = new ArrayList<>();

    public void ack(String messageId) {
        calls.add("ack " + messageId);
    }

    public void discard(String messageId) {
        calls.add("discard " + messageId);
    }

    /** For the host's part: "ack id" or "discard id", oldest first. */
    public List<String> getCalls() {
        return new ArrayList<>(calls);
    }
}
