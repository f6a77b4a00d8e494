package kd.epm.eb.common.utils.base;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logging of long texts.
 */
public class EpmLogUtils {
    private static final Log log = LogFactory.getLog(EpmLogUtils.class);

    /** Logs the lines under the prefix, one line each. */
    public static void logLongStringCollection(String prefix, Collection<String> lines) {
        log.info("{}: {} lines", prefix, lines.size());
        for (String line : lines) {
            log.info("{}: {}", prefix, line);
        }
    }
}
