/*
 * Root Division of a page, created with no parent. The constructor sets or clears the window's
 * fullscreen flag from the page definition, and retrieveStyleSheet overrides the sheet's size.
 * onMeasure just returns the size already stored. initView then colours the status bar using the
 * first background colour found down the first-child chain, and picks dark or light icons to
 * match.
 */
package com.ralnoza.androidclient.view;

import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 页面视图
 *
 */
public class PageView extends Division {

	/**
	 * @param activity
	 * @param pageDefinition
	 */
	public PageView(Activity  activity, JSONObject pageDefinition) {
		super(activity, pageDefinition, null);
		if(JSONUtils.getBoolean(pageDefinition, "fullscreen")) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //应用全屏样式，窗口将占用状态栏的位置
		}
		else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //取消全屏样式
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet(); //继承父类的样式表
		getStyleSheet().setWidth("10"); //覆盖样式表的width
		getStyleSheet().setHeight("10"); //覆盖样式表的height
		setWrap("always"); //总是换行
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onMeasure(int, int)
	 */
	protected Size onMeasure(int parentWidth, int parentHeight) {
		// The parent size arguments are ignored; the result is whatever measured size is already
		// stored.
		return new Size(getMeasuredWidth(), getMeasuredHeight());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#initView(int)
	 */
	public void initView(int index) throws Exception {
		super.initView(index);
		setStatusBarColor(); //设置状态栏颜色
	}
	
	/**
	 * Returns the first direct child that is a PageBody, or null if there is none.
	 */
	public PageBody getPageBody() {
		for(View childView : getChildViews()) {
			if(childView instanceof PageBody) {
				return (PageBody)childView;
			}
		}
		return null;
	}
	
	/**
	 * 设置状态栏颜色
	 */
	private void setStatusBarColor() {
        // Runs only on Lollipop and later, and never when the current page's definition asks for
        // fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !JSONUtils.getBoolean(getActivity().getPage().getPageDefinition(), "fullscreen")) {
        	View topView = getChildViews().get(0); //第一个子视图
        	// An empty first child is skipped in favour of the second, which must then exist.
        	if(topView.getChildViews()==null || topView.getChildViews().isEmpty()) { //如果第一个子视图没有内容，使用第二个
        		topView = getChildViews().get(1);
        	}
        	while(topView!=null) {
	            Integer color = topView.getStyleSheet().getBackgroundColor(null);
	            if(color!=null) {
	            	// Darkness is one minus the weighted luminance: white scores 0 and black 1.
	            	// Pure red scores 1 - 0.299 = 0.701, so it counts as dark at the 0.4
	            	// threshold.
	            	double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255; //计算颜色深度
	            	boolean darkColor = darkness>=0.4;
	            	// Below Marshmallow a light colour is not applied, because dark icons are only
	            	// requested from Marshmallow on. The search still stops at the first colour
	            	// found.
	            	if(darkColor || Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) { //M以上支持深色状态栏图标
			            getActivity().getWindow().setStatusBarColor(color); //设置状态栏颜色
			            if(!darkColor && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			            	int systemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
			            	getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); //将状态栏图标改为深色图标
			            }
	            	}
		            return;
	            }
	            // Moves down through first children until a view with a background colour turns up
	            // or the chain ends.
	            topView = topView.getChildViews()==null || topView.getChildViews().isEmpty() ? null : topView.getChildViews().get(0);
        	}
        }
	}
}
