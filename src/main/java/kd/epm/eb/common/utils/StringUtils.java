package kd.epm.eb.common.utils;

/**
 * Null-safe tests on text.
 */
public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
