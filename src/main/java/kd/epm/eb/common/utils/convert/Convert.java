package kd.epm.eb.common.utils.convert;

/**
 * Conversions of loosely typed values.
 */
public class Convert {

    /** A Boolean, a number (not 0) or a text ("1", "true"); the default for null. */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
    }
}
