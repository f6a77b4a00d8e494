// Stand-in for the platform's resource manager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    /** String.format, with the platform's "%1", "%2" placeholders read as "%1$s", "%2$s". */
    private static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text.replaceAll("%(\\d)(?!\\$)", "%$1\\$s"), args);
    }
}
