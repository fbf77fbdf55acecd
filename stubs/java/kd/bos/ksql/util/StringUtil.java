/*
 * Stand-in for the host's kd.bos.ksql.util.StringUtil: the string checks the project calls. A text of blanks
 * (the host's default ' ' of a text column) counts as empty.
 */
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
