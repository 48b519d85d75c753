package com.ralnoza.androidclient.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行环境, 由AndroidClient启动时设置
 *
 */
public class Environment {
	public static Resources resources; //资源
	public static Context context; //应用
	public static Handler handler; //主线程handler
	public static String serverURL; //应用服务器地址
	public static String contextPath; //应用服务器context
	public static long appId; //应用ID
	public static long siteId; //站点ID
	public static String appType; //应用类型
	public static String cachePath; //缓存路径
	public static String mediaCachePath; //媒体缓存路径
	public static String externalFilePath; //外部文件临时下载路径, 以"/"结尾
	public static String deviceId; //设备ID
	public static String appVersion; //应用版本
	public static float density; //每dp像素数
	public static int screenWidth; //屏幕宽度(dp)
	public static List<History> histories = new ArrayList<History>(); //页面历史记录, 只在主线程使用
	
	/**
	 * 历史记录, url为null时表示activity的分界
	 *
	 */
	public static class History {
		public String owner; //所有者
		public String url; //页面地址
		
		public History(String owner, String url) {
			super();
			this.owner = owner;
			this.url = url;
		}
	}
}
