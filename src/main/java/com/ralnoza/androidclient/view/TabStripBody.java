/*
 * The pager of tab pages inside a TabStrip. It forwards its own page events to the sibling
 * TabStripBar at child 0. A selection updates the tab states and notifies the page's
 * onTabSelected. The scroll offset moves the indicator, and the scroll state updates the pressed
 * tabs.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * 标签页体
 *
 */
public class TabStripBody extends ViewPager {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public TabStripBody(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getInheritedStyle()
	 */
	public InheritedStyle getInheritedStyle() {
		return new InheritedStyle(getParentView(), "tabStripBody");
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ViewPager#onPageSelected(int, int)
	 */
	protected void onPageSelected(int selectedIndex, int oldSelectedIndex) {
		super.onPageSelected(selectedIndex, oldSelectedIndex);
		TabStripBar tabStripBar = (TabStripBar)getParentView().getChildViews().get(0);
		tabStripBar.onTabSelected(selectedIndex, oldSelectedIndex);
		// The pager and bar are already updated, so a failing page handler is only logged.
		try {
			getActivity().getPage().onTabSelected((TabStripContent)getCurrentPage(), selectedIndex);
		}
		catch (Exception e) {
			Log.e("TabStripBody", "onPageSelected", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ViewPager#onPageScrolling(float)
	 */
	protected void onPageScrolling(float scrolledOffset) {
		super.onPageScrolling(scrolledOffset);
		TabStripBar tabStripBar = (TabStripBar)getParentView().getChildViews().get(0);
		// The offset is passed as a fractional tab index, moving the indicator between two tabs.
		tabStripBar.showTabIndicator(scrolledOffset);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ViewPager#onPageScrolled(int, int)
	 */
	protected void onPageScrolled(int selectedIndex, int oldSelectedIndex) {
		super.onPageScrolled(selectedIndex, oldSelectedIndex);
		TabStripBar tabStripBar = (TabStripBar)getParentView().getChildViews().get(0);
		tabStripBar.onTabScrolled(selectedIndex, oldSelectedIndex);
	}
}
