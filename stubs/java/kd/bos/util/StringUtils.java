/*
 * Stand-in for the host's kd.bos.util.StringUtils: the small string checks the project calls (the null-safe
 * tests getEmpty, isEmpty, isNotEmpty, isBlank and equals are those of kd.bos.dataentity.utils.StringUtils).
 */
package kd.bos.util;

import java.security.SecureRandom;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /** Non-empty and made of digits only. */
    public static boolean isNumeric(String text) {
        return isNotEmpty(text) && text.chars().allMatch(Character::isDigit);
    }

    /** A string of the given number of random digits. */
    public static String randomNumber(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
