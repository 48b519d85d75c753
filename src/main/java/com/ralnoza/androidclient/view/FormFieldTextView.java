/*
 * Text shown inside a form field, whose style sheet is worked out once per FormField and then
 * shared by that field's text views.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.services.ServiceFactory;

import org.json.JSONObject;

/**
 * 表单字段文本
 *
 */
public class FormFieldTextView extends TextView {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldTextView(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		// First choice is the parent's own "text" child class, if the parent sheet has child
		// classes at all.
		setStyleSheet(getParentView().getStyleSheet().getChildClasses()==null ? null : getParentView().getStyleSheet().getChildClasses().get("text")); //从父级取text样式
		if(getStyleSheet()==null) { //没有在父级找到样式，需要从样式库重新获取
			FormField formField = (FormField)findParentView(FormField.class, false);
			if(formField.getTextViewStyleSheet()!=null) { //字段范围内共用一个样式
				setStyleSheet(formField.getTextViewStyleSheet());
			}
			else {
				// Ordinary text gets the base sheet plus the FormField's font; text inside an
				// option uses formFieldItemText at full width.
				if(!(getParentView() instanceof FormFieldItem)) {
					super.retrieveStyleSheet(); //获取样式
					ServiceFactory.getStyleService().inheritFontStyle(getStyleSheet(), formField.getStyleSheet()); //继承父级视图（FormField）的字体样式
				}
				else { //如果父级是选项，使用字段的formFieldItemText样式
					setStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldItemText"));
					getStyleSheet().setWidth("100%");
				}
				// The sheet is cached on the FormField, so later text views in that field reuse
				// this same object, including its width.
				formField.setTextViewStyleSheet(getStyleSheet()); //在FormField范围内共享运行时样式
			}
		}
	}
}
