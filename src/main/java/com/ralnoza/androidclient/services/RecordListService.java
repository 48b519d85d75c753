/*
 * Chooses which RecordList class backs a view's record list. The constructor fills a map once,
 * from two built-in entries plus the recordListClassMapping resource. The map's keys have the form
 * "application_recordList". getRecordList looks up each view's key in that map and falls back to
 * the base RecordList when there is no entry.
 */
package com.ralnoza.androidclient.services;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.recordlists.RecordList;
import com.ralnoza.androidclient.recordlists.SystemMessages;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 记录列表服务
 * 
 */
public class RecordListService {
	private AndroidClient androidClient;
	/**
	 * Keys are "applicationName_recordListName" and values are fully qualified class names.
	 */
	private Map<String, String> recordListClassMapping = new HashMap<String, String>();

	/**
	 * 构造方法
	 * @param androidClient
	 */
	public RecordListService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
		initRecordListClassMapping();
	}
	
	/**
	 * 初始化记录列表类映射
	 */
	private void initRecordListClassMapping() {
		recordListClassMapping.put("im_systemMessages", SystemMessages.class.getName());
		recordListClassMapping.put("im_unreadSystemMessages", SystemMessages.class.getName());
		JSONArray mappings = JSONUtils.parseJSONArray(androidClient.getResourceString("recordListClassMapping")); //获取记录列表类映射配置
		// When the parsed array is null the loop runs zero times, which leaves only the two
		// built-in entries.
		for(int i = 0; i < (mappings == null ? 0 : mappings.length()); i++) {
			JSONObject mapping = JSONUtils.getJSONObject(mappings, i);
			// Each resource entry names one class and a comma-separated list of record lists, so
			// {recordList: "a_x, a_y", class: "C"} adds the trimmed keys a_x and a_y. Entries are
			// put after the built-ins, so a duplicate key replaces a built-in, and a later entry
			// replaces an earlier one.
			String[] recordLists = JSONUtils.getString(mapping, "recordList").split(",");
			for(int j = 0; j < recordLists.length; j++) {
				recordListClassMapping.put(recordLists[j].trim(), JSONUtils.getString(mapping, "class"));
			}
		}
	}
	
	/**
	 * 获取记录列表
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public RecordList getRecordList(View view) throws Exception {
		String applicationName = JSONUtils.getString(view.getElementDefinition(), "applicationName");
		String recordListName = JSONUtils.getString(view.getElementDefinition(), "recordListName");
		String recordListClass = recordListClassMapping.get(applicationName + "_" + recordListName);
		// The mapped class is built by reflection through its first public constructor, which must
		// take the view as its only argument. A class-loading or construction failure propagates
		// as an Exception.
		return recordListClass==null ? new RecordList(view) : (RecordList)Class.forName(recordListClass).getConstructors()[0].newInstance(view);
	}
	
}
