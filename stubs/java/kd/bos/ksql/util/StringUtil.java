/*
 * Stand-in for the host's kd.bos.ksql.util.StringUtil: the string checks the project calls.
 */
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
