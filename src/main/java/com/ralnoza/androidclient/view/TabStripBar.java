/*
 * A horizontally scrolling row of tab items with an indicator bar under the selected tab.
 * retrieveStyleSheet fixes the layout and resolves the indicator's style and height. initView
 * selects the first tab and adds the indicator view. TabStripBody then calls onTabSelected,
 * onTabScrolled and showTabIndicator as pages change; during a drag it passes a fractional tab
 * index. showTabIndicator positions the indicator and scrolls the bar to keep it in view.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Color;

import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

/**
 * 标签栏
 *
 */
public class TabStripBar extends Division {
	private StyleSheet tabIndicatorStyle;
	private android.view.View tabIndicator;
	private int tabIndicatorHeight;
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentElement
	 */
	public TabStripBar(Context context, JSONObject elementDefinition, View parentElement) {
		super(context, elementDefinition, parentElement);
		setWrap("no");
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getInheritedStyle()
	 */
	public InheritedStyle getInheritedStyle() {
		return new InheritedStyle(getParentView(), "tabStripBar");
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		getStyleSheet().setWidth("100%");
		getStyleSheet().setScrollBar("scrollX");
		getStyleSheet().setScrollBarWidth(0); //不显示滚动条
		// A "tabIndicator" child class on the parent takes precedence; the style service is asked
		// only when there is none.
		tabIndicatorStyle = getParentView().getStyleSheet().getChildClasses()==null ? null : getParentView().getStyleSheet().getChildClasses().get("tabIndicator");
		if(tabIndicatorStyle==null){
			tabIndicatorStyle = ServiceFactory.getStyleService().getChildStyleSheet(getStyleSheet(), "tabIndicator");
		}
		// -1 marks a missing or unparsable height, which falls back to 2 dp; for example "4"
		// becomes dp2px(4).
		double height = StringUtils.parseDouble(tabIndicatorStyle.getHeight(), -1);
		tabIndicatorHeight = DimensionUtils.dp2px(getContext(), height==-1 ? 2 : height);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#initView(int)
	 */
	public void initView(int insertIndex) throws Exception {
		super.initView(insertIndex);
		// The first tab starts selected, so the bar needs at least one item.
		getChildViews().get(0).setSelected(true);
		createTabIndicator();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onAttachedToWindow()
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		//确保labelIndicator在滚动条出现后显示
		Environment.handler.post(new Runnable() {
			public void run() {
				TabStrip tabStrip = (TabStrip)getParentView();
				// The position comes from the strip's current page, so re-attaching restores the
				// indicator under the selected tab.
				showTabIndicator(tabStrip.getTabSelectedIndex());
			}
		});
	}
	
	/**
	 * TAB切换
	 * @Param selectedIndex
	 * @Param oldSelectedIndex
	 */
	public void onTabSelected(int selectedIndex, int oldSelectedIndex) {
		// Pressed is cleared on both tabs because a scroll may have set it.
		if(selectedIndex==oldSelectedIndex) return;
		getChildViews().get(oldSelectedIndex).setSelected(false);
		getChildViews().get(oldSelectedIndex).setPressed(false);
		getChildViews().get(selectedIndex).setSelected(true);
		getChildViews().get(selectedIndex).setPressed(false);
	}
	
	/**
	 * TAB滚动
	 * @Param selectedIndex
	 * @Param oldSelectedIndex
	 */
	public void onTabScrolled(int selectedIndex, int oldSelectedIndex) {
		// -1 stands for no tab on either side.
		if(oldSelectedIndex!=-1) {
			getChildViews().get(oldSelectedIndex).setPressed(false);
		}
		if(selectedIndex!=-1) {
			getChildViews().get(selectedIndex).setPressed(true);
		}
	}
	
	/**
	 * 创建LabelIndicator
	 */
	private void createTabIndicator() {
		// A height of 0 or less creates no indicator; showTabIndicator still scrolls the bar.
		if(tabIndicatorHeight<=0) return;
		tabIndicator = new android.view.View(getContext());
		tabIndicator.setBackgroundColor(tabIndicatorStyle==null ? Color.BLUE : tabIndicatorStyle.getBackgroundColor(null));
		getContentView().addView(tabIndicator);
	}
	
	/**
	 * 显示标签指示条
	 * @param tabIndex
	 */
	public void showTabIndicator(float tabIndex) {
		if(getChildViews()==null) return;
		// Clamped to the valid tab range, so overscroll cannot index outside the children.
		tabIndex = Math.max(0, Math.min(tabIndex, getChildViews().size() - 1));
		int tabIndexBegin = (int)tabIndex;
		int tabIndexEnd = tabIndexBegin + 1;
		View tabItemBegin = getChildViews().get(tabIndexBegin);
		float tabItemMargins = (float)(tabItemBegin.getStyleSheet().getMarginLeft() + tabItemBegin.getStyleSheet().getMarginRight());
		// Example: tabIndex 1.25, tab 1 left 100, width 80, margins 10+10, tab 2 width 60: begin
		// part 100*0.75=75, end part 80*0.25=20, width 95, left 100-10+100*0.25=115.
		float tabItemBeginWidth = (tabItemBegin.getView().getWidth() + tabItemMargins) * (tabIndexEnd - tabIndex);
		// Past the last tab there is no next item, so only the begin part counts.
		float tabItemEndWidth = (tabIndexEnd==getChildViews().size() ? 0 : (getChildViews().get(tabIndexEnd).getView().getWidth() + tabItemMargins) * (tabIndex - tabIndexBegin));
		float tabIndicatorWidth = tabItemBeginWidth + tabItemEndWidth;
		float tabIndicatorLeft = getChildViews().get(tabIndexBegin).getView().getLeft() - (float)tabItemBegin.getStyleSheet().getMarginLeft() + (getChildViews().get(tabIndexBegin).getView().getWidth() + tabItemMargins) * (tabIndex - tabIndexBegin);
		if(tabIndicator!=null) {
			// Placed just above the bar's elevation and bottom border.
			int top = getView().getHeight() - (getStyleSheet().getElevation() + getStyleSheet().getBorderBottomWidth() + tabIndicatorHeight);
			tabIndicator.layout((int)tabIndicatorLeft, top, (int)(tabIndicatorLeft + tabIndicatorWidth), top + tabIndicatorHeight);
		}
		if(tabIndicatorLeft<getScrollX()) { //标签指示条位于可视区域之左
			setScrollX(Math.max(0, (int)tabIndicatorLeft), 0);   
		}
		else if(tabIndicatorLeft + tabIndicatorWidth>getScrollX() + getView().getWidth()) { //标签指示条位于可视区域之右
			// Capped at the content width so the bar never scrolls past its content.
			setScrollX((int)Math.min(tabIndicatorLeft + tabIndicatorWidth, getContentView().getWidth()) - getView().getWidth(), 0);
		}
	}

	/**
	 * 获取标签指示条高度
	 * @return the tabIndicatorHeight
	 */
	public int getTabIndicatorHeight() {
		return tabIndicatorHeight;
	}
}
