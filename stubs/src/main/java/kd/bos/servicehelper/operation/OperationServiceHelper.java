// Stand-in for the host platform: runs operations on stored bills; it keeps the operations invoked, for the host's part.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {
    /** What runs an operation; the host's part registers one per operation key. */
    public interface Handler {
        OperationResult execute(String opKey, String entity, Object[] ids, OperateOption option);
    }

    /** One operation invoked. */
    public record Invocation(String opKey, String entity, Object[] ids, OperateOption option) {}

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final List<Invocation> INVOKED = new CopyOnWriteArrayList<>();

    private OperationServiceHelper() {
    }

    /** Without a handler for the key the operation succeeds. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        INVOKED.add(new Invocation(opKey, entity, ids, option));
        Handler handler = HANDLERS.get(opKey);
        if (handler != null) {
            return handler.execute(opKey, entity, ids, option);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** For the host's part: runs the operation of this key from now on. */
    public static void register(String opKey, Handler handler) {
        HANDLERS.put(opKey, handler);
    }

    /** For the host's part: the operations invoked, oldest first. */
    public static List<Invocation> getInvoked() {
        return new ArrayList<>(INVOKED);
    }

    /** For the host's part: forgets the handlers and the operations invoked. */
    public static void clear() {
        HANDLERS.clear();
        INVOKED.clear();
    }
}
