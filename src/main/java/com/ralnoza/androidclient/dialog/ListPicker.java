/*
 * Builds and drives a scrolling picker. init adds a three-level tree (division, then division,
 * then one textView per item) tagged with this object's hash code. As those views are styled,
 * onResetStyleSheet recognises them by that hash, sizes the inner strip and the items by
 * percentages, and hooks scroll, resize and click listeners. pickerView must be captured there
 * before setItems, onPageElementCreated or any selection change, and scrollView is known only
 * after the first size change. Scroll end and item clicks both lead to setSelectedIndex, which
 * scrolls the chosen item to one slot from the leading edge and notifies the ListPickerListener.
 */
package com.ralnoza.androidclient.dialog;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Division;
import com.ralnoza.androidclient.view.ScrollView;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * iPhone式自动定位选取控件
 *
 */
public class ListPicker {
	private String[] items;
	private int displayCount;
	private String styleClassName;
	private boolean horizontalScroll;
	private int selectedIndex;
	/**
	 * Outer scrolling division, captured in onResetStyleSheet; its first child is the item strip,
	 * whose children are the item views.
	 */
	private Division pickerView;
	/**
	 * Native scroll container passed to onSizeChanged; it stays null until then, so before layout
	 * setSelectedIndex only marks the items and does not scroll.
	 */
	private FrameLayout scrollView;
	private ListPickerListener listPickerListener;
	
	/**
	 * 构造器
	 * @param items
	 * @param displayCount
	 * @param styleClassName
	 * @param horizontalScroll
	 */
	public ListPicker(String[] items, int displayCount, String styleClassName, boolean horizontalScroll, int selectedIndex) {
		super();
		this.items = items;
		this.displayCount = displayCount;
		this.styleClassName = styleClassName;
		this.horizontalScroll = horizontalScroll;
		this.selectedIndex = selectedIndex;
	}
	
	/**
	 * 设置选取项
	 * @param items
	 * @param selectedIndex
	 */
	public void setItems(String[] items, int selectedIndex) {
		this.items = items;
		// Reuses the item views built by init, so the new array must have no more entries than
		// there are views; views beyond its length keep their old text.
		List<View> itemViews = pickerView.getChildViews().get(0).getChildViews();
		for(int i = 0; i < items.length; i++) {
			((TextView)itemViews.get(i)).setText(items[i], false);
		}
		pickerView.getChildViews().get(0).setNeedRemeasure(true);
		// Forced, so the listener is not told about this reselection.
		setSelectedIndex(selectedIndex, true);
	}
	
	/**
	 * 构造控件
	 * @param parentElement
	 */
	public void init(JSONObject parentElement) {
		JSONObject picker = ServiceFactory.getPageService().generatePageElement(parentElement, "division");
		JSONUtils.setString(picker, "styleClassName", this.styleClassName);
		// The hash lets onResetStyleSheet pick out this picker's views from other views on the
		// page.
		JSONUtils.setInt(picker, "hash", hashCode());
		picker = ServiceFactory.getPageService().generatePageElement(picker, "division");
		JSONUtils.setBoolean(picker, "listPicker", true);
		// "no" keeps the items in one row for sideways scrolling; "always" stacks them for
		// vertical scrolling.
		JSONUtils.setString(picker, "wrap", this.horizontalScroll ? "no" : "always");
		for(int i = 0; i < this.items.length; i++) {
			JSONObject listItem = ServiceFactory.getPageService().generatePageElement(picker, "textView");
			JSONUtils.setInt(listItem, "itemIndex", i);
			JSONUtils.setString(listItem, "text", this.items[i]==null || this.items[i].equals("") ? " " : this.items[i]);
		}
	}
	
