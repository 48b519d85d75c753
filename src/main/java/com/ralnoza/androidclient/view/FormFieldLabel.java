package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 表单字段标签
 *
 */
public class FormFieldLabel extends TextView {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldLabel(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getStyleClassName()
	 */
	public String getStyleClassName() {
		// Labels use the shared "textView" class instead of their own class name.
		return "textView"; //使用统一的textView样式
	}
}
