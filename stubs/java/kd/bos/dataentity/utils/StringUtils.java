/*
 * Stand-in for the host's kd.bos.dataentity.utils.StringUtils: the null-safe string tests the project uses.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    protected StringUtils() {
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
