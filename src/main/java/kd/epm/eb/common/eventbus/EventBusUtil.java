/*
 * Wraps one static Guava EventBus named epm-eb. register subscribes a listener's annotated methods
 * to that bus and logs the listener's simple class name.
 */
package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.EventBus;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The product's one event bus.
 */
public class EventBusUtil {
    private static final Log log = LogFactory.getLog(EventBusUtil.class);
    private static final EventBus EVENT_BUS = new EventBus("epm-eb");

    public static void register(Object listener) {
        EVENT_BUS.register(listener);
        log.info("event bus listener registered: " + listener.getClass().getSimpleName());
    }
}
