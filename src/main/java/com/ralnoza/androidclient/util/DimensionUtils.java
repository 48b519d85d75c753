package com.ralnoza.androidclient.util;

import android.content.Context;

/**
 * 尺寸换算工具
 *
 */
public class DimensionUtils {
	
	/**
	 * dp转换为像素, 如: 密度为2时100dp为200px
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int dp2px(Context context, double dp) {
		return (int)Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * 像素转换为dp
	 * @param context
	 * @param px
	 * @return
	 */
	public static double px2dp(Context context, double px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * sp转换为像素
	 * @param context
	 * @param sp
	 * @return
	 */
	public static float sp2px(Context context, double sp) {
		return (float)(sp * context.getResources().getDisplayMetrics().scaledDensity);
	}
}
