/*
 * Shows a list of records from JSON data, with the record area as child 0 and the empty-state view
 * as child 1. initView works on a copy of the definition and gets a record-list handler from the
 * service factory. Data comes from that handler or else from the activity; a list nested in
 * another list gets data for the outer list's current record. The separator definition is then
 * taken out of the elements, and the children are built. While children bind, they read
 * getRecordData at recordIndex. loadMore puts a new batch into the same record view.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.util.Log;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordList extends Division {
	/**
	 * Index into elementInstances that getRecordData reads; callers such as RecordListControlBar
	 * set it before building each record's views.
	 */
	private int recordIndex = 0; //记录序号
	private JSONObject separatorDefinition; //分割条定义
	private String recordElementId;
	private JSONObject recordListData;
	private int recordDataSize; //记录集中记录数
	/**
	 * -1 means the total is unknown, and isNoMoreData then never reports the end.
	 */
	private int recordCount; //总记录数
	private int unlazyLoadRecordCount = 0; //不是懒加载的记录数
	private com.ralnoza.androidclient.recordlists.RecordList recordList;
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public RecordList(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#initView(int)
	 */
	public void initView(int insertIndex) throws Exception {
		setElementDefinition(new JSONObject(getElementDefinition().toString())); //改副本: 刷新时用同一定义重建的列表仍有分割条
		// Created only on the first init, so a re-init, or a handler given earlier through
		// setRecordList, is kept.
		if(recordList==null) {
			recordList = ServiceFactory.getRecordListService().getRecordList(this);
		}
        // The handler gets the first chance to supply the data; the activity is asked only when it
        // returns null.
        JSONObject recordListData = recordList.onGetRecordListData(true);
		if(recordListData==null){
			// When this list sits inside another RecordList, its data is requested for that list's
			// current record.
			RecordList parentRecordList = (RecordList)findParentView(RecordList.class, false);
			if(parentRecordList==null){
				recordListData = getActivity().getElementInstance(this);
			}
			else{
				JSONObject parentRecord = parentRecordList.getRecordData();
				recordListData = getActivity().getElementInstance(this, parentRecord);
			}
		}
		//删除分割条定义
		JSONArray elements = JSONUtils.getJSONArray(getElementDefinition(), "elements");
		// Taken from the copied definition, so the separator is not built as a direct child; the
		// definition needs at least three elements.
		separatorDefinition = (JSONObject)elements.remove(2);
        // A separator with no elements counts as none, and getSeparatorDefinition then returns
        // null.
        if(JSONUtils.getJSONArray(separatorDefinition, "elements")==null || JSONUtils.getJSONArray(separatorDefinition, "elements").length()==0) {
            separatorDefinition = null;
        }
		//读取记录集元素ID
		recordElementId = JSONUtils.getString(JSONUtils.getJSONObject(elements, 0), "id");
		// Must run after recordElementId is read, because setRecordListData matches instances
		// against that id.
		setRecordListData(recordListData);
		recordCount = JSONUtils.getInt(this.recordListData, "recordCount", -1);
		super.initView(insertIndex);
        // A failure here is only logged, so onRecordListCreated still runs; loadMore does not
        // guard this call.
        try {
			recordList.onRecordListWrote();
		}
        catch (Throwable e) {
			Log.e("RecordList", "onRecordListWrote", e);
		}
        recordList.onRecordListCreated();
	}
	
	public JSONObject getRecordData() {
		return JSONUtils.getJSONObject(JSONUtils.getJSONArray(recordListData, "elementInstances"), recordIndex);
	}
	
    private void setRecordListData(JSONObject recordListData) {
        this.recordListData = recordListData;
        JSONArray recordData = (recordListData==null ? null : JSONUtils.getJSONArray(this.recordListData, "elementInstances"));
        // All instances count only when one has the record element's id; for example, 5 instances
        // with none matching give recordDataSize 0, which shows the empty view.
        boolean hasRecordData = (JSONUtils.findObjectByProperty(recordData, "id", recordElementId)!=null);
        recordDataSize = hasRecordData ? recordData.length() : 0;
    }

    /**
	 * 获取记录集名称
	 * @return
	 */
	public String getRecordListName() {
		return JSONUtils.getString(getElementDefinition(), "recordListName");
	}
	
	public int getRecordDataSize() {
		return recordDataSize;
	}

	/**
	 * 设置总记录数
	 * @param recordCount
	 */
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	/**
	 * 获取记录总数，-1表示未获取
	 * @return
	 */
	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * 加载更多
	 * @param recordListData
	 * @param insertFirst
	 * @throws Exception
	 */
	public void loadMore(JSONObject recordListData, boolean insertFirst) throws Exception {
		// The record view is made visible first in case the empty view was showing; the index is
		// reset so binding starts from record 0 of the new batch.
		showRecordData();
		setRecordListData(recordListData);
		recordIndex = 0;	
		RecordListRecord recordView = (RecordListRecord)getChildViews().get(0);
		// 0 inserts the new records before the loaded ones; -1 appends them.
		recordView.loadChildViews(insertFirst ? 0 : -1);
		recordList.onRecordListWrote();
		recordView.setNeedRemeasure(true);
	}

	/**
	 * 是否到底了，没有记录了
	 * @return
	 */
	public boolean isNoMoreData() {
		// Example: with recordCount 50 and 50 records loaded, this returns true; with recordCount
		// -1 or 0 it returns false.
		if(recordCount>0) {
			RecordListRecord recordView = (RecordListRecord)getChildViews().get(0);
			if(recordView.getLoadedRecordCount() >= recordCount) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置记录序号
	 * @param recordIndex
	 */
	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}

	/**
	 * 获取分隔条定义
	 * @return
	 */
	public JSONObject getSeparatorDefinition() {
		return separatorDefinition;
	}

	/**
	 * 显示记录
	 */
	public void showRecordData() {
		// Switches only when the record area is hidden, hiding the empty view at child 1.
		if(getChildViews().get(0).getView().getVisibility()!=android.view.View.VISIBLE) { //当前显示的不是记录数据
			getChildViews().get(1).setVisibility(android.view.View.GONE); //无数据
			getChildViews().get(0).setVisibility(android.view.View.VISIBLE); //重新显示记录数据
		}
	}

	/**
	 * 清空记录数据
	 */
	public void clearRecordData() {
		RecordListRecord recordListRecord = (RecordListRecord)getChildViews().get(0);
		recordListRecord.clearRecordData();
	}

	/**
	 * 获取不是懒加载的记录数
	 * @return
	 */
	public int getUnlazyLoadRecordCount() {
		return unlazyLoadRecordCount;
	}

	/**
	 * 设置不是懒加载的记录数
	 * @param unlazyLoadRecordCount
	 */
	public void setUnlazyLoadRecordCount(int unlazyLoadRecordCount) {
		this.unlazyLoadRecordCount = unlazyLoadRecordCount;
	}

	/**
	 * @return the recordList
	 */
	public com.ralnoza.androidclient.recordlists.RecordList getRecordList() {
		return recordList;
	}

	/**
	 * @param recordList the recordList to set
	 */
	public void setRecordList(com.ralnoza.androidclient.recordlists.RecordList recordList) {
		this.recordList = recordList;
	}
	
}
