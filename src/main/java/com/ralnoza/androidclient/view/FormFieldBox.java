/*
 * A box view that takes its style sheet from the formFieldBox child style of the nearest enclosing
 * FormField.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.services.ServiceFactory;

import org.json.JSONObject;

/**
 * 单选、复选框的选择框, 选中状态由样式的selected状态显示
 *
 */
public class FormFieldBox extends View {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldBox(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		// 使用字段的formFieldBox子样式
		FormField formField = (FormField)findParentView(FormField.class, false);
		// The box must sit inside a FormField, because its style is derived from that field's
		// sheet.
		setStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldBox"));
	}
}
