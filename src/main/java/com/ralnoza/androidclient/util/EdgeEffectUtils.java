/*
 * Sets the edge glow colour of a ScrollView or HorizontalScrollView. On Android Q and later it
 * uses the public setter; on older versions it reaches the platform's private EdgeEffect fields by
 * reflection.
 */
package com.ralnoza.androidclient.util;

import android.os.Build;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.reflect.Field;

/**
 * 滚动边缘辉光工具
 *
 */
public class EdgeEffectUtils {
	
	/**
	 * 设置ScrollView或HorizontalScrollView的边缘辉光颜色
	 * @param scrollView
	 * @param color 为null时不处理
	 */
	public static void changeEdgeGlowColor(FrameLayout scrollView, Integer color) {
		if(color==null) {
			return;
		}
		// From Q on, only ScrollView and HorizontalScrollView are handled; any other FrameLayout
		// is left unchanged, and the return skips reflection.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			if(scrollView instanceof ScrollView) {
				((ScrollView)scrollView).setEdgeEffectColor(color);
			}
			else if(scrollView instanceof HorizontalScrollView) {
				((HorizontalScrollView)scrollView).setEdgeEffectColor(color);
			}
			return;
		}
		//低版本通过反射设置
		Class<?> scrollViewClass = scrollView instanceof HorizontalScrollView ? HorizontalScrollView.class : ScrollView.class;
		// The fields are looked up on the platform class rather than the runtime subclass, because
		// getDeclaredField finds only fields declared on that exact class.
		String[] fieldNames = scrollView instanceof HorizontalScrollView ? new String[]{"mEdgeGlowLeft", "mEdgeGlowRight"} : new String[]{"mEdgeGlowTop", "mEdgeGlowBottom"};
		for(String fieldName : fieldNames) {
			// Each failure, such as a missing field or a null glow, is swallowed on its own, so
			// one failing field does not stop the other.
			try {
				Field field = scrollViewClass.getDeclaredField(fieldName);
				field.setAccessible(true);
				((EdgeEffect)field.get(scrollView)).setColor(color);
			}
			catch(Throwable e) {
			}
		}
	}
}
