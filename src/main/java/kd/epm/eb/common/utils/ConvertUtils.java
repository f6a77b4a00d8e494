package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Conversions of values.
 */
public class ConvertUtils {

    /** The value rounded half up to that many decimals, as plain text (37.5833, 2: "37.58"). */
    public static String formatDouble(Double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** The id in a number or its text; 0 for null or blank. */
    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }
}
