// Stand-in for the host platform: message queues that keep what is published, per queue, for the host's part.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            public void publish(Object message) {
                PUBLISHED.computeIfAbsent(queue, q -> new CopyOnWriteArrayList<>()).add(message);
            }

            public void close() {
            }
        };
    }

    /** For the host's part: the messages published to the queue, oldest first. */
    public static List<Object> getPublished(String queue) {
        return new ArrayList<>(PUBLISHED.getOrDefault(queue, List.of()));
    }

    /** For the host's part: forgets all published messages. */
    public static void clear() {
        PUBLISHED.clear();
    }
}
