/*
 * Names the Chinese lunar month and day for a date through android.icu's ChineseCalendar. It also
 * names the solar term that begins on that date in Beijing time. The term test converts the date
 * to a Julian day, then computes the Sun's apparent longitude at two midnights. The longitude
 * comes from the truncated series table plus small corrections.
 */
package com.ralnoza.androidclient.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * 农历工具: 农历月、日(android.icu的ChineseCalendar)和二十四节气(按太阳视黄经计算, 北京时间)
 *
 */
public class LunarUtils {
	private static final String[] MONTH_NAMES = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};
	private static final String[] DAY_NAMES = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
		"十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
		"廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};
	//节气, 从春分(太阳视黄经0度)起每15度一个
	private static final String[] SOLAR_TERMS = {"春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露",
		"秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰"};
	//VSOP87地球日心黄经级数(截取主要项), 每项: 振幅(1e-8弧度), 相位, 频率; 依次为L0、L1、L2、L3
	private static final double[][] VSOP87_L = {
		{175347046, 0, 0, 3341656, 4.6692568, 6283.07585, 34894, 4.6261, 12566.1517, 3497, 2.7441, 5753.3849,
		 3418, 2.8289, 3.5231, 3136, 3.6277, 77713.7715, 2676, 4.4181, 7860.4194, 2343, 6.1352, 3930.2097,
		 1324, 0.7425, 11506.7698, 1273, 2.0371, 529.691, 1199, 1.1096, 1577.3435, 990, 5.233, 5884.927,
		 902, 2.045, 26.298, 857, 3.508, 398.149, 780, 1.179, 5223.694, 753, 2.533, 5507.553,
		 505, 4.583, 18849.228, 492, 4.205, 775.523, 357, 2.92, 0.067, 317, 5.849, 11790.629,
		 284, 1.899, 796.298, 271, 0.315, 10977.079, 243, 0.345, 5486.778, 206, 4.806, 2544.314,
		 205, 1.869, 5573.143, 202, 2.458, 6069.777, 156, 0.833, 213.299, 132, 3.411, 2942.463,
		 126, 1.083, 20.775, 115, 0.645, 0.98, 103, 0.636, 4694.003, 102, 0.976, 15720.839,
		 102, 4.267, 7.114, 99, 6.21, 2146.17, 98, 0.68, 155.42, 86, 5.98, 161000.69,
		 85, 1.3, 6275.96, 85, 3.67, 71430.7, 80, 1.81, 17260.15, 79, 3.04, 12036.46},
		{628331966747.0, 0, 0, 206059, 2.678235, 6283.07585, 4303, 2.6351, 12566.1517, 425, 1.59, 3.523,
		 119, 5.796, 26.298, 109, 2.966, 1577.344, 93, 2.59, 18849.23, 72, 1.14, 529.69},
		{52919, 0, 0, 8720, 1.0721, 6283.0758, 309, 0.867, 12566.152},
		{289, 5.844, 6283.076}
	};
	
	/**
	 * 获取农历月份名称, 如: 正月, 冬月, 闰四月
	 * @param date
	 * @return
	 */
	public static String getLunarMonth(Date date) {
		// MONTH is zero-based, so it indexes the names directly. IS_LEAP_MONTH equal to 1 adds the
		// leap prefix.
		ChineseCalendar calendar = getChineseCalendar(date);
		return (calendar.get(ChineseCalendar.IS_LEAP_MONTH)==1 ? "闰" : "") + MONTH_NAMES[calendar.get(ChineseCalendar.MONTH)];
	}
	
	/**
	 * 获取农历日名称, 如: 初一, 廿九
	 * @param date
	 * @return
	 */
	public static String getLunarDay(Date date) {
		// DATE runs from 1, hence the -1; the 30 names cover days 1 to 30.
		return DAY_NAMES[getChineseCalendar(date).get(ChineseCalendar.DATE) - 1];
	}
	
	private static ChineseCalendar getChineseCalendar(Date date) {
		ChineseCalendar calendar = new ChineseCalendar();
		calendar.setTime(date);
		return calendar;
	}
	
	/**
	 * 获取节气名称, 当天不是节气时返回null
	 * @param date
	 * @return
	 */
	public static String getSolarTerm(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Subtracting 8/24 day turns 0h UT of the calendar date into 0h Beijing time.
		double jd = getJulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)) - 8 / 24.0; //当天0点(北京时间)
		int term = (int)Math.floor(getSunLongitude(jd + 1) / 15); //次日0点时太阳所在的节气区间
		// A term begins today when the 15-degree interval differs between today's and tomorrow's
		// midnight. The new interval's index names it; crossing 360 gives index 0.
		return term==(int)Math.floor(getSunLongitude(jd) / 15) ? null : SOLAR_TERMS[term];
	}
	
	/**
	 * 儒略日(世界时0点)
	 */
	private static double getJulianDay(int year, int month, int day) {
		if(month<=2) {
			year--;
			month += 12;
		}
		int a = year / 100;
		// Example: 2000-01-01 becomes year 1999, month 13 and a=19. That gives 2452653 + 428 + 1 +
		// 2 - 19 + 4 - 1524.5 = 2451544.5.
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - a + a / 4 - 1524.5;
	}
	
	/**
	 * 太阳视黄经(度, 0~360)
	 * @param jd 儒略日(世界时)
	 * @return
	 */
	private static double getSunLongitude(double jd) {
		// t counts Julian centuries from the J2000.0 epoch, JD 2451545.
		double t = (jd - 2451545) / 36525; //儒略世纪
		double deltaT = 62.92 + 32.217 * t + 55.89 * t * t; //力学时与世界时之差(秒)
		double tau = (jd + deltaT / 86400 - 2451545) / 365250; //力学时儒略千年
		double longitude = 0;
		// Horner evaluation from L3 down gives L0 + L1·τ + L2·τ² + L3·τ³, each Li summing A·cos(B
		// + C·τ) over its triples.
		for(int i = VSOP87_L.length - 1; i>=0; i--) {
			double sum = 0;
			for(int j = 0; j<VSOP87_L[i].length; j += 3) {
				sum += VSOP87_L[i][j] * Math.cos(VSOP87_L[i][j + 1] + VSOP87_L[i][j + 2] * tau);
			}
			longitude = longitude * tau + sum;
		}
		// Amplitudes are in 1e-8 radians, so dividing gives radians. Adding 180 degrees turns
		// Earth's heliocentric longitude into the Sun's geocentric one.
		longitude = Math.toDegrees(longitude / 1e8) + 180; //日心黄经转换为地心黄经
		//FK5修正、章动(主要项)和光行差, 单位角秒
		double omega = Math.toRadians(125.04452 - 1934.136261 * t);
		double sunMean = Math.toRadians(280.4665 + 36000.7698 * t);
		double moonMean = Math.toRadians(218.3165 + 481267.8813 * t);
		double nutation = -17.2 * Math.sin(omega) - 1.32 * Math.sin(2 * sunMean) - 0.23 * Math.sin(2 * moonMean) + 0.21 * Math.sin(2 * omega);
		// The three corrections are in arcseconds, hence the division by 3600 to get degrees.
		longitude += (-0.09033 + nutation - 20.4898) / 3600;
		// Java's % keeps the sign, so -5 becomes -5 + 360 = 355, and values already in range stay
		// unchanged.
		return (longitude % 360 + 360) % 360;
	}
}
