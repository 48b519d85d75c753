package com.ralnoza.androidclient.util;

import android.graphics.Color;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.view.Form;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 *
 */
public class StringUtils {
	
	/**
	 * 获取文件大小文本, 如: 0B, 12K, 1.5M, 2.01G
	 * @param size
	 * @return
	 */
	public static String getFileSize(long size) {
		String[] units = {"B", "K", "M", "G"};
		double value = size;
		int i = 0;
		while(value>=1024 && i<units.length - 1) {
			value /= 1024;
			i++;
		}
		return (i==0 ? String.valueOf(size) : new DecimalFormat("0.##").format(value)) + units[i];
	}
	
	/**
	 * 获取URL参数值(已解码), 没有时返回null
	 * @param url
	 * @param name
	 * @return
	 */
	public static String getQueryParameter(String url, String name) {
		int index = url==null ? -1 : url.indexOf('?');
		if(index==-1) {
			return null;
		}
		for(String parameter : url.substring(index + 1).split("&")) {
			int pos = parameter.indexOf('=');
			if(name.equals(pos==-1 ? parameter : parameter.substring(0, pos))) {
				try {
					return pos==-1 ? "" : URLDecoder.decode(parameter.substring(pos + 1), "utf-8");
				}
				catch(Exception e) {
					return parameter.substring(pos + 1);
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取URL参数的long值
	 * @param url
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static long getQueryParameterLongValue(String url, String name, long defaultValue) {
		return parseLong(getQueryParameter(url, name), defaultValue);
	}
	
	/**
	 * 获取URL参数的double值
	 * @param url
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static double getQueryParameterDoubleValue(String url, String name, double defaultValue) {
		return parseDouble(getQueryParameter(url, name), defaultValue);
	}
	
	/**
	 * 删除URL参数
	 * @param url
	 * @param names 参数名称, 用逗号分隔
	 * @return
	 */
	public static String removeQueryParameters(String url, String names) {
		int index = url.indexOf('?');
		if(index==-1) {
			return url;
		}
		String query = "";
		for(String parameter : url.substring(index + 1).split("&")) {
			int pos = parameter.indexOf('=');
			if(parameter.isEmpty() || ("," + names + ",").indexOf("," + (pos==-1 ? parameter : parameter.substring(0, pos)) + ",")!=-1) {
				continue;
			}
			query += (query.isEmpty() ? "" : "&") + parameter;
		}
		return url.substring(0, index) + (query.isEmpty() ? "" : "?" + query);
	}
	
	/**
	 * 解析整数, 失败时返回默认值
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * 解析长整数, 失败时返回默认值
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static long parseLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * 解析浮点数, 失败时返回默认值
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static double parseDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * 解析颜色: #rgb, #rrggbb, #aarrggbb, rgb(r,g,b), rgba(r,g,b,a), 颜色名称; 无效时返回null
	 * @param value
	 * @return
	 */
	public static Integer parseColor(String value) {
		try {
			value = value.trim();
			if(value.startsWith("rgb")) { //rgb(r,g,b)或rgba(r,g,b,a), a为0~1
				String[] values = value.substring(value.indexOf('(') + 1, value.indexOf(')')).split(",");
				int alpha = values.length>3 ? (int)Math.round(Double.parseDouble(values[3].trim()) * 255) : 255;
				return Color.argb(alpha, Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()));
			}
			if(value.length()==4 && value.charAt(0)=='#') { //#rgb
				value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
			}
			return Color.parseColor(value);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 解析日期, 格式为null时使用yyyy-MM-dd, 失败时返回null
	 * @param value
	 * @param format
	 * @return
	 */
	public static Date parseDate(String value, String format) {
		try {
			return new SimpleDateFormat(format==null ? "yyyy-MM-dd" : format).parse(value);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 格式化日期, 格式为null时使用yyyy-MM-dd
	 * @param date
	 * @param format
	 * @return
	 */
	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format==null ? "yyyy-MM-dd" : format).format(date);
	}
	
	/**
	 * 格式化数字, 如: formatNumber(8, 2, true)返回"08"
	 * @param number
	 * @param digits 位数
	 * @param zeroPad 是否在前面补0
	 * @return
	 */
	public static String formatNumber(int number, int digits, boolean zeroPad) {
		return String.format("%" + (zeroPad ? "0" : "") + digits + "d", number);
	}
	
	/**
	 * 填写文本中的参数{name}: 依次从extra的属性、表单字段、页面参数中取值
	 * @param text
	 * @param urlEncode 是否对参数值做URL编码
	 * @param form
	 * @param activity
	 * @param extra
	 * @return
	 * @throws Exception
	 */
	public static <T> String fillParameters(String text, boolean urlEncode, Form form, Activity activity, T extra) throws Exception {
		if(text==null) {
			return null;
		}
		Matcher matcher = Pattern.compile("\\{([^{}]+)\\}").matcher(text);
		StringBuffer result = new StringBuffer();
		while(matcher.find()) {
			String name = matcher.group(1);
			Object value = extra==null ? null : PropertyUtils.getProperty(extra, name);
			if(value==null && form!=null) {
				value = form.getFieldStringValue(name);
			}
			if(value==null && activity!=null && activity.getPage()!=null) {
				value = activity.getPage().getParameter(name);
			}
			String replacement = value==null ? "" : value.toString();
			matcher.appendReplacement(result, Matcher.quoteReplacement(urlEncode ? URLEncoder.encode(replacement, "utf-8") : replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
