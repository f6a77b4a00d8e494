package kd.epm.eb.common.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Small helpers shared by the services.
 */
public class CommonServiceHelper {

    /** The full stack trace of the error as text, for an upgrade result or a log. */
    public static String getStackTraceStr(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
