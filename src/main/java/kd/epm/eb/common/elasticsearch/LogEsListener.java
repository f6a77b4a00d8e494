package kd.epm.eb.common.elasticsearch;

/**
 * Listens on the product's event bus (EventBusUtil) for logs to be written to the search index.
 */
public class LogEsListener {
    private static final LogEsListener INSTANCE = new LogEsListener();

    private LogEsListener() {
    }

    public static LogEsListener getInstance() {
        return INSTANCE;
    }
}
