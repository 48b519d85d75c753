package com.ralnoza.androidclient.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸工具
 *
 */
public class MotionUtils {
	
	/**
	 * 检查触摸点是否在视图上
	 * @param view
	 * @param xSlop 水平方向的扩展范围(dp), -1表示不检查水平方向
	 * @param ySlop 垂直方向的扩展范围(dp), -1表示不检查垂直方向
	 * @param event
	 * @return 在视图上时返回视图在屏幕上的位置, 否则返回null
	 */
	public static int[] isTouchOn(View view, int xSlop, int ySlop, MotionEvent event) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int dx = DimensionUtils.dp2px(view.getContext(), xSlop);
		int dy = DimensionUtils.dp2px(view.getContext(), ySlop);
		if(xSlop!=-1 && (event.getRawX()<location[0] - dx || event.getRawX()>location[0] + view.getWidth() + dx)) {
			return null;
		}
		if(ySlop!=-1 && (event.getRawY()<location[1] - dy || event.getRawY()>location[1] + view.getHeight() + dy)) {
			return null;
		}
		return location;
	}
}
