/*
 * Converts loosely typed values to int, long and Date. The numeric parsers turn null into zero,
 * while parseDate rejects null. Text is trimmed before parsing. parseDate tries a Date, then a
 * Number, then each pattern in DATE_PATTERNS, and finally falls back to a run of digits read as
 * epoch milliseconds.
 */
package kd.bos.mc.common.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 对象值转换工具
 */
public class ObjectUtil {

    /**
     * Tried in this order, and each pattern must consume the whole text. So "2024-01-01" fails the
     * first pattern and matches the second.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private ObjectUtil() {
    }

    public static int parseInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text that is not a number throws NumberFormatException. A Double passed in as a Number
        // is truncated by intValue, so 3.9 gives 3.
        return Integer.parseInt(value.toString().trim());
    }

    public static long parseLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString().trim());
    }

    /**
     * 转为日期：日期对象、毫秒数、或 yyyy-MM-dd[ HH:mm:ss] 格式的文本
     */
    public static Date parseDate(Object value) {
        if (value instanceof Date) {
            // Returns a new Date with the same time, so changing the result does not change the
            // caller's Date.
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null) {
            throw new IllegalArgumentException("date value is null");
        }
        String text = value.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
                // into the next year.
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(text, position);
                // This form of parse returns null instead of throwing. The index check also
                // rejects trailing text: "2024-01-01x" stops at index 10 of 11. The thrown
                // ParseException only moves the loop on to the next pattern.
                if (date == null || position.getIndex() != text.length()) {
                    throw new ParseException(text, position.getIndex());
                }
                return date;
            } catch (ParseException ignored) {
                // 尝试下一种格式
            }
        }
        // Only reached when no pattern consumed the text. Digit-only text such as "0" becomes the
        // epoch start; anything else falls through to the exception.
        if (text.matches("\\d+")) {
            return new Date(Long.parseLong(text));
        }
        throw new IllegalArgumentException(String.format("Unparseable date: %s", text));
    }
}
