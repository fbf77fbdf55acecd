/*
 * Compares dotted version strings segment by segment: split cuts on dots, leadingDigits keeps each
 * segment's numeric prefix, stripZeros drops leading zeros, and compareNumber orders the digits by
 * length and then as text, so no segment is ever parsed into an integer.
 */
package kd.bos.mc.common.utils;

/**
 * 通用工具：版本号比较
 */
public class Tools {

    private Tools() {
    }

    /**
     * 按点分段比较版本号，每段按数值比较（取段首的数字，无数字视为 0），缺少的段视为 0，
     * 如 1.10 > 1.9，6.0 = 6.0.0；空版本视为 0。
     *
     * @return -1：a 小于 b；0：相等；1：a 大于 b
     */
    public static int compareVersion(String a, String b) {
        String[] left = split(a);
        String[] right = split(b);
        // Missing segments count as "0", so "6.0" equals "6.0.0" and "" equals "0".
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            String l = i < left.length ? left[i] : "0";
            String r = i < right.length ? right[i] : "0";
            int result = compareNumber(l, r);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String[] split(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new String[0];
        }
        return version.trim().split("\\.");
    }

    // 比较两段数字文本，不受长度限制
    private static int compareNumber(String l, String r) {
        String x = stripZeros(leadingDigits(l));
        String y = stripZeros(leadingDigits(r));
        // With zeros stripped, more digits means a larger number: "10" beats "9" even though it
        // sorts first as text.
        if (x.length() != y.length()) {
            return x.length() < y.length() ? -1 : 1;
        }
        // Digit strings of the same length compare correctly as text; signum maps the result to
        // -1, 0 or 1.
        return Integer.signum(x.compareTo(y));
    }

    private static String leadingDigits(String s) {
        int i = 0;
        String t = s.trim();
        while (i < t.length() && t.charAt(i) >= '0' && t.charAt(i) <= '9') {
            i++;
        }
        return t.substring(0, i);
    }

    private static String stripZeros(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == '0') {
            i++;
        }
        return s.substring(i);
    }
}
