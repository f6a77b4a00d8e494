// Stand-in for the platform's context creator: binds a request context for an account to the current thread.
package kd.bos.context;

public class RequestContextCreator {

    /** A batch context of the account (no user when userId is null), bound to the current thread. */
    public static RequestContext createBatch(String tenantId, String accountId, Long userId) {
        RequestContext ctx = new RequestContext(userId == null ? null : userId.toString(), tenantId, accountId);
        RequestContext.set(ctx);
        return ctx;
    }
}
