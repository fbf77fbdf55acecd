/*
 * Stateless helpers shared across the management center: "1"/"0" boolean encoding, comma-list
 * splitting and joining, HTML escaping, path and URL normalization, path legality checks, a
 * lightweight-deploy switch, and mapping of connection error text to localized tips. The path
 * helpers build on each other: getDirPath uses getFilePath, getUrlPathWithSeparator uses
 * getUrlPath, and isLegalDirPath uses isIllegalPath.
 */
package kd.bos.mc.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 管理中心通用工具
 */
public class CommonUtils {

    private static final String TRUE_VALUE = "1";

    private static final String FALSE_VALUE = "0";

    private static final String SEPARATOR = "/";

    /**
     * 路径中不允许出现的字符：| ; & $ > < ` 以及 ..
     */
    private static final Pattern ILLEGAL_PATH = Pattern.compile("[|;&$<>`]|\\.\\.");

    /**
     * 绝对路径：/xxx 或 盘符 C:\xxx、C:/xxx
     */
    private static final Pattern ABSOLUTE_PATH = Pattern.compile("^(/|[a-zA-Z]:[\\\\/]).*");

    private static final String PROP_LIGHT_WEIGHT_DEPLOY = "mc.lightweight.deploy";

    private CommonUtils() {
    }

    /**
     * 布尔值存储为 "1"/"0"
     */
    public static String getBooleanValue(boolean value) {
        return value ? TRUE_VALUE : FALSE_VALUE;
    }

    /**
     * "1"、"true"（忽略大小写）及 Boolean.TRUE 视为 true
     */
    public static boolean getBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        // Other values are judged by their trimmed text, so " 1 " and "TRUE" give true while "yes"
        // or "2" give false.
        return TRUE_VALUE.equals(text) || Boolean.parseBoolean(text);
    }

    /**
     * 分录字段的查询名：entry.field
     */
    public static String getField(String entry, String field) {
        return entry + "." + field;
    }

    /**
     * 逗号分隔的文本转为列表
     */
    public static List<String> getSplitArray(String text) {
        List<String> list = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return list;
        }
        // Blank pieces are dropped after trimming, so "a, ,b," yields [a, b].
        Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(list::add);
        return list;
    }

    /**
     * 列表转为逗号分隔的文本
     */
    public static String getStringFormIDList(List<String> ids) {
        if (ids == null) {
            return "";
        }
        // String.valueOf writes a null element as "null"; an empty list gives an empty string.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 文本转为可在页面展示的 HTML 转义文本
     */
    public static String getStringToHtml(String text) {
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }

    /**
     * 分库标识 xx.yy 取最后一段作为编码，如 sys.meta -> meta
     */
    public static String getDbKeyNumber(String dbKey) {
        if (dbKey == null) {
            return null;
        }
        int idx = dbKey.lastIndexOf('.');
        // A key without a dot is returned whole; "sys." yields an empty string.
        return idx < 0 ? dbKey : dbKey.substring(idx + 1);
    }

    /**
     * 目录路径统一以 / 结尾；空路径原样返回
     */
    public static String getDirPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            // Blank input gets no separator appended: null and "  " both come back as "".
            return path == null ? "" : path.trim();
        }
        String dir = getFilePath(path);
        return dir.endsWith(SEPARATOR) ? dir : dir + SEPARATOR;
    }

    /**
     * 文件路径统一使用 / 分隔，并合并重复分隔符
     */
    public static String getFilePath(String path) {
        if (path == null) {
            return "";
        }
        // Backslashes become slashes before collapsing, so C:\data\\logs turns into C:/data/logs.
        return path.trim().replace('\\', '/').replaceAll("/{2,}", SEPARATOR);
    }

    /**
     * URL 统一使用 / 分隔，协议之后的重复分隔符合并
     */
    public static String getUrlPath(String url) {
        if (url == null) {
            return "";
        }
        String text = url.trim().replace('\\', '/');
        int idx = text.indexOf("://");
        if (idx < 0) {
            return text.replaceAll("/{2,}", SEPARATOR);
        }
        return text.substring(0, idx + 3) + text.substring(idx + 3).replaceAll("/{2,}", SEPARATOR);
    }

    /**
     * URL 统一以 / 结尾
     */
    public static String getUrlPathWithSeparator(String url) {
        String path = getUrlPath(url);
        return path.endsWith(SEPARATOR) ? path : path + SEPARATOR;
    }

    /**
     * 路径是否含有非法字符（| ; & $ > < ` ..）
     */
    public static boolean isIllegalPath(String path) {
        // find scans the whole string, so one ".." or one metacharacter anywhere marks the path
        // illegal; null counts as not illegal.
        return path != null && ILLEGAL_PATH.matcher(path).find();
    }

    /**
     * 是否为合法的绝对目录路径
     */
    public static boolean isLegalDirPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        // The trimmed path must start with / or a drive letter and separator, and must also pass
        // isIllegalPath: "/opt/app" passes, while "opt/app" and "/opt/../etc" fail.
        return ABSOLUTE_PATH.matcher(path.trim()).matches() && !isIllegalPath(path);
    }

    /**
     * 是否为轻量化部署（系统参数 mc.lightweight.deploy=true）
     */
    public static boolean isLightWeightDeploy() {
        // An unset property gives false; only "true" in any letter case gives true.
        return Boolean.parseBoolean(System.getProperty(PROP_LIGHT_WEIGHT_DEPLOY));
    }

    /**
     * 远程连接异常信息转为提示信息
     *
     * @param message    原始异常信息
     * @param withDetail 是否在提示后附上原始信息
     */
    public static String getErrorMessage(String message, boolean withDetail) {
        if (message == null || message.isEmpty()) {
            return ResManager.loadKDString("未知异常。", "CommonUtils_0", "bos-mc-core");
        }
        // Lower-casing lets "UnknownHostException" and "Connection refused" match; the checks run
        // in order and the first match picks the tip.
        String lower = message.toLowerCase();
        String tip;
        if (lower.contains("auth fail") || lower.contains("auth cancel")) {
            tip = ResManager.loadKDString("认证失败，请检查用户名或密码", "CommonUtils_1", "bos-mc-core");
        } else if (lower.contains("timeout") || lower.contains("timed out")) {
            tip = ResManager.loadKDString("连接超时，请检查IP和端口", "CommonUtils_2", "bos-mc-core");
        } else if (lower.contains("connection refused") || lower.contains("unknownhost")) {
            tip = ResManager.loadKDString("无法连接，请检查IP和端口", "CommonUtils_3", "bos-mc-core");
        } else {
            // Unrecognised messages come back unchanged, whatever withDetail is.
            return message;
        }
        // With detail, the raw text follows in parentheses, as in tip + "(Auth fail)".
        return withDetail ? tip + "(" + message + ")" : tip;
    }
}
