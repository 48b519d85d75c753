/*
 * A Division subclass that adds no behaviour, so it renders and reacts exactly as its definition
 * does through Division.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 已到达最后一页提示
 *
 */
public class LastPageHint extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public LastPageHint(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
}
