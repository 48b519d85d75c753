/*
 * A tab container with a TabStripBar as child 0 and a TabStripBody as child 1. Every selection
 * query or change goes to the body, whose current page index is the selected tab. The wrap mode is
 * forced to "always" whatever the style says.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * 标签条
 *
 */
public class TabStrip extends Division {
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentElement
	 */
	public TabStrip(Context context, JSONObject elementDefinition, View parentElement) {
		super(context, elementDefinition, parentElement);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		setWrap("always");
	}
	
	/**
	 * 设置当前TAB
	 * @param index
	 */
	public void setTabSelected(int index) {
		getTabStripBody().setCurrentPage(index);
	}

	/**
	 * 获取当前选择的TAB项目
	 * @return
	 */
	public TabStripContent getTabSelected() {
		return (TabStripContent) getTabStripBody().getCurrentPage();
	}

	/**
	 * 获取当前选择项目的序号
	 * @return
	 */
	public int getTabSelectedIndex() {
		return getTabStripBody().getCurrentPageIndex();
	}
	
	/**
	 * 获取标签页
	 * @return
	 */
	public TabStripBody getTabStripBody() {
		// Child 1 must be a TabStripBody, or this cast fails.
		return (TabStripBody) getChildViews().get(1);
	}
	
}
