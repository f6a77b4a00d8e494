// Stand-in for the platform's request context: user, tenant and account of the current thread, set by the host runner.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static volatile RequestContext global;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;
    private final String tenantId;
    private final String accountId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public RequestContext(String userId, String tenantId, String accountId) {
        this.userId = userId;
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /** The context bound to this thread, else the one the host runner set for the process. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : global;
    }

    /** Sets the process-wide context (the host runner's settings). */
    public static void setGlobal(RequestContext ctx) {
        global = ctx;
    }

    /** Binds a context to the current thread. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getUserId() {
        return userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The trace id created on this thread (TraceIdUtil), else the context's own. */
    public String getTraceId() {
        String current = kd.bos.trace.util.TraceIdUtil.getCurrentTraceId();
        return current != null ? current : traceId;
    }
}
