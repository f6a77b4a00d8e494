package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

/**
 * Checks of the numbers users give.
 */
public class CheckStringsUtil {
    private static final Pattern CUSTOM_PROPERTY_NUMBER = Pattern.compile("[A-Za-z0-9]+");

    /** Whether a custom property value number holds half-width letters and digits only (a digit may lead). */
    public static boolean checkAllowNumStartForCustonProperty(String number) {
        return number != null && CUSTOM_PROPERTY_NUMBER.matcher(number).matches();
    }
}
