package kd.epm.eb.common.utils;

import java.util.Objects;

/**
 * Id comparisons and conversions.
 */
public class IDUtils {

    /** Two ids are equal when both are null or they hold the same value. */
    public static boolean equals(Long a, Long b) {
        return Objects.equals(a, b);
    }

    /** True for no id: null or 0. */
    public static boolean isEmptyLong(Long id) {
        return id == null || id == 0L;
    }

    /** True for no id: null or 0. */
    public static boolean isNull(Long id) {
        return isEmptyLong(id);
    }

    public static boolean isNotNull(Long id) {
        return !isEmptyLong(id);
    }

    /** The id in a number or its text; 0 for null or blank. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.valueOf(value.toString().trim());
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isEmptyLong(id);
    }
}
