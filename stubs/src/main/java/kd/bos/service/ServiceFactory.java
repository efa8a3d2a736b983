// Stand-in for the host platform: the platform's service registry; the host's part registers services by name.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.PermissionService;
import kd.bos.schedule.api.ScheduleManager;

public final class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        clear();
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type.getName()));
    }

    public static Object getService(String name) {
        return SERVICES.get(name);
    }

    /** For the host's part: the service answered for this name. */
    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    /** For the host's part: the service answered for this type. */
    public static <T> void register(Class<T> type, T service) {
        register(type.getName(), service);
    }

    /** For the host's part: back to the platform's own services (no data permission limit, the scheduler). */
    public static void clear() {
        SERVICES.clear();
        register(PermissionService.class, (userId, appId, entity, customParams) -> null);
        register(ScheduleManager.class, new ScheduleManager());
    }
}
