package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 载入更多记录提示
 *
 */
public class LoadHint extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public LoadHint(Context context, JSONObject elementDefinition, View parentView) {
		// Adds nothing to Division; the type itself marks this hint.
		super(context, elementDefinition, parentView);
	}
}
