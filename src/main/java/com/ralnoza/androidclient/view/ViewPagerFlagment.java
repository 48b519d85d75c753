/*
 * One page of a ViewPager, forced to 100% width and height so it fills the viewport; ViewPager
 * derives page indexes from scroll offsets in viewport-sized steps.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 分页控件的分页片断
 *
 */
public class ViewPagerFlagment extends Division {
	
	/**
	 * @param context
	 */
	public ViewPagerFlagment(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		getStyleSheet().setWidth("100%");
		getStyleSheet().setHeight("100%");
	}
}
