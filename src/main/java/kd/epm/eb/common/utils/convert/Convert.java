package kd.epm.eb.common.utils.convert;

/**
 * Conversions of field and parameter values.
 */
public class Convert {

    /** The value as an int: a number's int value, a text's parsed value; 0 for null or what is no whole number. */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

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
