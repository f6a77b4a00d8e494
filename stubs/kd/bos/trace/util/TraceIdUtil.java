// Stand-in for the platform's tracing: a new trace id for the current thread, which its request context reports.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static String createTraceId() {
        String id = UUID.randomUUID().toString().replace("-", "");
        CURRENT.set(id);
        return id;
    }

    /** Sets the trace id of this thread (the host runner's --trace). */
    public static void set(String id) {
        CURRENT.set(id);
    }

    /** The trace id created on this thread, or null. */
    public static String getCurrentTraceId() {
        return CURRENT.get();
    }
}
