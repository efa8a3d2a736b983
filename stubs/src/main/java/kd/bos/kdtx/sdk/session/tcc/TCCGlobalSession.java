// Stand-in for the host platform: distributed transactions; it keeps the tries started, for the host's part.
package kd.bos.kdtx.sdk.session.tcc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.exception.TCCTryException;

public final class TCCGlobalSession {
    /** One try started: the transaction's name, the service it calls and the parameter. */
    public record TryCall(String name, String cloudId, String appId, String serviceName, Object param) {}

    private static final List<TryCall> TRIES = new CopyOnWriteArrayList<>();

    private TCCGlobalSession() {
    }

    public static void Try(String name, String cloudId, String appId, String serviceName, Object param,
                           Object context, DBRoute route) throws TCCTryException {
        TRIES.add(new TryCall(name, cloudId, appId, serviceName, param));
    }

    /** For the host's part: the tries started, oldest first. */
    public static List<TryCall> getTries() {
        return new ArrayList<>(TRIES);
    }

    /** For the host's part: forgets the tries. */
    public static void clear() {
        TRIES.clear();
    }
}
