// Stand-in for the host platform: the action-message producer. It keeps what it is given so the
// host's part can read it.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HRProducerServiceHelper {

    private static final List<Map<String, Object>> PUBLISHED = new CopyOnWriteArrayList<>();

    public static void publishAction(Map<String, Object> messageParams) {
        PUBLISHED.add(messageParams);
    }

    public static List<Map<String, Object>> getPublished() {
        return new ArrayList<>(PUBLISHED);
    }

    public static void clear() {
        PUBLISHED.clear();
    }
}
