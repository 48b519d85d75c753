/*
 * A full-size scrolling container whose children are pages. The scroll offset divided by the
 * view's width or height gives a fractional page index. While scrolling, onScrollChanged lazily
 * loads the page being scrolled toward. At scroll end, onScrollEnd snaps to a page using a 0.2
 * threshold, and onPageSelected scrolls there and loads that page and its neighbours.
 * selectedIndex and scrolledIndex are shared by these methods.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class ViewPager extends Division {
	private int selectedIndex = 0; //当前选中的ViewPagerFlagment索引
	/**
	 * -1 means no page is currently being scrolled toward.
	 */
	private int scrolledIndex = -1; //当前滚动到的ViewPagerFlagment索引
	/**
	 * retrieveStyleSheet reads this to choose the scroll axis and wrap mode, so the stylesheet
	 * reflects the value it had at retrieval time.
	 */
	private boolean vertical = false; //是否垂直滚动
	
	/**
	 * @param context
	 */
	public ViewPager(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		setFlyDisabled(true); //禁止整体布局飞进飞出
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		getStyleSheet().setWidth("100%");
		getStyleSheet().setHeight("100%");
		getStyleSheet().setScrollBar(vertical ? "scrollY" : "scrollX");
		getStyleSheet().setScrollBarWidth(0);
		// Vertical pages wrap so they stack; horizontal pages stay on one line, side by side.
		setWrap(vertical ? "always" : "no"); //垂直滚动时，需要折行
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#initView(int)
	 */
	public void initView(int index) throws Exception {
		super.initView(index);
		// Initially loads page 0 and, if present, page 1.
		writeLazyLoadViews(0);
	}
	
	/**
	 * 获取当前显示的ViewPagerFlagment
	 * @return
	 */
	public ViewPagerFlagment getCurrentPage() {
		// Assumes every child is a ViewPagerFlagment.
		return (ViewPagerFlagment)getChildViews().get(selectedIndex);
	}
	
	/**
	 * 获取当前显示的ViewPagerFlagment索引
	 * @return
	 */
	public int getCurrentPageIndex() {
		return selectedIndex;
	}
	
	/**
	 * 设置当前显示的ViewPagerFlagment
	 * @param pageIndex
	 */
	public void setCurrentPage(int pageIndex) {
		// The current index is passed as the old one, so pages are lazily loaded only when the
		// index actually changes.
		onPageSelected(pageIndex, selectedIndex); //控件选中
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onScrollChanged(int, int, android.widget.FrameLayout)
	 */
	protected void onScrollChanged(int deltaX, int deltaY, FrameLayout scrollView) {
		super.onScrollChanged(deltaX, deltaY, scrollView);
		//检测ViewPagerFlagment的滚动状态，滚动目标改变时加载目标ViewPagerFlagment
		float scrollIndex = getScrollIndex(); //获取当前滚动索引值
		onPageScrolling(scrollIndex); //ViewPagerFlagment滚动
		int scrolledIndex = -1;
		// Example with 4 pages: selected 1 and scrollIndex 1.3 target page 2, while selected 2 and
		// scrollIndex 1.6 target page 1. Past the last page, or before the first, there is no
		// target (-1).
		if(scrollIndex>selectedIndex && scrollIndex<getChildViews().size()-1) { //当前选中索引值小于滚动索引值，往前滚动
			scrolledIndex = (int)(scrollIndex + 1); //下一个ViewPagerFlagment
		}
		else if(scrollIndex<selectedIndex && scrollIndex>0) { //当前选中索引值大于滚动索引值，往后滚动
			scrolledIndex = (int)(scrollIndex); //上一个ViewPagerFlagment
		}
		// onPageScrolled runs only when the target changes, not on every scroll event.
		if(this.scrolledIndex!=scrolledIndex) { //滚动目标改变
			onPageScrolled(scrolledIndex, this.scrolledIndex);
			this.scrolledIndex = scrolledIndex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onScrollEnd(int)
	 */
	protected void onScrollEnd(int delay) {
		super.onScrollEnd(delay);
		if(scrolledIndex!=-1) {
			onPageScrolled(-1, scrolledIndex);
			scrolledIndex = -1;
		}
		float scrollIndex = getScrollIndex(); //获取当前滚动索引值
		int oldSelectedIndex = selectedIndex;
		// Forward: selected 0 and scrollIndex 0.25 give 1, while 0.15 stays 0. Backward: selected
		// 2 and scrollIndex 1.7 give 1, while 1.9 stays 2. A drag past 20% of a page therefore
		// turns the page.
		if(scrollIndex>selectedIndex) { //当前选中索引值小于滚动索引值，往前滚动
			selectedIndex = (int)(scrollIndex);
			if(scrollIndex - selectedIndex>0.2) {
				selectedIndex += 1;
			}
		}
		else if(scrollIndex<selectedIndex) { //当前选中索引值大于滚动索引值，往后滚动
			selectedIndex = (int)(scrollIndex + 1);
			if(selectedIndex - scrollIndex>0.2) {
				selectedIndex -= 1;
			}
		}
		// Clamped to the valid child range.
		selectedIndex = Math.max(0, Math.min(selectedIndex, getChildViews().size()-1)); //当前选中ViewPagerFlagment
		onPageSelected(selectedIndex, oldSelectedIndex);
	}
	
	/**
	 * 页面选中
	 * @param pageIndex
	 */
	protected void onPageSelected(int pageIndex, int oldSelectedIndex) {
		selectedIndex = pageIndex; //当前选中ViewPagerFlagment
		scrolledIndex = selectedIndex;
		if(vertical) {
			// The target offset is the page index times the view's height (or width when
			// horizontal). Scrolling happens only when the current position differs.
			int y = selectedIndex * getView().getHeight();
			if(y!=getScrollY()) { //当前滚动位置不是指定位置
				setScrollY(y, 0); //翻页
			}
		}
		else {
			int x = selectedIndex * getView().getWidth();
			if(x!=getScrollX()) { //当前滚动位置不是指定位置
				setScrollX(x, 0); //翻页
			}
		}
		if(selectedIndex!=oldSelectedIndex) { //选中页面发生变化
			writeLazyLoadViews(selectedIndex);
		}
	}
	
	/**
	 * 页面滚动中
	 * @param scrollIndex
	 */
	protected void onPageScrolling(float scrollIndex) {
		
	}
	
	/**
	 * 页面滚动完成
	 * @param scrolledIndex
	 */
	protected void onPageScrolled(int scrolledIndex, int oldScrolledIndex) {
		// -1 means no target, so nothing is loaded.
		if(scrolledIndex!=-1) {
			getChildViews().get(scrolledIndex).writeLazyLoadView();
		}
	}
	
	/**
	 * 加载前后页的内容
	 */
	private void writeLazyLoadViews(int pageIndex) {
		// Loads the given page and its neighbours, skipping any neighbour outside the list.
		getChildViews().get(pageIndex).writeLazyLoadView();
		if(pageIndex>0) {
			getChildViews().get(pageIndex - 1).writeLazyLoadView();
		}
		if(pageIndex<getChildViews().size() - 1) {
			getChildViews().get(pageIndex + 1).writeLazyLoadView();
		}
	}
	
	/**
	 * 获取滚动索引值，从0到总页数之间的连续值
	 * @return
	 */
	private float getScrollIndex() {
		// Example: scrollX 540 with a width of 360 gives 1.5, halfway between pages 1 and 2.
		return vertical ? ((float)getScrollY()) / getView().getHeight() : ((float)getScrollX()) / getView().getWidth();
	}

	/**
	 * @return the vertical
	 */
	public boolean isVertical() {
		return vertical;
	}

	/**
	 * @param vertical the vertical to set
	 */
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
}
