package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 松开后提示
 *
 */
public class LoosenHint extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public LoosenHint(Context context, JSONObject elementDefinition, View parentView) {
		// Adds nothing to Division; the type itself marks this hint.
		super(context, elementDefinition, parentView);
	}
}
