/*
 * A clickable button inside a form field. All buttons of one field share a single style sheet
 * derived from the field's sheet. A click that the base view does not handle is passed to the
 * field's onButtonClick, with the button itself as the argument.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralnoza.androidclient.services.ServiceFactory;

import org.json.JSONObject;

/**
 * 表单字段按钮(下拉、日期、时间、附件上传/下载/删除等, 由buttonType区分), 点击后交给字段处理
 *
 */
public class FormFieldButton extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldButton(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		setSupportTouchActions(TOUCH_ACTION_CLICK); //支持点击
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		// 同一字段的按钮共用字段的formFieldButton子样式
		FormField formField = (FormField)findParentView(FormField.class, false);
		// The first button of a field builds the child style and caches it on the field; later
		// buttons reuse that same sheet.
		if(formField.getButtonStyleSheet()==null) {
			formField.setButtonStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldButton"));
		}
		setStyleSheet(formField.getButtonStyleSheet());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onClick(android.view.MotionEvent)
	 */
	public boolean onClick(MotionEvent e) throws Exception {
		if(!super.onClick(e)) {
			((FormField)findParentView(FormField.class, false)).onButtonClick(this);
		}
		// Returns true whether or not the base view handled the click, so every click is reported
		// as handled.
		return true;
	}
}
