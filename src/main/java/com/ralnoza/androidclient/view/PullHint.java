/*
 * Pull-to-refresh hint element; it adds only a constructor, so it lays out and draws just as a
 * Division does under its own type.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 下拉刷新指示，继承自<division>
 *
 */
public class PullHint extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public PullHint(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
}
