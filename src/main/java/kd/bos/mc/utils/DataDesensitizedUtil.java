/*
 * Static helper that masks phone numbers for display.
 */
package kd.bos.mc.utils;

/**
 * 数据脱敏
 */
public class DataDesensitizedUtil {

    private DataDesensitizedUtil() {
    }

    /**
     * 手机号脱敏：保留前 3 位和后 4 位，中间以 * 代替，如 138****1234；过短的号码原样返回
     */
    public static String desensitizedPhoneNumber(String phone) {
        // Null and values shorter than 8 characters come back unchanged, so at least one star is
        // always written.
        if (phone == null || phone.length() < 8) {
            return phone;
        }
        int keepTail = 4;
        int keepHead = 3;
        StringBuilder sb = new StringBuilder(phone.substring(0, keepHead));
        // Writes one star per hidden position, so a 12-character number gets 5 stars.
        for (int i = keepHead; i < phone.length() - keepTail; i++) {
            sb.append('*');
        }
        return sb.append(phone.substring(phone.length() - keepTail)).toString();
    }
}
