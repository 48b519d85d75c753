/*
 * Page body Division whose sheet takes the width, height and scroll bar passed to the six-argument
 * constructor. Missing sizes default to 100%, and a missing scroll bar keeps the inherited
 * setting.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 页面主体
 *
 */
public class PageBody extends Division {
	private String width;
	private String height;
	private String scrollBar;
	
	/**
	 * Leaves all three values null, so the body fills 100% by 100%.
	 */
	public PageBody(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	public PageBody(Context context, JSONObject elementDefinition, View parentView, String width, String height, String scrollBar) {
		super(context, elementDefinition, parentView);
		this.width = width;
		this.height = height;
		this.scrollBar = scrollBar;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet(); //继承父类的样式表
		getStyleSheet().setWidth(width==null ? "100%" : width);
		getStyleSheet().setHeight(height==null ? "100%" : height);
		if(scrollBar!=null) {
			getStyleSheet().setScrollBar(scrollBar);
		}
	}
}
