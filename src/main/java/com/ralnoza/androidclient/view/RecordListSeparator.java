/*
 * Adds no behavior to Division; the constructor only passes its arguments to the superclass.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

public class RecordListSeparator extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public RecordListSeparator(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}

}