	/**
	 * 重置样式
	 * @param view
	 * @param styleSheet
	 * @throws Exception
	 */
	public void onResetStyleSheet(View view, StyleSheet styleSheet) throws Exception {
		if(hashCode()==JSONUtils.getInt(view.getElementDefinition(), "hash", -1)) {
			// A scroll bar is set only when there are more items than displayCount can show.
			if(this.items.length>this.displayCount) { //显示滚动条
				styleSheet.setScrollBar(this.horizontalScroll ? "scrollX" : "scrollY");
			}
			if(this.horizontalScroll) { //横向滚动
				styleSheet.setVerticalAlign("middle");
			}
			else {
				styleSheet.setHorizontalAlign("center");
			}
			this.pickerView = (Division)view;
			this.pickerView.setScrollEventListener(new ScrollView.ScrollEventListener() {
				public void onScrollEnd(int scrollX, int scrollY, int viewWidth, int viewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
					super.onScrollEnd(scrollX, scrollY, viewWidth, viewHeight, contentWidth, contentHeight, scrollView);
					ListPicker.this.onScrollEnd();
				}
				public void onSizeChanged(int viewWidth, int viewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
					super.onSizeChanged(viewWidth, viewHeight, contentWidth, contentHeight, scrollView);
					ListPicker.this.scrollView = scrollView;
					// Re-applies the current selection once the real container and sizes are
					// known, the first point at which scrolling to it can work.
					setSelectedIndex(selectedIndex, true);
				}
			});
		}
		else if(JSONUtils.getBoolean(view.getElementDefinition(), "listPicker")) { //滑动块
			if(hashCode()==JSONUtils.getInt(view.getParentView().getElementDefinition(), "hash", -1)) {
				// Strip length relative to the viewport as a percentage: 10 items with
				// displayCount 3 gives 10/3, which "#.##%" formats as "333.33%".
				String zoom = new DecimalFormat("#.##%").format((this.items.length + 0.0) / this.displayCount);
				if(this.horizontalScroll) { //横向滚动
					styleSheet.setWidth(zoom);
					styleSheet.setHeight("100%");
					styleSheet.setVerticalAlign("middle");
				}
				else {
					styleSheet.setHeight(zoom);
					styleSheet.setWidth("100%");
					styleSheet.setHorizontalAlign("center");
				}
			}
		}
		else if(JSONUtils.getInt(view.getElementDefinition(), "itemIndex", -1)!=-1) { //选项
			if(hashCode()==JSONUtils.getInt(view.getParentView().getParentView().getElementDefinition(), "hash", -1)) {
				// Each item takes an equal share of the strip, e.g. "10%" for 10 items, so each
				// item fills 1/displayCount of the viewport.
				String zoom = new DecimalFormat("#.##%").format(1D / (this.items.length + 0.0));
				if(this.horizontalScroll) { //横向滚动
					styleSheet.setWidth(zoom);
					styleSheet.setHeight("100%");
				}
				else {
					styleSheet.setHeight(zoom);
					styleSheet.setWidth("100%");
				}
				styleSheet.setVerticalAlign("middle");
				styleSheet.setHorizontalAlign("center");
				// Font settings come from the outer picker division, two levels up.
				ServiceFactory.getStyleService().inheritFontStyle(styleSheet, view.getParentView().getParentView().getStyleSheet());
				view.setSupportTouchActions(View.TOUCH_ACTION_CLICK);
				view.setViewEventListener(new View.ViewEventListener(null) {
					public boolean onClick(MotionEvent event) throws Exception {
						super.onClick(event);
						ListPicker.this.onClick(view);
						return true;
					}
				});
			}
		}
	}
	
	/**
	 * 控件创建完成
	 * @param view
	 * @throws Exception
	 */
	public void onPageElementCreated(View view) throws Exception {
		if(view==pickerView) {
			// Marks the initial selection once the view exists; selectedIndex must lie within the
			// item range.
			pickerView.getChildViews().get(0).getChildViews().get(this.selectedIndex).setSelected(true);
		}
	}
	
	/**
	 * 设置当前项
	 * @param index
	 * @param force	为true时不通知修改事件
	 */
	private void setSelectedIndex(int index, boolean force) {
		View body = pickerView.getChildViews().get(0);
		List<View> itemViews = body.getChildViews();
		// Change is computed before the field is overwritten, so the old item can be cleared and
		// the listener fires only on a real change.
		boolean changed = index!=this.selectedIndex;
		if(changed) {
			itemViews.get(this.selectedIndex).setSelected(false);
		}
		this.selectedIndex = index;
		itemViews.get(this.selectedIndex).setSelected(true);
		if(this.scrollView!=null) { //已创建完控件,可以定位当前项
			// Puts item index-1 at the leading edge, leaving the chosen item second: with 10
			// items, index 4 and a 1000-pixel strip, the ratio is 0.3 and scrollY becomes 300.
			double ratio = (index - 1D) / this.items.length;
			if(this.horizontalScroll) { //横向滚动
				scrollView.setScrollX((int)(ratio * body.getView().getWidth()));
			}
			else {
				scrollView.setScrollY((int)(ratio * body.getView().getHeight()));
			}
		}
		if(changed && !force) { //发生修改,通知修改事件
			if(this.listPickerListener!=null) {
				this.listPickerListener.onChanged(index);
			}
		}
	}
	
	/**
	 * 滚动停止
	 */
	private void onScrollEnd() {
		View body = pickerView.getChildViews().get(0);
		double ratio = this.horizontalScroll ? ((scrollView.getScrollX() + 0D) / body.getView().getWidth()) : ((scrollView.getScrollY() + 0D) / body.getView().getHeight());
		// Inverse of the offset in setSelectedIndex: scrollY 300 on a 1000-pixel strip of 10 items
		// rounds to 3, and the increment gives 4. Rounding snaps a partial scroll to the nearest
		// item.
		int index = (int)Math.round(this.items.length * ratio);
		index++;
		setSelectedIndex(index, false); //定位到当前项
	}
	
	/**
	 * 点某一项
	 * @param view
	 */
	private void onClick(final View view) {
		// Deferred through Environment.handler instead of running inside the touch callback.
		Environment.handler.post(new Runnable() {
			public void run() { //点项
				int index = JSONUtils.getInt(view.getElementDefinition(), "itemIndex", -1);
				// Only inner items can be selected. The first item, the last item and a view
				// without itemIndex (-1) skip selection and are reported straight to the listener
				// with their own index.
				if(index>0 && index<(items.length-1)) { //点项
					setSelectedIndex(index, false);
				}
				else if(listPickerListener!=null) { //点起始项或结束项，不允许选取，直接通知重复选取
					listPickerListener.onChanged(index);
				}
			}
		});
	}
	
	/**
	 * 获取当前项序号
	 * @return
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * 获取选项列表
	 * @return
	 */
	public String[] getItems() {
		return items;
	}
	
	public void setListPickerListener(ListPickerListener listPickerListener) {
		this.listPickerListener = listPickerListener;
	}
	
	/**
	 * 项修改事件接口
	 *
	 */
	public interface ListPickerListener {
		/**
		 * Receives the new index after a user-driven change, or the index of a tapped first or
		 * last item.
		 */
		public void onChanged(int index);
	}
}
