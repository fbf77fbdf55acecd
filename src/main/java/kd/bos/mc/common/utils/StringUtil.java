/*
 * Small string helpers: a UTF-8 byte-size limit check and truncation by character count.
 */
package kd.bos.mc.common.utils;

import java.nio.charset.StandardCharsets;

/**
 * 字符串工具
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * 字符串按 UTF-8 编码后的字节数是否不超过 maxBytes
     */
    public static boolean checkStrSize(String str, int maxBytes) {
        if (str == null) {
            return true;
        }
        // Counts bytes, not characters: each CJK character takes three UTF-8 bytes, so "中文" needs
        // maxBytes of at least 6.
        return str.getBytes(StandardCharsets.UTF_8).length <= maxBytes;
    }

    /**
     * 截取前 maxLength 个字符
     */
    public static String substring(String str, int maxLength) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }
}
