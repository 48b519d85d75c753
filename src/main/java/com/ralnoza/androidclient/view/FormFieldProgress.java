/*
 * Progress element for a form field. Its style sheet is the parent view's "progress" child class
 * rather than the base lookup, so its look follows the enclosing view's sheet.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.services.ServiceFactory;

import org.json.JSONObject;

public class FormFieldProgress extends Progress {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldProgress(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		setStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(getParentView().getStyleSheet(), "progress"));
	}
}
