/*
 * Text inside a form field that adds nothing to the base TextView element and behaves exactly like
 * it.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 表单字段提示
 *
 */
public class FormFieldHint extends TextView {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldHint(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
}
