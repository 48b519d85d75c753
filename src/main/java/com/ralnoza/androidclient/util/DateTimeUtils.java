package com.ralnoza.androidclient.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具
 *
 */
public class DateTimeUtils {
	
	/**
	 * 今天(0点)
	 * @return
	 */
	public static Date date() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * 当前时间
	 * @return
	 */
	public static Date now() {
		return new Date();
	}
	
	/**
	 * 年
	 * @param date
	 * @return
	 */
	public static int getYear(Date date) {
		return get(date, Calendar.YEAR);
	}
	
	/**
	 * 月, 从0开始
	 * @param date
	 * @return
	 */
	public static int getMonth(Date date) {
		return get(date, Calendar.MONTH);
	}
	
	/**
	 * 日
	 * @param date
	 * @return
	 */
	public static int getDay(Date date) {
		return get(date, Calendar.DATE);
	}
	
	/**
	 * 星期, 1为星期日
	 * @param date
	 * @return
	 */
	public static int getWeek(Date date) {
		return get(date, Calendar.DAY_OF_WEEK);
	}
	
	private static int get(Date date, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}
	
	/**
	 * 日期加减
	 * @param date
	 * @param field Calendar字段, 如Calendar.MONTH(2), Calendar.DATE(5)
	 * @param amount
	 * @return
	 */
	public static Date add(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}
	
	/**
	 * 解析日期, 格式为null时使用yyyy-MM-dd(接受"2020-2-5"), 失败时返回null
	 * @param value
	 * @param format
	 * @return
	 */
	public static Date parseDate(String value, String format) {
		return StringUtils.parseDate(value, format);
	}
	
	/**
	 * 时长文本: mm:ss, 或HH:mm:ss
	 * @param seconds
	 * @param withHours
	 * @return
	 */
	public static String stringForTime(int seconds, boolean withHours) {
		int minutes = withHours ? seconds / 60 % 60 : seconds / 60;
		return (withHours ? StringUtils.formatNumber(seconds / 3600, 2, true) + ":" : "") + StringUtils.formatNumber(minutes, 2, true) + ":" + StringUtils.formatNumber(seconds % 60, 2, true);
	}
}
