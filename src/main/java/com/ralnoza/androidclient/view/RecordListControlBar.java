/*
 * Builds one set of indicator views for each record of the enclosing RecordList and marks the set
 * of the current record as selected. loadChildViews sets the list's record index and then builds
 * the children for each record in turn. It records the size of the first set, and
 * setCurrentRecordIndex uses that size to map a child's position to its record.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

public class RecordListControlBar extends Division {
	/**
	 * -1 until the first record's views are built; it is then the child count after that record.
	 */
	private int recordIndicatorViewCount = -1;  //每条记录的指示视图数量
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentElement
	 */
	public RecordListControlBar(Context context, JSONObject elementDefinition, View parentElement) {
		super(context, elementDefinition, parentElement);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#loadChildViews(int)
	 */
	public List<View> loadChildViews(int insertIndex) throws Exception {
		// The grandparent must be a RecordList, or this cast fails.
		RecordList dataListView = (RecordList)getParentView().getParentView();
		int recordCount = dataListView.getRecordDataSize();
		for(int i=0; i<recordCount; i++) {
			dataListView.setRecordIndex(i);
			super.loadChildViews(insertIndex);
			if(recordIndicatorViewCount==-1) {
				recordIndicatorViewCount = (getChildViews()==null ? 0 : getChildViews().size());
			}
		}
		return null;
	}
	
	/**
	 * 设置当前记录序号
	 * @param recordIndex
	 */
	public void setCurrentRecordIndex(int recordIndex) {
		for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
			// Example: 3 records with 2 views each give 6 children; with recordIndex 2, children 4
			// and 5 are selected (4/2 = 5/2 = 2).
			getChildViews().get(i).setSelected(i / recordIndicatorViewCount == recordIndex);
		}
	}
}
