/*
 * Shows the number of records in the record list bound to this view and hides itself when there
 * are none. initView registers the view with the activity under its recordListName so it can be
 * updated again later, then sets the first count.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 数量(如未读消息数), 由applicationName、recordListName对应的记录列表提供, 没有时隐藏
 *
 */
public class Count extends TextView {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public Count(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#initView(int)
	 */
	public void initView(int index) throws Exception {
		super.initView(index);
		//注册到activity,收到消息时更新数量
		getActivity().addUnreadMessagesCount(JSONUtils.getString(getElementDefinition(), "recordListName"), this);
		updateCount();
	}
	
	/**
	 * 更新数量
	 * @throws Exception
	 */
	public void updateCount() throws Exception {
		int count = ServiceFactory.getRecordListService().getRecordList(this).onGetRecordCount();
		setText("" + count, true);
		// A count of 0 or less sets the view to GONE, so it takes no space in the layout; any
		// positive count shows it again.
		setVisibility(count>0 ? android.view.View.VISIBLE : android.view.View.GONE);
	}
}
