package com.ralnoza.androidclient.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 系统工具
 *
 */
public class SystemUtils {
	
	/**
	 * 是否平板(最短边不小于600dp)
	 * @param context
	 * @return
	 */
	public static boolean isPad(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp>=600;
	}
	
	/**
	 * 应用安装时间
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static long getInstallTime(Context context) throws Exception {
		return getPackageInfo(context).firstInstallTime;
	}
	
	/**
	 * 应用版本号
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static int getApplicationVersionCode(Context context) throws Exception {
		return getPackageInfo(context).versionCode;
	}
	
	private static PackageInfo getPackageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}
}
