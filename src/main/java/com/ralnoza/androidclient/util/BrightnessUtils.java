/*
 * Reads and sets screen brightness as a 0-to-1 fraction for one Activity's window, preferring the
 * window's own override over the system setting. Setting changes only the window, never the system
 * value.
 */
package com.ralnoza.androidclient.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度工具
 *
 */
public class BrightnessUtils {
	
	/**
	 * 获取屏幕亮度, 0~1: 窗口设置了亮度时取窗口亮度, 否则取系统亮度
	 * @param activity
	 * @return
	 */
	public static float getScreenBrightness(Activity activity) {
		float brightness = activity.getWindow().getAttributes().screenBrightness;
		// A negative window value means the window has no override.
		if(brightness>=0) {
			return brightness;
		}
		// The system setting is read on a 0..255 scale, with 128 used when it is absent. For
		// example, 204 gives 0.8.
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
	}
	
	/**
	 * 设置窗口亮度(不修改系统设置)
	 * @param activity
	 * @param brightness 0~1
	 */
	public static void setBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
		// The value is not clamped; a negative value removes the window override.
		attributes.screenBrightness = brightness;
		activity.getWindow().setAttributes(attributes);
	}
}
