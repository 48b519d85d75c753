package com.ralnoza.androidclient.recordlists;

import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.RecordField;
import com.ralnoza.androidclient.view.View;

import org.json.JSONObject;

/**
 * 记录集合
 *
 */
public class RecordList {
	private View view; //所对应的记录集视图
	private boolean inverted = false; //是否反序加载

	/**
	 * 构造函数 
	 * @param view 
	 */
	public RecordList(View view) {
		super();
		this.view = view;
	}
	
	/**
	 * 记录集合插入页面前
	 * @throws Exception
	 */
	public void onRecordListCreated() throws Exception {
		
	}
	
	/**
	 * 获取记录集合数据
	 * @param firstPage 是否第一页
	 * @return {elementInstances:[], recordCount:总记录数}
	 * @throws Exception 
	 */
	public JSONObject onGetRecordListData(boolean firstPage) throws Exception {
		return null;
	}
	
	/**
	 * 获取总记录数
	 * @return
	 * @throws Exception
	 */
	public int onGetRecordCount() throws Exception {
		return -1;
	}
		
	/**
	 * 输出完成
	 * @throws Exception
	 */
	public void onRecordListWrote() throws Exception {
		
	}
	
	/**
	 * 获取字段
	 * @param elementInstance
	 * @param fieldName
	 * @param recordField 所对应的字段视图
	 * @return
	 * @throws Exception
	 */
	public Object onGetFieldValue(JSONObject elementInstance, String fieldName, RecordField recordField) throws Exception {
		return null;
	}
	
	/**
	 * 获取链接地址
	 * @param elementInstance
	 * @param linkName
	 * @param link
	 * @return
	 */
	public String onGetLinkHref(JSONObject elementInstance, String linkName, Link link) throws Exception {
		return null;
	}
	
	/**
	 * 产生记录列表数据
	 * @param recordCount
	 * @return
	 */
	public JSONObject generateRecordListData(int recordCount) {
		JSONObject recordListData = new JSONObject();
		JSONUtils.setString(recordListData, "id", JSONUtils.getString(view.getElementDefinition(), "id"));
		JSONUtils.setInt(recordListData, "recordCount", recordCount);
		return recordListData;
	}
	
	/**
	 * 添加记录数据
	 * @param recordListData
	 * @return
	 */
	public JSONObject addRecordData(JSONObject recordListData) {
		JSONObject recordData = new JSONObject();	
		JSONUtils.setString(recordData, "id", JSONUtils.getString(JSONUtils.getJSONObject(JSONUtils.getJSONArray(view.getElementDefinition(), "elements"), 0), "id")); //记录标识
		JSONUtils.addJSONArrayElement(recordListData, "elementInstances", recordData, -1); //添加到记录数据结尾
		return recordData;
	}
	
	/**
	 * @return the view
	 */
	public View getView() {
		return view;
	}

	/**
	 * 记录集是否反序加载
	 * @return
	 */
	public boolean isInverted() {
		return inverted;
	}

	/**
	 * 设置记录集是否反序加载
	 * @param inverted
	 */
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}
}
