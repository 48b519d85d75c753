/*
 * Pilot pager whose paging is vertical only when the page definition's verticalScroll is the
 * string "true"; any other value or no value keeps it horizontal.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 启动向导页面体
 */
public class PilotPageBody extends ViewPager {

	public PilotPageBody(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		setVertical("true".equals(JSONUtils.getString(getActivity().getPage().getPageDefinition(), "verticalScroll")));
	}
	
}
