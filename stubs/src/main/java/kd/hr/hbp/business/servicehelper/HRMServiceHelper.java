// Stand-in for the host platform: calls to the platform's other HR applications. The host's part
// registers what an application answers for a service method; unregistered calls answer null.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class HRMServiceHelper {

    /** One call made: application, service, method and the arguments passed. */
    public record Call(String app, String service, String method, Object[] args) {
    }

    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();
    private static final List<Call> CALLS = new CopyOnWriteArrayList<>();

    public static void register(String app, String service, String method, Function<Object[], Object> handler) {
        HANDLERS.put(app + "/" + service + "/" + method, handler);
    }

    public static List<Call> getCalls() {
        return new ArrayList<>(CALLS);
    }

    public static void clear() {
        HANDLERS.clear();
        CALLS.clear();
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeHRService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    private static Object invoke(String app, String service, String method, Object[] args) {
        CALLS.add(new Call(app, service, method, args));
        Function<Object[], Object> handler = HANDLERS.get(app + "/" + service + "/" + method);
        return handler == null ? null : handler.apply(args);
    }
}
