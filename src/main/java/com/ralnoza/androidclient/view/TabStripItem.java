/*
 * A clickable tab in the tab bar that takes its style from the bar's "tabItem" child class, or
 * else from the normal lookup. Its inherited style is looked up on its grandparent under
 * "tabStripItem". A click that the base handler does not take selects the page at this item's
 * position.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralnoza.androidclient.model.StyleSheet;

import org.json.JSONObject;

public class TabStripItem extends Division {
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentElement
	 */
	public TabStripItem(Context context, JSONObject elementDefinition, View parentElement) {
		super(context, elementDefinition, parentElement);
		setSupportTouchActions(TOUCH_ACTION_CLICK);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getInheritedStyle()
	 */
	public InheritedStyle getInheritedStyle() {
		return new InheritedStyle(getParentView().getParentView(), "tabStripItem");
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		setStyleSheet(getParentView().getStyleSheet().getChildClasses()==null ? null : getParentView().getStyleSheet().getChildClasses().get("tabItem"));
		if(getStyleSheet()==null) {
			super.retrieveStyleSheet();
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onClick(android.view.MotionEvent)
	 */
    public boolean onClick(MotionEvent event) throws Exception {
        // The tab is switched only when the base click handling returns false.
        if(!super.onClick(event)) { //不会产生点击链接跳转
            TabStrip tabStrip = (TabStrip)getParentView().getParentView();
            // The item's position among its siblings is the page index; the grandparent must be a
            // TabStrip.
            tabStrip.setTabSelected(getParentView().getChildViews().indexOf(this));
        }
        // Always reports the click as handled.
        return true;
    }
}
