/*
 * Supplies system messages to a record list view by paging backwards through the array returned by
 * the IM service. The array is fetched once and cached. messageIndex marks the position just past
 * the next page, so each page covers the recordCount indices below it. Each record stores only a
 * messageIndex, which the field and link callbacks use to look up the message. Rendering a link
 * for an unvisited message queues its id, and onRecordListWrote reports the queued ids to the
 * service and empties the queue. loadNewestMessages refetches the messages and either appends only
 * the new tail or reloads from the first page.
 */
package com.ralnoza.androidclient.recordlists;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.RecordField;
import com.ralnoza.androidclient.view.ScrollView;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息
 *
 */
public class SystemMessages extends RecordList {
	/**
	 * Cached message array, read from the end toward index 0; null until fetched, or when the
	 * service returns null.
	 */
	private JSONArray systemMessages;	
	/**
	 * Exclusive upper bound of the next page; it goes negative once index 0 has been emitted.
	 */
	private int messageIndex; //当前消息
	/**
	 * Ids of messages rendered as unvisited since the last onRecordListWrote.
	 */
	private List<String> toFeedbackMessageIds = new ArrayList<String>(); //准备反馈的消息

	/**
	 * @param view
	 */
	public SystemMessages(View view) {
		super(view);
		setInverted(true); //反序加载
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetRecordListData(boolean)
	 */
	public JSONObject onGetRecordListData(boolean firstPage) throws Exception {
		if(systemMessages==null) {
			systemMessages = ServiceFactory.getIMService().getSystemMessages();
		}
		if(firstPage) { //第一页
			// The first page starts at the end of the array, or at 0 when there are no messages.
			messageIndex = systemMessages==null ? 0 : systemMessages.length();
		}
		
		//每页记录数
		int recordCount = JSONUtils.getInt(getView().getElementDefinition(), "recordCount", 10);
		// With 25 messages and the default page size 10, pages cover indices 24 to 15, then 14 to
		// 5, then 4 to 0 after clamping; a fourth request gets an empty page.
		JSONObject recordListData = generateMessagesData(messageIndex - recordCount, messageIndex - 1);
		messageIndex -= recordCount;
		return recordListData;
	}
	
	public JSONObject generateMessagesData(int minMessageIndex, int maxMessageIndex) throws Exception {
		// recordCount here is the whole array length, not the number of records in this page.
		JSONObject recordListData = generateRecordListData(systemMessages==null ? 0 : systemMessages.length());
		// Records are added from the highest index down, so each page lists higher indices first.
		for(int i=maxMessageIndex; i>=Math.max(0, minMessageIndex); i--) {
			JSONObject elementInstance = addRecordData(recordListData);
			JSONUtils.setInt(elementInstance, "messageIndex", i);
		}
		return recordListData;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetRecordCount()
	 */
	public int onGetRecordCount() throws Exception {
		String recordListName = JSONUtils.getString(getView().getElementDefinition(), "recordListName");
		// Only the list named unreadSystemMessages reports a count; every other list reports 0.
		if(!"unreadSystemMessages".equals(recordListName)) return 0; //不是未读消息
		return ServiceFactory.getIMService().getUnreadSystemMessageCount();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetFieldValue(org.json.JSONObject, java.lang.String, com.ralnoza.androidclient.view.RecordField)
	 */
	public Object onGetFieldValue(JSONObject elementInstance, String fieldName, RecordField recordField) throws Exception {
		// The record's stored messageIndex, or -1 when absent, selects the message in the cached
		// array.
		JSONObject systemMessage = JSONUtils.getJSONObject(systemMessages, JSONUtils.getInt(elementInstance, "messageIndex", -1));
		if("sendTime".equals(fieldName)) {
			// sendTime is converted to a timestamp instead of being returned raw.
			return JSONUtils.getTimestamp(systemMessage, fieldName);
		}
		Object value = JSONUtils.getObject(systemMessage, fieldName);
		if("senderPortrait".equals(fieldName)) {
			// senderPortrait is wrapped in an object whose src holds the raw value.
			JSONObject portraitImage = new JSONObject();
			JSONUtils.setString(portraitImage, "src", (String)value);
			value = portraitImage;
		}
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetLinkHref(org.json.JSONObject, java.lang.String, com.ralnoza.androidclient.view.Link)
	 */
	public String onGetLinkHref(JSONObject elementInstance, String linkName, Link link) throws Exception {
		JSONObject systemMessage = JSONUtils.getJSONObject(systemMessages, JSONUtils.getInt(elementInstance, "messageIndex", -1));
		String messageId = JSONUtils.getString(systemMessage, "id");
		boolean visited = JSONUtils.getBoolean(systemMessage, "visited");
		String webLink = JSONUtils.getString(systemMessage, "webLink");
		boolean noneLink = webLink==null || webLink.isEmpty();
		// An unvisited message has its id queued and its link drawn as visited; the cached message
		// object itself is left unchanged.
		if(!visited) { //未阅读
			visited = true; //标记为已阅读
			toFeedbackMessageIds.add(messageId); //准备反馈消息
		}
		link.setVisited(visited);
		// A message without a webLink gets no href. Otherwise both values are escaped inside
		// single-quoted arguments: id 7 and link a'b give PageUtils.openSystemMessage('7',
		// 'a\'b').
		return noneLink ? null : "javascript:PageUtils.openSystemMessage('" + escapeScriptString(JSONUtils.getString(systemMessage, "id")) + "', '" + escapeScriptString(webLink) + "')";
	}
	
	/**
	 * 转换为脚本字符串字面量内容
	 * @param value
	 * @return
	 */
	private static String escapeScriptString(String value) {
		// Each character is escaped at most once: backslash, both quote kinds, CR, LF and
		// U+2028/U+2029 get backslash sequences, and null stays null.
		if(value==null) return null;
		StringBuilder builder = new StringBuilder(value.length());
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
			case '\\': builder.append("\\\\"); break;
			case '\'': builder.append("\\'"); break;
			case '"': builder.append("\\\""); break;
			case '\n': builder.append("\\n"); break;
			case '\r': builder.append("\\r"); break;
			case '\u2028': builder.append("\\u2028"); break;
			case '\u2029': builder.append("\\u2029"); break;
			default: builder.append(c);
			}
		}
		return builder.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.recordlists.RecordList#onRecordListCreated()
	 */
	public void onRecordListCreated() throws Exception {
		super.onRecordListCreated();
		// The parent scroll view is inverted only when cached messages already exist.
		if(getView().getParentView() instanceof ScrollView && systemMessages!=null && systemMessages.length()>0) {
			((ScrollView)getView().getParentView()).setInverted(true);
		}
		//添加到未读消息状态项
		getView().getActivity().setSystemMessages((com.ralnoza.androidclient.view.RecordList)getView());
		
		// Fetching happens after the view has been registered with the activity.
		ServiceFactory.getIMService().updateSystemMessages(); //获取系统消息
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.recordlists.RecordList#onRecordListWrote()
	 */
	public void onRecordListWrote() throws Exception {
		super.onRecordListWrote();
		if(!toFeedbackMessageIds.isEmpty()) { //有需要反馈的消息
			ServiceFactory.getIMService().feedbackSystemMessages(toFeedbackMessageIds); //反馈已阅读的消息
			// The queue is cleared right after reporting, so each queued id is sent in one write.
			toFeedbackMessageIds.clear();
		}
	}
	
	/**
	 * 加载最新的消息
	 * @throws Exception
	 */
	public void loadNewestMessages() throws Exception {
		// The old last message is kept before refetching, to find where the new messages begin.
		JSONObject lastMessage = systemMessages==null ? null : JSONUtils.getJSONObject(systemMessages, systemMessages.length() - 1);
		systemMessages = ServiceFactory.getIMService().getSystemMessages();
		if(systemMessages==null || systemMessages.length()==0) return;
		
		long lastMessageId = JSONUtils.getLong(lastMessage, "id", -1L);
		com.ralnoza.androidclient.view.RecordList recordList = (com.ralnoza.androidclient.view.RecordList)getView();
		
		//更新记录总数
		recordList.setRecordCount(systemMessages.length());
		
		int recordIndex = systemMessages.length();
		// Scans back from the end for the old last id; recordIndex ends just past it, or at 0. If
		// the old last message is at index 37 of 40, recordIndex is 38, so 38 and 39 are new.
		while(lastMessageId!=-1 && JSONUtils.getLong(JSONUtils.getJSONObject(systemMessages, recordIndex - 1), "id", -1L)!=lastMessageId && recordIndex>0) {
			recordIndex--;
		}		
		// When the old last message is still at the end, there is nothing new.
		if(lastMessageId!=-1 && recordIndex==systemMessages.length()) return; //没有新消息
		JSONObject recordListData;
		// At most 30 new messages after a found old message are appended directly; otherwise the
		// view is cleared and rebuilt from the first page, which also resets messageIndex.
		if(lastMessageId!=-1 && recordIndex>0 && (systemMessages.length() - recordIndex) <= 30) { //最新消息在已加载的消息区域中,可以直接加载
			recordListData = generateMessagesData(recordIndex, systemMessages.length()-1);
		}
		else {
			recordList.clearRecordData();
			recordListData = onGetRecordListData(true); //重新加载最新的消息
		}
		if(recordList.getParentView() instanceof ScrollView) {
			((ScrollView)recordList.getParentView()).setInverted(true);
		}
		recordList.loadMore(recordListData, true);
		if(recordList.getParentView() instanceof ScrollView) {
			((ScrollView)recordList.getParentView()).setScrollY(0, 500);
		}
	}
}
