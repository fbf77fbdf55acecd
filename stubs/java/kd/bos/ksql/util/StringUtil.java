/*
 * Stand-in for the host's kd.bos.ksql.util.StringUtil: the string checks the project calls.
 */
package kd.bos.ksql.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** true when the UTF-8 size of the text is within maxSize bytes */
    public static boolean checkStrSize(String value, int maxSize) {
        return value == null || value.getBytes(StandardCharsets.UTF_8).length <= maxSize;
    }
}
