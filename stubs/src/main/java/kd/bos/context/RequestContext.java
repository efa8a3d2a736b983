// Stand-in for the host platform: who the current request runs for.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext(0L, "", "zh_CN");

    private final long currUserId;
    private final String tenantId;
    private final String lang;
    private String traceId = UUID.randomUUID().toString();

    private RequestContext(long currUserId, String tenantId, String lang) {
        this.currUserId = currUserId;
        this.tenantId = tenantId;
        this.lang = lang;
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** For the host's part: makes a new request of this user the current one and returns it. */
    public static RequestContext create(long userId, String tenantId, String lang) {
        current = new RequestContext(userId, tenantId, lang);
        return current;
    }

    /** Makes the given request the current one (the thread pools run a task under its caller's request). */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
