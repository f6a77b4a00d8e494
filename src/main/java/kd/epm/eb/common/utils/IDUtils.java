package kd.epm.eb.common.utils;

import java.util.Objects;

/**
 * Id comparisons.
 */
public class IDUtils {

    /** Two ids are equal when both are null or they hold the same value. */
    public static boolean equals(Long a, Long b) {
        return Objects.equals(a, b);
    }
}
