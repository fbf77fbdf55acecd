/*
 * Rejects HTML text that contains any pattern from a fixed blocklist, checked with a single
 * case-insensitive regex search.
 */
package kd.bos.mc.utils;

import java.util.regex.Pattern;

/**
 * HTML 内容校验
 */
public class HtmlUtil {

    /**
     * 不允许的内容：脚本、内嵌页面与对象、javascript: 链接、事件属性（onclick= 等）
     */
    private static final Pattern UNSAFE = Pattern.compile(
            "<\\s*(script|iframe|frame|object|embed|link|meta|style|base|form)\\b"
                    + "|javascript\\s*:|vbscript\\s*:|expression\\s*\\("
                    + "|\\bon[a-z]+\\s*=",
            Pattern.CASE_INSENSITIVE);

    private HtmlUtil() {
    }

    /**
     * 内容是否为安全的 HTML（空内容视为合法）
     */
    public static boolean validHtmlContent(String content) {
        // find scans the whole text. The \b anchors keep "button=" and "<formula" from matching,
        // while "<SCRIPT" and "onclick =" do match.
        return content == null || !UNSAFE.matcher(content).find();
    }
}
