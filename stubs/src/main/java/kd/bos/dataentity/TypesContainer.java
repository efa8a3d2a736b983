// Stand-in for the host platform: creates objects by class name, one shared instance per name on request.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        // Not computeIfAbsent: a constructor may itself ask for another singleton.
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            instance = createInstance(className);
            SINGLETONS.put(className, instance);
        }
        return instance;
    }

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
