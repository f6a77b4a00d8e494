package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Id comparisons and conversions.
 */
public class IDUtils {

    /** Two ids are equal when both are null or they hold the same value. */
    public static boolean equals(Long a, Long b) {
        return Objects.equals(a, b);
    }

    /** An id is set when it is neither null nor 0. */
    public static boolean isNotNull(Long id) {
        return !isEmptyLong(id);
    }

    /** True for no id: null or 0. */
    public static boolean isEmptyLong(Long id) {
        return id == null || id == 0L;
    }

    /** True for no id: null or 0. */
    public static boolean isNull(Long id) {
        return isEmptyLong(id);
    }

    /** The id in a number or its text; 0 for null or blank. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.valueOf(value.toString().trim());
    }

    /** The ids written in those strings. */
    public static List<Long> toLongs(Collection<String> ids) {
        return ids.stream().map(Long::valueOf).collect(Collectors.toList());
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isEmptyLong(id);
    }
}
