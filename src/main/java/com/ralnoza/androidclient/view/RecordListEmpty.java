/*
 * The empty-state view of a RecordList: its style sheet visibility is set to gone when the parent
 * has records and to visible when it has none.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

public class RecordListEmpty extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public RecordListEmpty(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// The parent must be a RecordList, or this cast fails.
		int recordCount = ((RecordList)getParentView()).getRecordDataSize();
		if(recordCount>0) { //有记录
			getStyleSheet().setVisibility("gone");
		}
		else { //没有记录
			getStyleSheet().setVisibility("visible");
		}
	}
}
