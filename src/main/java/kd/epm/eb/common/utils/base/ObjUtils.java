package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.IDUtils;

/**
 * Plain value helpers.
 */
public class ObjUtils {

    /** The value's text, or null. */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean nullOrZero(Long value) {
        return IDUtils.isEmptyLong(value);
    }
}
