/*
 * Shows popup menu bars on a full-screen page opened over the current activity. showPopupBar
 * builds a PopupPage and fills its pageBody JSON with the first bar: a bar container, a barBody
 * with the content, and an indicator holding a rotated square arrow. appendChildBar adds nested
 * bars to the open page. PopupBarCallback supplies bar content, styles and setup for any view the
 * page does not handle itself. PopupPage records bars in the order they are initialised, places
 * each one next to its source view or point on layout, and on finish animates them closed from the
 * newest down before the activity really ends.
 */
package com.ralnoza.androidclient.services;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.util.AnimatorUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.Division;
import com.ralnoza.androidclient.view.PageBody;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PopupBarService {
	
	protected AndroidClient androidClient;
	
	/**
	 * @param androidClient
	 */
	public PopupBarService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 显示弹出条
	 * @param srcView
	 * @param location
	 * @param clickToFinish	单击弹出条关闭
	 * @param callback
	 * @throws Exception 
	 */
	public void showPopupBar(View srcView, Point location, boolean clickToFinish, PopupBarCallback callback) throws Exception {
		// The callback must be set before generateBarBodyJSON runs, because that method calls it
		// to fill the bar body.
		PopupPage popupPage = (PopupPage)ServiceFactory.getPageService().createPage(PopupPage.class);
		popupPage.clickBarToFinish = clickToFinish;
		popupPage.callback = callback;
		// The first bar is generated under this pageBody element, so the page view builds
		// PageBody, then bar, barBody and indicator from the definition.
		JSONObject pageBody = ServiceFactory.getPageService().generatePageElement(popupPage.getPageDefinition(), "pageBody"); // <pageBody/>
		popupPage.generateBarBodyJSON(false, pageBody, srcView, location);
		srcView.getActivity().startActivity(popupPage, false, true, true, null);
	}
	
	/**
	 * 在当前弹出条上附加下级弹出条
	 * @param page
	 * @param srcView
	 * @param location
	 * @throws Exception
	 */
	public void appendChildBar(Page page, View srcView, Point location) throws Exception {
		// Only valid for a page created by showPopupBar; any other Page fails this cast.
		PopupPage popupPage = (PopupPage)page;
		// The child bar is built from JSON with no parent element and placed under the PageBody
		// that contains the source view, so it shares the full-screen body with the earlier bars.
		Division bar = new Division(srcView.getContext(),
				popupPage.generateBarBodyJSON(true, null, srcView, location),
				srcView.findParentView(PageBody.class, false));
		bar.initView(-1);
		// Absolute positioning lets the new full-size bar overlap the earlier bars instead of
		// being flowed after them; the remeasure flag asks for a new pass so layout can place it.
		bar.getStyleSheet().setPosition("absolute");
		bar.setNeedRemeasure(true);
	}
	
	/**
	 * 关闭弹出菜单条
	 * @param page
	 * @param barLevel
	 * @param animatorDuration
	 * @param onAnimatorEnd
	 */
	public void closeBars(Page page, int barLevel, int animatorDuration, AnimatorUtils.AnimatorListener onAnimatorEnd) {
		((PopupPage)page).closeBars(barLevel, animatorDuration, onAnimatorEnd);
	}
	
	/**
	 * A Page with empty definitions whose content comes only from generateBarBodyJSON; index 0 of
	 * bars is the first bar, the only one that carries an indicator.
	 */
	public static class PopupPage extends Page {
		
		List<View> bars = new ArrayList<>(); //弹出条
		/**
		 * 0 while open, 1 while the close animation runs, and 2 once it has ended and
		 * activity.finish is called again.
		 */
		int finish = 0;
		/**
		 * Pixel height of the indicator, set while styling the indicator view; it stays 0 when
		 * menuIndicator has no positive height. layout and the barBody onLayout both use it.
		 */
		int indicatorHeight; //指示块高度
		private boolean clickBarToFinish;
		/**
		 * srcView and location hold the values from the latest generateBarBodyJSON call and are
		 * copied into each bar in initBar, so a bar must be initialised before the next bar's JSON
		 * is generated.
		 */
		private View srcView; //来源视图
		private Point location; //弹出条显示位置
		PopupBarCallback callback;
		
		/**
		 * 创建Page对象
		 */
		public PopupPage() {
			super(-1, "", new JSONObject(), new JSONObject());
		}
		
		/**
		 * 生成弹出菜单JSON
		 * parentBarElement: 上级弹出条
		 * srcView: 触发弹出的目标视图
		 * location: 弹出条显示位置，如果未提供，则按srcView的位置显示
		 * @param parentBarElement
		 * @return
		 */
		private JSONObject generateBarBodyJSON(boolean isChildBar, JSONObject parentBarElement, View srcView, Point location) throws Exception {
			// Kept here for initBar to copy into the bar view once it is created.
			this.srcView = srcView;
			this.location = location;
			//生成<division bar="true" wrap="always"/>，该division为撑满pageBody的全屏容器
			JSONObject barJSON = ServiceFactory.getPageService().generatePageElement(parentBarElement, "division");
			JSONUtils.setBoolean(barJSON, "bar", true);
			JSONUtils.setString(barJSON, "wrap", "always");
			//生成<division barBody="true"/>
			JSONObject barBodyJSON = ServiceFactory.getPageService().generatePageElement(barJSON, "division");
			JSONUtils.setBoolean(barBodyJSON, "barBody", true);
			// Callback failures are logged and passed on to the caller, so no half-filled bar is shown.
			try {
				callback.onGenerateBarContentJSON(this, isChildBar, barBodyJSON);
			}
			catch(Throwable e) {
				Log.e("PopupPage", "onGenerateBarContentJSON", e);
				throw e;
			}
			//起始条，继续生成指示三角
			if(!isChildBar) {
				//生成<division indicator="true"/>，指示块
				JSONObject indicatorJSON = ServiceFactory.getPageService().generatePageElement(barJSON, "division");
				JSONUtils.setBoolean(indicatorJSON, "indicator", true);
				//生成<division indicatorArrow="true"/>，顶角为直角的指示三角形
				JSONObject indicatorArrowJSON = ServiceFactory.getPageService().generatePageElement(indicatorJSON, "division");
				JSONUtils.setBoolean(indicatorArrowJSON, "indicatorArrow", true);
			}
			// Returns the outer bar element, not the barBody.
			return barJSON;
		}
		
		/* (non-Javadoc)
		 * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
		 */
		@Override
		public void init(Activity activity, PageView pageView) throws Exception {
			super.init(activity, pageView);
			// Routes each child view to the matching init method by its type or by a flag in its
			// element definition.
			pageView.setViewEventListener(new View.ViewEventListener(null) {
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onInitChildView(com.ralnoza.androidclient.view.View)
				 */
				@Override
				public boolean onInitChildView(View childView) throws Exception {
					super.onInitChildView(childView);
					if(childView instanceof PageBody) {
						initPageBody(childView);
					}
					else if(JSONUtils.getBoolean(childView.getElementDefinition(), "bar")) { //弹出条容器division
						initBar(childView);
					}
					else if(JSONUtils.getBoolean(childView.getElementDefinition(), "barBody")) { //弹出条内容容器
						initBarBody(childView);
					}
					else {
						// Views inside bar content go to the callback with the index of the newest
						// bar, which is the bar being built because initBar has already added it.
						callback.onInitChildView(PopupPage.this, childView, bars.size() - 1);
					}
					return true;
				}
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onGetChildViewStyleSheet(com.ralnoza.androidclient.view.View)
				 */
				@Override
				public StyleSheet onGetChildViewStyleSheet(View childView) throws Exception {
					// The page's own styles take priority; only a null result falls back to the
					// listener's default.
					StyleSheet styleSheet = PopupPage.this.onGetChildViewStyleSheet(childView);
					if(styleSheet==null) {
						styleSheet = super.onGetChildViewStyleSheet(childView);
					}
					return styleSheet;
				}
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onChildViewCreated(com.ralnoza.androidclient.view.View)
				 */
				@Override
				public boolean onChildViewCreated(View childView) throws Exception {
					// The callback sees every created child, bar, barBody and indicator views
					// included, before the default handling.
					callback.onChildViewCreated(PopupPage.this, childView);
					return super.onChildViewCreated(childView);
				}
			});
		}
		
		/**
		 * 获取子视图样式表
		 * @param childView
		 * @return
		 * @throws Exception
		 */
		final StyleSheet onGetChildViewStyleSheet(View childView) throws Exception {
			//获取父视图
			View parentView = childView instanceof PageBody ? null : childView.findParentView(PageBody.class, false);
			// parentView is the enclosing PageBody; the menuBar and menuIndicator styles below are
			// children of its style sheet, which is itself the menu style of the source activity's
			// page body.
			StyleSheet styleSheet;
			if(childView instanceof PageBody) {
				styleSheet = ServiceFactory.getStyleService().getChildStyleSheet(srcView.getActivity().getPageView().getPageBody().getStyleSheet(), "menu");
				styleSheet.setWidth("100%");
				styleSheet.setHeight("100%");
			}
			else if(JSONUtils.getBoolean(childView.getElementDefinition(), "bar")) { //弹出条容器division
				styleSheet = new StyleSheet();
				styleSheet.setPosition("absolute");
				styleSheet.setWidth("100%");
				styleSheet.setHeight("100%");
			}
			else if(JSONUtils.getBoolean(childView.getElementDefinition(), "barBody")) { //弹出条内容容器
				// Content scrolls vertically with a zero-width scroll bar when layout clips its
				// height to the available space.
				styleSheet = ServiceFactory.getStyleService().getChildStyleSheet(parentView.getStyleSheet(), "menuBar");
				styleSheet.setPosition("absolute");
				styleSheet.setScrollBar("scrollY");
				styleSheet.setScrollBarWidth(0);
			}
			else if(JSONUtils.getBoolean(childView.getElementDefinition(), "indicator")) { //指示块
				StyleSheet indicatorStyle = ServiceFactory.getStyleService().getChildStyleSheet(parentView.getStyleSheet(), "menuIndicator");
				// The menuIndicator height is read in dp; a missing or non-positive value turns
				// the indicator off by giving it height 0.
				double indicatorHeight = StringUtils.parseDouble(indicatorStyle.getHeight(), 0);
				if(indicatorHeight<=0) {
					indicatorStyle.setHeight("0");
				}
				else {
					StyleSheet barBodyStyle = ServiceFactory.getStyleService().getChildStyleSheet(parentView.getStyleSheet(), "menuBar");
					this.indicatorHeight = DimensionUtils.dp2px(childView.getContext(), indicatorHeight);
					indicatorStyle.setPosition("absolute");
					// Example: if dp2px gives 16 and the menuBar border is 1px, the box is 17px
					// high and 34px wide, twice its height, so a square rotated 45 degrees can fit
					// with its corner centred.
					indicatorStyle.setHeight((this.indicatorHeight + barBodyStyle.getBorderLeftWidth()) + "px");
					indicatorStyle.setWidth((this.indicatorHeight * 2 + barBodyStyle.getBorderLeftWidth() * 2) + "px");
				}
				styleSheet = indicatorStyle;
			}
			else if(JSONUtils.getBoolean(childView.getElementDefinition(), "indicatorArrow")) { //指示箭头
				// Relies on the indicator being styled before its arrow so that indicatorHeight is
				// already set; with no indicator height the arrow gets an empty style.
				StyleSheet indicatorStyle = new StyleSheet();
				if(indicatorHeight>0) {
					StyleSheet barBodyStyle = ServiceFactory.getStyleService().getChildStyleSheet(parentView.getStyleSheet(), "menuBar");
					indicatorStyle.setPosition("absolute");
					indicatorStyle.setShape("rect"); //新样式表没有形状时不画背景
					// Side = (indicatorHeight + border) * sqrt(2), truncated, so the rotated
					// square's half-diagonal matches the indicator box height: with 16 and 1, 17 *
					// 1.414 gives 24px.
					indicatorStyle.setHeight(((int)((indicatorHeight + barBodyStyle.getBorderLeftWidth()) * Math.sqrt(2))) + "px");
					indicatorStyle.setWidth(((int)((indicatorHeight + barBodyStyle.getBorderLeftWidth()) * Math.sqrt(2))) + "px");
					// Fill and all four borders copy the menuBar background and left border, so
					// the visible part of the arrow matches the bar.
					indicatorStyle.setBackgroundColor(barBodyStyle.getBackgroundColor());
					indicatorStyle.setBorderLeftColor(barBodyStyle.getBorderLeftColor());
					indicatorStyle.setBorderLeftWidth(barBodyStyle.getBorderLeftWidth());
					indicatorStyle.setBorderTopColor(barBodyStyle.getBorderLeftColor());
					indicatorStyle.setBorderTopWidth(barBodyStyle.getBorderLeftWidth());
					indicatorStyle.setBorderRightColor(barBodyStyle.getBorderLeftColor());
					indicatorStyle.setBorderRightWidth(barBodyStyle.getBorderLeftWidth());
					indicatorStyle.setBorderBottomColor(barBodyStyle.getBorderLeftColor());
					indicatorStyle.setBorderBottomWidth(barBodyStyle.getBorderLeftWidth());
					indicatorStyle.setRotate(45);
				}
				styleSheet = indicatorStyle;
			}
			else {
				// Any other view is styled by the callback.
				styleSheet = callback.onGetChildViewStyleSheet(this, childView);
			}
			return styleSheet;
		}
		
		/**
		 * 初始化页面主体视图
		 * @param pageBody
		 */
		final void initPageBody(View pageBody) {
			// A click on the page body outside the bars finishes the activity.
			pageBody.setSupportTouchActions(View.TOUCH_ACTION_CLICK);
			//添加视图事件监听器
			pageBody.setViewEventListener(new View.ViewEventListener(null) {
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onClick(android.view.MotionEvent)
				 */
				@Override
				public boolean onClick(MotionEvent motionEvent) throws Exception {
					pageBody.getActivity().finish();
					return true;
				}
			});
		}
		
		/**
		 * 初始化一个bar
		 * @param bar
		 */
		final void initBar(View bar) {
			//记录该条
			bars.add(bar);
			//为该条保存目标视图
			bar.setParameter("srcView", srcView);
			// Each bar keeps its own source and location, so later layout passes still place it
			// correctly after newer bars have replaced the page fields.
			bar.setParameter("location", location);
			//设置视图事件监听器
			bar.setViewEventListener(new View.ViewEventListener(null) {
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onLayout(com.ralnoza.androidclient.view.View, int, int, int, int)
				 */
				@Override
				public boolean onLayout(View view, int l, int t, int r, int b) {
					// The bounds offered by the parent are ignored and the bar places itself.
					layout(bar);
					return true;
				}
			});		
		}
		
		/**
		 * 在指定的位置上显示弹出条
		 * @param bar
		 */
		final void layout(View bar) {
			// Relies on barBody being the first child of the bar, as generateBarBodyJSON orders
			// them.
			View barBody = bar.getChildViews().get(0);
			//查看是否指定弹出位置
			Point location = (Point)bar.getParameter("location");
			//布局当前条
			int barBodyWidth = barBody.getMeasuredWidth();
			// Only the first recorded bar is the starting bar; every other bar is a child bar.
			boolean isChildBar = bars.get(0)!=bar;
			View pageBody = bar.findParentView(PageBody.class, false);
			int pageBodyHeight = pageBody.getView().getHeight();
			int pageBodyWidth = pageBody.getView().getWidth();
			int[] pageBodyLocation = new int[2];
			pageBody.getView().getLocationInWindow(pageBodyLocation);
			// With an explicit location the source is a zero-size point in window coordinates;
			// otherwise the source view's window position and size are used.
			int[] srcViewLocation = new int[] {location==null ? 0 : location.x, location==null ? 0 : location.y};
			int srcViewWidth = 0;
			int srcViewHeight = 0;
			if(location==null) {
				View srcView = (View)bar.getParameter("srcView");
				srcView.getView().getLocationInWindow(srcViewLocation);
				srcViewWidth = srcView.getView().getWidth();
				srcViewHeight = srcView.getView().getHeight();
			}
			int screenMargin = DimensionUtils.dp2px(bar.getContext(), 5);
			// Window coordinates become page-body coordinates by subtracting the body's own window
			// offset.
			int marginTop = srcViewLocation[1] - pageBodyLocation[1];
			int marginLeft = srcViewLocation[0] - pageBodyLocation[0];
			// highSpace and lowSpace are the room above and below the source inside a 5dp margin;
			// a child bar may cover its source item, so its upper space ends at the item's bottom
			// and its lower space starts at the item's top.
			int highSpace = marginTop - screenMargin + (isChildBar ? srcViewHeight : 0);
			int lowSpace = pageBodyHeight - marginTop - (isChildBar ? 0 : srcViewHeight) - screenMargin;
			// The first bar's height includes the indicator strip above or below its content.
			int barHeight = barBody.getMeasuredHeight() + (isChildBar ? 0 : indicatorHeight);
			int indicatorX; //指示块X坐标
			int indicatorY; //指示块Y坐标
			int left; //当前条左侧坐标
			int right; //当前条右侧坐标
			int top; //当前条顶部坐标
			if(!isChildBar) { //起始条
				// The arrow points at the source's horizontal centre, and the bar is kept at least
				// 2.5 indicator heights past the arrow on each side.
				indicatorX = marginLeft + srcViewWidth / 2;
				int minIndicatorWidth = (int)(indicatorHeight * 2.5);
				// Example: indicatorHeight 16 gives a minimum of 40; with centre 100, marginLeft
				// 60, width 200, body 400 and margin 10, right = max(min(260, 390), 140) = 260,
				// and since 60 > 60 is false it stays, giving left 60 and a relative indicatorX of
				// 40.
				right = Math.max(Math.min(marginLeft + barBodyWidth, pageBodyWidth - screenMargin), indicatorX + minIndicatorWidth);
				if(right - barBodyWidth > indicatorX - minIndicatorWidth) {
					right = indicatorX - minIndicatorWidth + barBodyWidth;
				}
				// The bar goes above only when it does not fit below and there is more room above;
				// either way its height is clipped to that space and the barBody scrolls the rest.
				if(lowSpace<barHeight && lowSpace<highSpace) { //空间不够，放在来源视图上方
					barHeight = Math.min(barHeight, highSpace);
					top = marginTop - barHeight;
					indicatorY = barHeight;
				}
				else { //放在来源视图下方
					barHeight = Math.min(barHeight, lowSpace);
					top = marginTop + srcViewHeight;
					indicatorY = 0;
				}
				left = right - barBodyWidth;
				// Made relative to the bar, since it is the pivot for the popup animations.
				indicatorX -= left;
			}
			else {
				// Child bars follow the previous bar's barAlign, opening to the right when it is
				// unset, and overlap the source item by 3dp.
				int margins = DimensionUtils.dp2px(bar.getContext(), 3); //边距3dp
				//从上级条复制对齐方式
				String align = JSONUtils.getString(bars.get(bars.size() - 2).getElementDefinition(), "barAlign"); //只支持right=向右扩展、left=向左扩展
				if(align == null || "right".equals(align)) { //向右扩展，看是否够空间
					right = marginLeft + srcViewWidth + barBodyWidth - margins;
					if(right > pageBodyWidth - screenMargin) { //右侧空间不够，放在左侧显示
						right = marginLeft + margins;
						// If neither side fits, the bar is pinned to the right margin and the
						// alignment is left unchanged.
						if(right - barBodyWidth < screenMargin) { //左侧也不够，靠右显示
							right = pageBodyWidth - screenMargin;
							left = right - barBodyWidth;
							indicatorX = 0;
						}
						else {
							// The switched direction is stored below, so deeper bars keep
							// extending the same way.
							align = "left";
							left = right - barBodyWidth;
							indicatorX = barBodyWidth;
						}
					}
					else {
						left = right - barBodyWidth;
						indicatorX = 0;
					}
				}
				else { //向左扩展，看是否够空间
					right = marginLeft + margins;
					if(right - barBodyWidth < screenMargin) { //左侧空间不够，放在右侧显示
						right = marginLeft + srcViewWidth + barBodyWidth - margins;
						if(right > pageBodyWidth - screenMargin) { //右侧也不够，靠左显示
							// If neither side fits, the bar is pinned to the left margin.
							right = barBodyWidth + screenMargin;
							left = right - barBodyWidth;
							indicatorX = barBodyWidth;
						}
						else {
							align = "right";
							left = right - barBodyWidth;
							indicatorX = 0;
						}
					}
					else {
						left = right - barBodyWidth;
						indicatorX = barBodyWidth;
					}
				}
				JSONUtils.setString(bar.getElementDefinition(), "barAlign", align); //记录条对齐方式
				if(lowSpace>=barHeight) { //下方空间够，顶部和父条顶部对齐
					top = marginTop;
					indicatorY = 0;
				}
				else if(highSpace>=barHeight) { //空间不够，放在上方显示，底部与父条底部对齐
					top = marginTop + srcViewHeight - barHeight;
					indicatorY = barHeight;
				}
				else {
					// If it fits neither below nor above, the bar is clipped to the body height
					// minus both margins and pinned above the bottom margin.
					barHeight = Math.min(pageBodyHeight - screenMargin * 2, barHeight);
					top = pageBodyHeight - screenMargin - barHeight;
					indicatorY = 0;
				}
			}
			// Stored in the definition so closeBars can shrink the bar back toward the same point.
			JSONUtils.setInt(bar.getElementDefinition(), "indicatorX", indicatorX); //记录指示箭头X坐标
			JSONUtils.setInt(bar.getElementDefinition(), "indicatorY", indicatorY); //记录指示箭头Y坐标
			//设置内容块的margin参数
			barBody.getStyleSheet().setMarginTop(isChildBar ? 0 : (indicatorY == 0 ? indicatorHeight : 0));
			barBody.getStyleSheet().setMarginLeft(0);
			if(bar.getChildViews().size()>1) {
				View indicator = bar.getChildViews().get(1);
				// Clipping to the indicator box hides the part of the rotated square outside it,
				// leaving a triangle.
				indicator.getView().setClipBounds(new Rect(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight()));
				// Centres the box on indicatorX, because its width is twice indicatorHeight plus
				// borders.
				indicator.getStyleSheet().setMarginLeft(indicatorX - indicatorHeight);
				View indicatorArrow = indicator.getChildViews().get(0);
				// Half the gap between the rotated square's diagonal and its side; shifting by
				// this puts the outer corner on the box edge. With side 24 it is about 4.97px.
				double arrowMargin = indicatorArrow.getMeasuredHeight() * 0.5 * (Math.sqrt(2) - 1);
				if(indicatorY == 0) {
					indicator.getStyleSheet().setMarginTop(0);
					indicatorArrow.getStyleSheet().setMarginTop(arrowMargin);
				}
				else {
					// With the arrow at the bottom, the box moves down to the bar's bottom edge.
					indicator.getStyleSheet().setMarginTop(barHeight - indicator.getMeasuredHeight());
					indicatorArrow.getStyleSheet().setMarginBottom(arrowMargin);
				}
			}
			//启动动画
			int bottom = top + barHeight;
			// The pop animation runs only when the height changes, so a new bar (height 0 before
			// its first layout) pops open, and later layouts at the same size do not replay it.
			int oldBarHeight = bar.getView().getHeight();
			bar.getView().layout(left, top, right, bottom);
			if(oldBarHeight != barHeight) {
				AnimatorUtils.popup(bar.getView(), true, true, indicatorX, indicatorY, 120, null);
			}
		}
		
		/**
		 * 初始化弹出菜单条
		 * @param barBody
		 */
		final void initBarBody(View barBody) {
			//添加视图事件监听器
			if(clickBarToFinish) {
				// Clicks on bar content finish the popup only if showPopupBar asked for it; child
				// bars share this page-wide flag.
				barBody.setSupportTouchActions(View.TOUCH_ACTION_CLICK);
			}
			((Division)barBody).setForceScroll(true);
			barBody.setViewEventListener(new View.ViewEventListener(null) {
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onLayout(com.ralnoza.androidclient.view.View, int, int, int, int)
				 */
				@Override
				public boolean onLayout(View view, int l, int t, int r, int b) { //拉伸高度至弹出条高度
					// A child bar has only its barBody, so returning false leaves the default
					// layout.
					if(view.getParentView().getChildViews().size()==1) { //没有箭头
						return false;
					}
					// barHeight already includes the indicator, so the content ends
					// indicatorHeight short of the bar's bottom. Example: with a 300px bar and a
					// 16px indicator on top, t is 16 and the content ends at 300.
					view.getView().layout(l, t, r, t + view.getParentView().getView().getHeight() - indicatorHeight); //改变内容块底部坐标
					return true;
				}
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onClick(android.view.MotionEvent)
				 */
				@Override
				public boolean onClick(MotionEvent motionEvent) throws Exception {
					// Same as the page body: a click on the content finishes the activity.
					barBody.getActivity().finish();
					return true;
				}
			});
		}
		
		/**
		 * 动画关闭弹出条
		 * @param barLevel
		 * @param animatorDuration
		 * @param onAnimatorEnd
		 */
		final void closeBars(final int barLevel, final int animatorDuration, AnimatorUtils.AnimatorListener onAnimatorEnd) {
			// The recursion ends once only barLevel bars remain, so passing 0 closes every bar.
			if(barLevel>=bars.size()) {
				onAnimatorEnd.onAnimationEnd(null);
				return;
			}
			// The newest bar always closes first, so nested bars fold up in reverse order of
			// opening.
			final View bar = bars.get(bars.size() - 1);
			final View pageBody = bar.getParentView();
			// The page body background is split into channels so the status bar can fade out of
			// it.
			final int backgroundColor = pageBody.getStyleSheet().getBackgroundColor(null)==null ? Color.TRANSPARENT : pageBody.getStyleSheet().getBackgroundColor(null); //菜单样式没有背景色时透明
			final int red = Color.red(backgroundColor);
			final int green = Color.green(backgroundColor);
			final int blue = Color.blue(backgroundColor);
			final int alpha = Color.alpha(backgroundColor);
			AnimatorUtils.popup(bar.getView(), false, true, 
						JSONUtils.getInt(bar.getElementDefinition(), "indicatorX", 0), 
						JSONUtils.getInt(bar.getElementDefinition(), "indicatorY", 0),
						animatorDuration,
						new AnimatorUtils.AnimatorListener() {
							/* (non-Javadoc)
							 * @see com.ralnoza.androidclient.util.AnimatorUtils.AnimatorListener#onAnimationEnd(android.animation.Animator)
							 */
							@Override
							public void onAnimationEnd(Animator animator) {
								// After each bar is removed, the method calls itself for the next
								// newest bar until barLevel is reached.
								super.onAnimationEnd(animator);
								bar.removeFromParentView();
								bars.remove(bars.size() - 1);
								closeBars(barLevel, animatorDuration, onAnimatorEnd);
							}
							
							/* (non-Javadoc)
							 * @see com.ralnoza.androidclient.util.AnimatorUtils.AnimatorListener#onAnimating(android.animation.Animator, float)
							 */
							@Override
							public void onAnimating(Animator animator, float percent) {
								super.onAnimating(animator, percent);
								// Only while the last bar closes does the whole body fade out; on
								// Lollipop and later the status bar colour fades with it.
								if(bars.size()==1) {
									pageBody.getView().setAlpha(1 - percent);
									if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
										pageBody.getActivity().getWindow().setStatusBarColor(Color.argb((int)((1 - percent) * alpha), red, green, blue));
									}
								}
							}
						});
		}
		
		/* (non-Javadoc)
		 * @see com.ralnoza.androidclient.pages.Page#onPageFinished(com.ralnoza.androidclient.Activity)
		 */
		@Override
		public boolean onPageFinished(final Activity activity) throws Exception {
			// The first call starts the close animation and returns false; when it ends the
			// listener sets 2 and calls activity.finish again, and that call notifies the callback
			// and returns true. Any call made while the value is 1 returns false.
			super.onPageFinished(activity);
			if(finish==2) {
				callback.onFinish(this);
				return true;
			}
			if(finish!=0) {
				return false;
			}
			//动画关闭所有弹出条
			finish = 1;
			// One bar closes in 200ms; several bars get min(100, 500 / count) each, e.g. 100ms
			// each for 3 bars and 83ms each for 6.
			closeBars(0, bars.size()==1 ? 200 : Math.min(100, 500 / bars.size()), new AnimatorUtils.AnimatorListener() {
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.AnimatorUtils.AnimatorListener#onAnimationEnd(android.animation.Animator)
				 */
				@Override
				public void onAnimationEnd(Animator animator) {
					super.onAnimationEnd(animator);
					finish = 2;
					activity.finish();
				}
			});
			return false;
		}

	}
	
	/**
	 * Hooks supplied by the caller: content JSON for each bar, setup and creation of views inside
	 * bar content, their styles (null keeps the default), and a notice once the popup has closed.
	 */
	public interface PopupBarCallback {
		public void onGenerateBarContentJSON(Page page, boolean isChildBar, JSONObject barBodyJSON) throws Exception;
		/**
		 * barSequence is the index in bars of the bar being built, 0 for the first.
		 */
		public void onInitChildView(Page page, View childView, int barSequence) throws Exception;
		public void onChildViewCreated(Page page, View childView) throws Exception;
		public StyleSheet onGetChildViewStyleSheet(Page page, View childView) throws Exception;
		public void onFinish(Page page) throws Exception;
	}
}
