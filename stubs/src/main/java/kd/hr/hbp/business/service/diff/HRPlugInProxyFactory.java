// Stand-in for the host platform: extension points. The host's part registers extensions per
// interface and extension point name; a proxy runs them, or the default when none is registered.
package kd.hr.hbp.business.service.diff;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HRPlugInProxyFactory {

    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, String extPointName, T extension) {
        EXTENSIONS.computeIfAbsent(type.getName() + "#" + extPointName, k -> new CopyOnWriteArrayList<>()).add(extension);
    }

    public static void clear() {
        EXTENSIONS.clear();
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<Object> extensions = EXTENSIONS.getOrDefault(type.getName() + "#" + extPointName, List.of());
        List<T> plugins = extensions.stream().map(type::cast).toList();
        return new HRPluginProxy<>(plugins.isEmpty() && defaultPlugin != null ? List.of(defaultPlugin) : plugins);
    }
}
