package kd.epm.eb.common.utils.base;

/**
 * Readable texts of exceptions.
 */
public class ThrowableUtils {

    /** The exception's message, or its type when it has none. */
    public static String getMessageString(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isEmpty() ? throwable.getClass().getName() : message;
    }
}
