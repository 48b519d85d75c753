/*
 * A page of a tab pager whose inherited style is looked up on its grandparent under the name
 * "tabStripContent".
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

public class TabStripContent extends ViewPagerFlagment {
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public TabStripContent(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getInheritedStyle()
	 */
	public InheritedStyle getInheritedStyle() {
		return new InheritedStyle(getParentView().getParentView(), "tabStripContent");
	}
}
