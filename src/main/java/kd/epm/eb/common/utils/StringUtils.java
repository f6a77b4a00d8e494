package kd.epm.eb.common.utils;

import java.util.Collection;

/**
 * Null-safe tests on strings.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }


    /** Two texts are equal when both are null or they hold the same characters. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The items joined by the separator. */
    public static String join(Collection<String> items, char separator) {
        return String.join(String.valueOf(separator), items);
    }
}
