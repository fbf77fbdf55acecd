/*
 * Extends commons-lang DateUtils with helpers that format dates to strings and parse them back,
 * mostly with fixed "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" patterns. Null or empty input returns
 * null or an empty string rather than throwing, except in formatTimestamp.
 */
package kd.bos.mc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;

public class DateUtils extends org.apache.commons.lang.time.DateUtils {

	private static final Logger LOGGER = LoggerBuilder.getLogger(DateUtils.class);

	public static String getDate() {
		return getDate("yyyy-MM-dd");
	}

	public static String getDate(String pattern) {
		return DateFormatUtils.format(new Date(), pattern);
	}

	public static String getDate(Date date) {
		if (Objects.isNull(date)) {
			// A null date gives an empty string here, while formatDate gives null for a null date.
			return StringUtils.getEmpty();
		}
		return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String getDate(long fastTime, String pattern) {
		return DateFormatUtils.format(new Date(fastTime), pattern);
	}

	/**
	 * 获取指定时间，去掉毫秒
	 * 
	 * @param date
	 * @return
	 */
	public static Date getDateWithoutMs(Date date) {
		if (Objects.isNull(date)) {
			return null;
		} else {
			// Drops milliseconds by formatting to whole seconds and parsing back; for example,
			// 12:00:05.789 becomes 12:00:05.000.
			return getDateByString(getDate(date.getTime(), "yyyy-MM-dd HH:mm:ss"));
		}
	}

	/**
	 * 把 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd 格式的字符串转换成时间
	 * 
	 * @param dateStr
	 * @return
	 */
	public static Date getDateByString(String dateStr) {
		if (StringUtils.isEmpty(dateStr)) {
			return null;
		} else {
			try {
				// Patterns are tried in order, so a full date-time is matched before a date-only
				// string; a parse failure is logged and returns null.
				return parseDate(dateStr, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" });
			} catch (Exception e) {
				LOGGER.error(String.format(ResManager.loadKDString("时间[%s]转换异常：", "DateUtils_0", "bos-mc-core", new Object[0]), dateStr), e);
				return null;
			}
		}
	}

	public static String formatDate(Date date, Object... pattern) {
		if (date == null) {
			return null;
		} else {
			String formatDate;
			// Only the first vararg is used, through toString; extra patterns are ignored, and no
			// pattern falls back to "yyyy-MM-dd".
			if (pattern != null && pattern.length > 0) {
				formatDate = DateFormatUtils.format(date, pattern[0].toString());
			} else {
				formatDate = DateFormatUtils.format(date, "yyyy-MM-dd");
			}

			return formatDate;
		}
	}

	public static String getYear() {
		return formatDate(new Date(), "yyyy");
	}

	// 获取当前时间 时分秒
	public static String getTime() {
		return formatDate(new Date(), "HH:mm:ss");
	}

	/**
	 * @param timeStr：时间字符串，
	 *            oldPattern：源时间的格式，
	 *            newPattern：目标时间格式，
	 *            转换异常返回空字符串。
	 * @Description 时间格式转换。
	 */
	public static String translateFormat(String timeStr, String oldPattern, String newPattern) {
		if (StringUtils.isEmpty(timeStr)) {
			return StringUtils.getEmpty();
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(oldPattern);
			try {
				Date date = sdf.parse(timeStr);
				return DateFormatUtils.format(date, newPattern);
			} catch (ParseException e) {
				return StringUtils.getEmpty();
			}
		}

	}

	/**
	 * @param timeStr：时间字符串，默认yyyy-MM-ddHHmmss
	 *            pattern：目标时间格式，
	 *            转换异常返回空字符串。
	 * @Description 时间格式转换。
	 */
	public static String translateFormat(String timeStr, String pattern) {
		// In the default source pattern, the six digits of the time follow the day directly, with
		// no separator.
		return translateFormat(timeStr, "yyyy-MM-ddHHmmss", pattern);
	}

	// 获取系统默认时间格式
	public static String getFormatDateTime() {
		return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * @param day
	 * @return
	 * @Description 获取day天时间戳 (ms)
	 */
	public static long getDayTimestamp(int day) {
		// The 24L literal makes the product long; with int arithmetic, 30 days (2,592,000,000 ms)
		// would overflow past Integer.MAX_VALUE.
		return day * 24L * 60 * 60 * 1000;
	}

	/**
	 * 获取license默认失效时间
	 * 
	 * @return
	 */
	public static Date getExpireTime() {
		// 获取当前时间之后90天 作为失效日期
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		// Calendar.add rolls the month and year as needed, so the result is exactly 90 calendar
		// days after now.
		instance.add(Calendar.DATE, 90);
		return instance.getTime();
	}

	public static String formatTimestamp(String timestamp) {
		// The string must be epoch milliseconds; null or non-numeric input throws
		// NumberFormatException.
		return DateUtils.formatDate(new Date(Long.parseLong(timestamp)), "yyyy-MM-dd HH:mm:ss");
	}

}
