/*
 * Turns a JSON element definition into a tree of native Android views, then sizes, lays out and
 * paints them from a style sheet. initView resolves the style sheet (first from ancestor
 * listeners, then from the style service) and registers the view in its parent's childViews. It
 * builds the WrapView container, optionally swaps in a loading page, creates children by
 * reflection from the "elements" array, attaches itself to the parent container and applies the
 * style. Sizing runs remeasure → measure → doMeasure → onMeasure, which repeats until child sizes
 * settle and climbs while sizes keep changing; doLayout then places the inner view and absolutely
 * positioned children. Backgrounds are ViewStateListDrawables of per-pseudo-class ViewDrawables
 * that call back into onDraw/draw, which load background images from assets or the network. A
 * chain of ViewEventListeners lets any ancestor intercept styling, measuring, layout, drawing and
 * touches.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.BitmapUtils;
import com.ralnoza.androidclient.util.CanvasUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.PropertyUtils;
import com.ralnoza.androidclient.util.ThreadPool;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class View {
	/**
	 * Shared by every View instance; drawBitmap hands it only first-draw reads of image files of
	 * 50000 bytes or more, and all other reads run inline.
	 */
	private static ThreadPool bitmapLoadThreadPool = new ThreadPool(20, 0, 0); //支持多线程的加载线程池
	
	/**
	 * Each constant is a single distinct bit, so values can be OR-ed into supportTouchActions and
	 * tested with &; isClickSupport and isTouchSupport each test a group of three.
	 */
	public static final int TOUCH_ACTION_CLICK = 0x01; //单击
	public static final int TOUCH_ACTION_TOUCH = 0x01<<2;  //拖住
	public static final int TOUCH_ACTION_VERTICAL_MOVE = 0x01<<3;  //上下滑动
	public static final int TOUCH_ACTION_HORIZONTAL_MOVE = 0x01<<4;  //左右滑动
	public static final int TOUCH_ACTION_LONG_PRESS = 0x01<<5;  //长按
	public static final int TOUCH_ACTION_DOUBLE_CLICK = 0x01<<6;  //双击
	
	/**
	 * getActivity returns null when this context is not an Activity.
	 */
	private Context context; //所在的activity
	/**
	 * Its "elements" array is replaced by a loading page's elements in writeLoadingPage and
	 * restored from the "elements.backup" parameter in reload.
	 */
	private JSONObject elementDefinition; //页面元素定义
	/**
	 * Added to the container before any child views, so it sits at index 0; measureInnerView sizes
	 * it and doLayout aligns it inside the padding and border box.
	 */
	private android.view.View innerView; //内部视图,如TextView、Image等

	private View parentView; //父视图
	/**
	 * Null until the first child registers in initView; the order follows the insertion index, and
	 * getNextSibling/getPreviousSibling read neighbours from it.
	 */
	private List<View> childViews; //子视图列表
	
	/**
	 * Stays null when createView throws or returns null; initView then undoes the parent
	 * registration and returns early.
	 */
	private WrapView view;	//视图,或视图容器

	private StyleSheet styleSheet; //样式表
	/**
	 * Non-null exactly while fullscreen mode is active, which is what isFullscreen reports; it
	 * also keeps the original parent whose childViews still holds this view.
	 */
	private View fullscreenFrom; //多媒体全屏之前所在视图
	private StyleSheet fullscreenFromStyleSheet; //多媒体全屏之前的样式
	/**
	 * Only the page children that were visible when fullscreen began, so exitFullscreen shows
	 * those again and leaves the others hidden.
	 */
	private List<View> fullscreenHiddenViews; //多媒体全屏时隐藏的页面子视图

	/**
	 * Read by child views in getParentViewUnfixedSize: "no" makes percentage widths subtract the
	 * fixed widths of siblings, "always" does the same for heights.
	 */
	private String wrap; //子对象是否支持换行
	private ViewEventListener viewEventListener; //视图事件监听器
	/**
	 * Created on first setParameter; storing null removes the key, so getParameter cannot tell an
	 * absent key from a null value.
	 */
	private Map<String, Object> parameters;
	
	/**
	 * Starts true and stays true while a loading page is shown; writeLoadingPage clears it when no
	 * loading page exists, and reload clears it once the real children are built.
	 */
	private boolean loading = true; //是否处于加载态

	/**
	 * While true, remeasure returns at once and isGone reports true for this view and every
	 * descendant.
	 */
	private boolean detachedFromWindow = false; //脱离了父容器

	private int supportTouchActions = 0; //支持的触摸事件
	
	/**
	 * Pixel sizes produced by measure; a GONE view gets 0 by 0, and parents read these values to
	 * resolve percentage sizes and to place absolute children.
	 */
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	/**
	 * Cleared when a child is added, so the next doMeasure measures every child whose
	 * measuredWidth is still 0.
	 */
	private boolean childViewsMeasured = false;
	/**
	 * A parent's doMeasure remeasures a child whose flag is set; measure clears it at its start.
	 */
	private boolean needRemeasure = false;

	/**
	 * While true, drawBitmap sends large image files to the thread pool; the first successful
	 * bitmap draw clears it, and restoring from onScrolled sets it again.
	 */
	private boolean firstDrawBitmap = true;
	
	/**
	 * Holds the container background while the view is scrolled out; non-null also marks that the
	 * inner view was detached by onScrolled.
	 */
	private Drawable[] drawableBackup = null; //移出可视区域时保存的背景

	/**
	 * View.java
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public View(Context context, JSONObject elementDefinition, View parentView) {
		// Only stores the arguments and reads "wrap"; no style sheet or native view exists until
		// initView runs.
		super();
		this.context = context; //所在的activity
		this.elementDefinition = elementDefinition; //页面元素定义
		this.parentView = parentView; //父视图
		wrap = JSONUtils.getString(elementDefinition, "wrap"); //子对象是否支持换行
	}
	
	/**
	 * 初始化创建,必须在activity完成创建视图之后调用
	 * @throws Exception
	 */
	public void initView(int index) throws Exception {
		//获取样式表
		traversalParentView(new TraversalViewCallback() {
			// Runs for each ancestor from the nearest upward; it writes the outer field, and
			// returning true at the first non-null style sheet stops the walk.
			public boolean processView(View view) throws Exception {
				if(view.getViewEventListener()!=null) {
					styleSheet = view.getViewEventListener().onGetChildViewStyleSheet(View.this);
					if(styleSheet!=null) return true;
				}
				return false;
			}
		});
		// The style service is used only when no ancestor listener supplied a style sheet.
		if(styleSheet==null) retrieveStyleSheet();
		if(viewEventListener!=null) {
			try {
				// The listener may adjust the resolved style sheet before anything is created; a
				// throw is logged so creation still goes on.
				viewEventListener.onResetStyleSheet(styleSheet);
			}
			catch(Throwable e) {
				Log.e("View", "onResetStyleSheet", e);
			}
		}
		traversalParentView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				// Stops at the first ancestor whose listener reports the child handled; the result
				// is not otherwise used.
				return view.getViewEventListener()!=null && view.getViewEventListener().onInitChildView(View.this);
			}
		});
		if(parentView!=null) { //添加到父视图列表中
			if(parentView.getChildViews()==null) {
				parentView.childViews = new ArrayList<>();
			}
			// -1 appends; any other index inserts and shifts later siblings, e.g. children [a, b]
			// with index 1 become [a, this, b].
			parentView.getChildViews().add(index==-1 ? parentView.getChildViews().size() : index, this);
			// Makes the parent's next doMeasure measure this new child, whose measuredWidth is
			// still 0.
			parentView.childViewsMeasured = false;
		}
		try {
			view = createView(); //创建容器
		}
		catch(Throwable e) {
			Log.e("View", "createView", e);
		}
		if(view==null) { //创建失败
			// Undoes the registration above so the parent's list never holds a view without a
			// container.
			if(parentView!=null) parentView.getChildViews().remove(this); //从父视图列表中移除
			return;
		}
		// Added before child views are loaded, so it stays at index 0 of the container.
		if(innerView!=null) view.addView(innerView); //添加内部视图
		// Must run before loadChildViews: with a loading page it has already replaced "elements",
		// so the loading page is what gets built here.
		writeLoadingPage(); //载入加载中页面
		if(!selfCreateChildViews()) { //子视图不需要自己创建
			// With "lazyLoad" set, no children are created now and a later loadChildViews call is
			// needed.
			if(!JSONUtils.getBoolean(elementDefinition, "lazyLoad")) loadChildViews(-1); //加载全部子视图
		}
		if(parentView!=null) { //添加到父容器中
			// Attached only after its own subtree is built, so the parent container receives a
			// complete view.
			parentView.addChildView(view, index); //添加到父结构中
		}
		traversalParentView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				return view.getViewEventListener()!=null && view.getViewEventListener().onChildViewCreated(View.this);
			}
		});
		// Applied last, once the container exists and sits in its parent.
		applyStyle(); //应用样式
	}
	
	/**
	 * 设置视图参数
	 * @param name void
	 * @param value
	 */
	public void setParameter(String name, Object value) {
		if(parameters==null) parameters = new HashMap<>();
		// A null value removes the key rather than storing null.
		if(value==null) parameters.remove(name);
		else parameters.put(name, value);
	}
	
	/**
	 * 获取视图参数
	 * @param name
	 * @return Object
	 */
	public Object getParameter(String name) {
		return parameters==null ? null : parameters.get(name);
	}
	
	/**
	 * 是否子视图自己创建
	 * @return
	 */
	protected boolean selfCreateChildViews() {
		return false;
	}
	
	/**
	 * 添加子视图
	 * @param view void
	 * @param index
	 */
	protected void addChildView(android.view.View view, int index) {
		// -1 appends to the container; other values insert at that native index, which counts the
		// inner view if one is present.
		if(index==-1) this.view.addView(view);
		else this.view.addView(view, index);
	}
	
	/**
	 * 移除所有子视图
	 */
	public void removeAllViews() {
		// Clears both the native container and childViews, leaving measured sizes untouched.
		view.removeAllViews();
		if(childViews!=null) childViews.clear();
	}
	
	/**
	 * 从父视图中移除
	 */
	public void removeFromParentView() {
		// Requires a parent; it detaches the native container and then notifies every ancestor up
		// to the root, as the callback always returns false.
		parentView.view.removeView(view);
		parentView.getChildViews().remove(this);
		traversalParentView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				view.onChildViewRemoved(View.this);
				return false;
			}
		});
	}
	
	/**
	 * 替换自己
	 * @param view
	 * @throws Exception void
	 */
	public void replaceView(View view) throws Exception {
		// The slot is captured before removal so the replacement takes the same position among
		// siblings.
		int index = parentView.getChildViews().indexOf(this);
		removeFromParentView();
		// The replacement is inserted under the parent given to its own constructor, at the
		// captured index.
		view.initView(index);
	}
	
	/**
	 * 子视图被移除,子类重载
	 * @param childView
	 */
	public void onChildViewRemoved(View childView) {
		
	}
	
	/**
	 * 载入加载中页面
	 */
	private void writeLoadingPage() {
		// Resolved through getSubPageBody; a missing or empty "loadingPageId" or an unknown page
		// means no loading page.
		JSONObject loadingPage = getSubPageBody(JSONUtils.getString(elementDefinition, "loadingPageId")); //加载中页面定义
		if(loadingPage==null) { //没有设置加载中页面
			loading = false; //不做处理
			return;
		}
		// The backup is written only once, so a second call cannot overwrite the real elements
		// with the loading page's.
		if(getParameter("elements.backup")==null) setParameter("elements.backup", JSONUtils.getJSONArray(elementDefinition, "elements")); //保存原有子视图列表
		// loadChildViews reads "elements", so this swap makes initView build the loading page
		// instead of the real content.
		JSONUtils.setJSONArray(elementDefinition, "elements", JSONUtils.getJSONArray(loadingPage, "elements")); //设置加载中页面
		// The loading page's wrap mode applies until reload restores the definition's own.
		wrap = JSONUtils.getString(loadingPage, "wrap");
		// A ViewPagerFlagment gets no delayed load from here.
		if(!(this instanceof ViewPagerFlagment)) writeLazyLoadView(); //写延时加载请求视图
	}
	
	/**
	 * 查看是否位于垂直滚动条中
	 * @return
	 */
	protected boolean isInVerticalScrollView() {
		// Finds the nearest ScrollView ancestor and recurses through outer scroll views, so a
		// non-scrolling scroll view nested in a vertical one still counts.
		ScrollView scrollView = (ScrollView)findParentView(ScrollView.class, true);
		return scrollView!=null && (scrollView.isVerticalScrollable() || scrollView.isInVerticalScrollView());
	}
	
	/**
	 * 查看是否位于水平滚动条中
	 * @return
	 */
	protected boolean isInHorizontalScrollView() {
		//位于多标签页中,视为位于水平滚动容器中
		if(findParentView(TabStripBody.class, false)!=null) return true;
		// Same walk as isInVerticalScrollView, checking horizontal scrolling.
		ScrollView scrollView = (ScrollView)findParentView(ScrollView.class, true);
		return scrollView!=null && (scrollView.isHorizontalScrollable() || scrollView.isInHorizontalScrollView());
	}
	
	/**
	 * 查看包含指定的子视图
	 * @param childView
	 * @return
	 */
	public boolean containChildView(View childView) {
		// True when childView sits anywhere below this view, not only as a direct child.
		return childView.isChildView(this);
	}
	
	/**
	 * 查看自己是否指定视图的子视图
	 * @param parentView
	 * @return
	 */
	private boolean isChildView(View parentView) {
		// Climbs the parent chain until it meets parentView or passes the root, where it returns
		// false.
		return this.parentView==parentView || (this.parentView!=null && this.parentView.isChildView(parentView));
	}
	
	/**
	 * 写延时加载页面
	 */
	protected void writeLazyLoadView() {
		// Does nothing once loading is false, i.e. when no loading page was written.
		if(!loading) return;
		// The real content is built after 60 ms on the handler, so the loading page built in
		// initView is shown first.
		Environment.handler.postDelayed(new Runnable() {
			public void run() {
				try {
					//指定了元素ID,且元素实例还未加载
					if(JSONUtils.getString(elementDefinition, "id")!=null && getActivity().getElementInstance(View.this)==null) {
						refresh(true); //重新获取子视图
					}
					else {
						reload(); //重新加载
					}
				}
				catch(Throwable e) {
					Log.e("View", "showLazyLoadView", e);
				}
			}
		}, 60); //60毫秒之后载入实际内容
	}
	
	/**
	 * 执行刷新
	 * @param fromCache
	 * @throws Exception void
	 */
	protected void refresh(boolean fromCache) throws Exception {
		Page page = getActivity().getPage();
		String url = page.getUrl();
		// Adds the element id as a query parameter, e.g. "page.html" becomes
		// "page.html?mobile.fetch=list1" and "page.html?a=1" becomes
		// "page.html?a=1&mobile.fetch=list1".
		url += (url.indexOf('?')==-1 ? '?' : '&') + "mobile.fetch=" + JSONUtils.getString(elementDefinition, "id");
		// Both onDataDownloaded and onDataUpdated feed doRefresh, so a cached response and a later
		// fresh one can each rebuild the children.
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.JSON, true, !fromCache, true, 0L, 0L, new DataService.DataServiceCallback() {
			private String systemPrompt;
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				// Kept so onEnd shows the prompt once, after the request has finished.
				systemPrompt = JSONUtils.getString((JSONObject)data, "systemPrompt");
				doRefresh((JSONObject)data);
			}
			
			public void onDataUpdated(String url, Object data, String owner) throws Exception {
				super.onDataUpdated(url, data, owner);
				systemPrompt = JSONUtils.getString((JSONObject)data, "systemPrompt");
				doRefresh((JSONObject)data);
			}
			
			public void onEnd(HttpUtils.HttpResponse httpResponse, boolean isHttpError, boolean isServiceUnavailable, boolean isCanceled) throws Exception {
				super.onEnd(httpResponse, isHttpError, isServiceUnavailable, isCanceled);
				// A refreshing ScrollView is told the outcome: true unless the service was
				// unavailable.
				if(View.this instanceof ScrollView) {
					((ScrollView)View.this).onRefreshCompleted(!isServiceUnavailable);
				}
				if(systemPrompt!=null) getAndroidClient().showToast(systemPrompt);
			}
		});
	}
	
	/**
	 * 刷新视图
	 */
	private void doRefresh(JSONObject data) {
		// With an existing element instance, its nested "elementInstances" are replaced by those
		// of the first instance in the response.
		JSONObject elementInstance = getActivity().getElementInstance(this);
		if(elementInstance!=null) {
			JSONUtils.setJSONArray(elementInstance, "elementInstances", JSONUtils.getJSONArray(JSONUtils.getJSONObject(JSONUtils.getJSONArray(data, "elementInstances"), 0), "elementInstances"));
		}
		else {
			//找到页面实例,将响应数据中的元素实例添加到页面实例中
			Page page = getActivity().getPage();
			// Without one, the response's first element instance is appended to the page instance,
			// or the whole response array is stored when the page has none yet.
			JSONArray elementInstances = JSONUtils.getJSONArray(page.getPageInstance(), "elementInstances");
			if(elementInstances!=null) {
				elementInstances.put(JSONUtils.getJSONObject(JSONUtils.getJSONArray(data, "elementInstances"), 0));
			}
			else {
				JSONUtils.setJSONArray(page.getPageInstance(), "elementInstances", JSONUtils.getJSONArray(data, "elementInstances"));
			}
		}
		// The rebuild is posted to the handler instead of running inside the data callback.
		Environment.handler.post(new Runnable() {
			public void run() {
				reload();
			}
		});
	}
	
	/**
	 * 重新加载子视图
	 */
	private void reload() {
		try {
			//还原子视图定义
			JSONArray elements = (JSONArray)getParameter("elements.backup");
			// Restores the real elements saved by writeLoadingPage; the backup stays so later
			// reloads can restore it again.
			if(elements!=null) JSONUtils.setJSONArray(elementDefinition, "elements", elements);
			// writeLoadingPage overwrote wrap with the loading page's value, so the definition's
			// own value is read back here.
			wrap = JSONUtils.getString(elementDefinition, "wrap");
			removeAllViews(); //清除所有子元素
			loadChildViews(-1); //载入子视图
			loading = false; //不再处于加载中
			// This view hears its own reload first, then each ancestor up to the root.
			onChildViewReloaded(this); //重新初始化后回调
			traversalParentView(new TraversalViewCallback() { //通知父视图
				public boolean processView(View view) throws Exception {
					view.onChildViewReloaded(View.this);
					return false;
				}
			});
			// Only sets the flag; the parent's next doMeasure sees it and measures this view
			// again.
			setNeedRemeasure(true); //需要重新调整大小
		}
		catch(Throwable e) {
			Log.e("View", "reload", e);
		}
	}
	
	/**
	 * 重新初始化之后回调
	 */
	protected void onChildViewReloaded(View childView) {
		
	}
	
	/**
	 * 载入子视图
	 * @param index
	 * @return List<View>
	 * @throws Exception
	 */
	public List<View> loadChildViews(int index) throws Exception {
		// Returns only the children that were created and attached, a subset of "elements".
		List<View> childViews = new ArrayList<>();
		JSONArray elements = JSONUtils.getJSONArray(elementDefinition, "elements");
		for(int i=0; i<(elements==null ? 0 : elements.length()); i++) { //遍历每个子元素定义
			JSONObject childElementDefinition = JSONUtils.getJSONObject(elements, i);
			// "pageElement" becomes "pageView" and dots are dropped, then the first letter is
			// upper-cased and the package prefixed, e.g. "pageElement" maps to class PageView in
			// this package.
			String type = JSONUtils.getString(childElementDefinition, "type").replace("pageElement", "pageView").replaceAll("\\.", "");
			String className = View.class.getPackage().getName() + "." + type.substring(0, 1).toUpperCase() + type.substring(1);
			// An unknown type throws here and propagates out, so elements after it are not loaded.
			Class<?> viewClass = Class.forName(className);
			// Every view class needs a public (Context, JSONObject, View) constructor.
			Constructor<?> constructor = viewClass.getConstructor(new Class<?>[]{Context.class, JSONObject.class, View.class});
			View childView = (View)constructor.newInstance(new Object[]{context, childElementDefinition, this});
			// The child's initView registers it in this view's childViews and native container
			// itself.
			childView.initView(index); //初始化,创建原生控件
			// A child whose container creation failed has already removed itself and is left out
			// of the result.
			if(childView.view!=null && childView.view.getParent()!=null) { //已创建且已加入父容器
				// Keeps siblings in order when inserting at a position, e.g. index 2 places three
				// children at 2, 3 and 4; -1 keeps appending.
				if(index!=-1) index++;
				childViews.add(childView);
			}
		}
		return childViews;
	}
	
	/**
	 * 获取样式表
	 */
	protected void retrieveStyleSheet() {
		// The style service receives this view and its inherited style, which is null unless a
		// subclass overrides getInheritedStyle.
		styleSheet = ServiceFactory.getStyleService().getStyleSheet(this, getInheritedStyle());
	}
	
	/**
	 * Returns null here; subclasses return an InheritedStyle when a style is to be taken from
	 * another view or class.
	 */
	public InheritedStyle getInheritedStyle() {
		return null;
	}
	
	/**
	 * 创建View
	 * @return
	 */
	protected WrapView createView() throws Exception {
		return new WrapView(this);
	}
	
	/**
	 * 查看是否支持触摸事件
	 * @return boolean
	 */
	public boolean isTouchSupport() {
		// True when any drag or touch bit is set, e.g. TOUCH_ACTION_VERTICAL_MOVE alone gives 0x08
		// & 0x1C = 0x08, so true.
		return (supportTouchActions & (TOUCH_ACTION_VERTICAL_MOVE | TOUCH_ACTION_HORIZONTAL_MOVE | TOUCH_ACTION_TOUCH)) != 0;
	}
	
	/**
	 * 查看是否是可点击视图
	 * @return
	 */
	public boolean isClickSupport() {
		// True for click, long press or double click; setState uses this to leave clickable
		// children out of a parent's state changes.
		return (supportTouchActions & (TOUCH_ACTION_CLICK | TOUCH_ACTION_LONG_PRESS | TOUCH_ACTION_DOUBLE_CLICK)) != 0;
	}
	
	/**
	 * 添加到父容器
	 */
	protected void onAttachedToWindow() {
		// Reattaching lets remeasure and isGone treat the view as live again.
		detachedFromWindow = false; //没有从父容器脱离
	}
	
	/**
	 * 触摸开始
	 * @param e
	 * @throws Exception void
	 */
	public void onTouchesBegan(MotionEvent e) throws Exception {
		// Touch callbacks only forward to the listener; without one they do nothing.
		if(viewEventListener!=null) viewEventListener.onTouchesBegan(e);
	}
	
	/**
	 * 触摸移动
	 * @param e
	 * @throws Exception
	 */
	public void onTouchesMoved(MotionEvent e, boolean horizontalMoved, boolean verticalMoved, float downX, float downY) throws Exception {
		if(viewEventListener!=null) viewEventListener.onTouchesMoved(e, horizontalMoved, verticalMoved, downX, downY);
	}
	
	/**
	 * 触摸结束
	 * @param e
	 * @throws Exception void
	 */
	public void onTouchesEnded(MotionEvent e, boolean clicked, boolean cancelled, final float downX, final float downY) throws Exception {
		if(viewEventListener!=null) viewEventListener.onTouchesEnded(e, clicked, cancelled, downX, downY);
	}
	
	/**
	 * 多点触摸开始事件
	 * @param e
	 * @param distance
	 * @param degree
	 * @throws Exception void
	 */
	public void onMultiTouchBegan(MotionEvent e, float distance, float degree) throws Exception {
		if(viewEventListener!=null) viewEventListener.onMultiTouchesBegan(e, distance, degree);
	}
	
	/**
	 * 多点触摸移动事件
	 * @param e
	 * @param distance
	 * @param degree
	 * @throws Exception void
	 */
	public void onMultiTouchMove(MotionEvent e, float distance, float degree) throws Exception {
		if(viewEventListener!=null) viewEventListener.onMultiTouchesMoved(e, distance, degree);
	}
	
	/**
	 * 多点触摸结束事件
	 * @param e
	 * @throws Exception void
	 */
	public void onMultiTouchesEnded(MotionEvent e) throws Exception {
		if(viewEventListener!=null) viewEventListener.onMultiTouchesEnded(e);
	}
	
	/**
	 * 点击事件,交给视图事件监听器处理
	 * @param e
	 * @return boolean
	 */
	public boolean onClick(MotionEvent e) throws Exception {
		// Returns false when no listener is set, i.e. the click is not consumed.
		return viewEventListener!=null && viewEventListener.onClick(e);
	}

	public void setPressed(boolean pressed) {
		// The flag is inverted twice, here and in setState(android.view.View, ...), so the native
		// hovered state ends up equal to pressed; the state lists map hovered to "pressed".
		setState(android.R.attr.state_hovered, !pressed);
	}
	
	public void setSelected(boolean selected) {
		// Same double inversion: the native selected state equals selected.
		setState(android.R.attr.state_selected, !selected);
	}

	public void setActivated(boolean activated) {
		// Same double inversion: the native activated state equals activated.
		setState(android.R.attr.state_activated, !activated);
	}
	
	public void setVisited(boolean visited) {
		// Not inverted here, so setEnabled(!visited) runs: a visited view is disabled, which picks
		// the "visited" entries keyed on -state_enabled.
		setState(android.R.attr.state_enabled, visited);
	}
	/**
	 * 设置视图状态
	 * @param state
	 * @param toggle
	 * @return void
	 */
	private void setState(int state, boolean toggle) {
		// Applied to the container, the inner view and, recursively, every child that is not
		// itself clickable.
		setState(view, state, toggle);
		if(innerView!=null) setState(innerView, state, toggle);
		Iterator<View> iterator = childViews==null ? null : childViews.iterator();
		while(iterator!=null && iterator.hasNext()) {
			View childView = iterator.next();
			//子按钮拥有独立操作能力，点击子按钮不应该改变父按钮的状态
			if(!childView.isClickSupport()) childView.setState(state, toggle);
		}
	}
	
	/**
	 * 设置视图状态
	 * @param view
	 * @param state void
	 * @param toggle
	 */
	private void setState(android.view.View view, int state, boolean toggle) {
		if(view==null) return;
		// Only these four states are handled; any other state value is ignored.
		if(state==android.R.attr.state_hovered) {
			view.setHovered(!toggle);
		}
		else if(state==android.R.attr.state_selected) {
			view.setSelected(!toggle);
		}
		else if(state==android.R.attr.state_activated) {
			view.setActivated(!toggle);
		}
		else if(state==android.R.attr.state_enabled) {
			view.setEnabled(!toggle);
		}
	}
	
	/**
	 * 重新计算大小,大小改变时逐级向上重算
	 */
	public void remeasure() {
		// Returns without measuring while detached or before the page view has a positive width,
		// since there is nothing yet to size against.
		if(detachedFromWindow ||  (getActivity()!=null && getActivity().getPageView().getMeasuredWidth()<=0)) return;
		View view = this;
		do {
			// A root view is measured with -1, meaning no bound from a parent.
			boolean[] changed = view.measure(
					view.getParentView()==null ? -1 : view.getParentView().computeMeasureMaxWidth(),
					view.getParentView()==null ? -1 : view.getParentView().computeMeasureMaxHeight(),
							view
			);
			// Climbing stops at the root, when neither size changed, or at an absolutely
			// positioned view, whose size changes are also ignored by its parent's doMeasure.
			if(view.getParentView()==null || (!changed[0] && !changed[1]) || "absolute".equals(view.getStyleSheet().getPosition())) break;
			view = view.getParentView();
			// A TableRow is skipped, so measuring continues at the row's own parent.
			if(view instanceof TableRow) view = view.getParentView();
		}
		while(true);
	}
	
	/**
	 * 计算大小
	 * @return boolean[]
	 */
	private boolean[] measure(int parentWidth, int parentHeight, View sourceView) {
		// Cleared first, so a flag set while measuring survives for the next pass.
		needRemeasure = false;
		boolean[] changed = new boolean[2];
		// A GONE view gets 0 by 0 without measuring its children; changed reports whether it had a
		// non-zero size before.
		if(view.getVisibility()==android.view.View.GONE) { //不显示，宽高为0
			changed[0] = measuredWidth!=0;
			changed[1] = measuredHeight!=0;
			measuredWidth = 0;
			measuredHeight = 0;
			return changed;
		}
		// Compared at the end to report which dimensions changed.
		int oldWidth = measuredWidth;
		int oldHeight = measuredHeight;
		//1、计算控件大小
		doMeasure(parentWidth, parentHeight, sourceView);
		// Each limit is tried by putting it in place of width/height, measuring, and then
		// restoring the declared values. Example: auto width measures 120 and min-width is 200.
		// The min pass gives 200, which is more than 120, so recalculate becomes 2 and 200 is
		// kept. Had auto given 300, the min pass would give 200, the limit would have no effect,
		// and recalculate would stay 1. A max pass with no effect after a min limit took effect
		// measures the min limit again, so its result is kept.
		int recalculate = 0; //0:不需要重算，1:需重算，2：限制生效，保留限制下的计算结果
		if(styleSheet.getMinWidth()!=null || styleSheet.getMinHeight()!=null) { //存在最小宽度/高度限制
			recalculate = 1;
			String width = styleSheet.getWidth();
			String height = styleSheet.getHeight();
			if(styleSheet.getMinWidth()!=null) styleSheet.setWidth(styleSheet.getMinWidth());
			if(styleSheet.getMinHeight()!=null) styleSheet.setHeight(styleSheet.getMinHeight());
			int width1 = measuredWidth;
			int height1 = measuredHeight;
			// Measures once more with the min limits standing in for the declared width and
			// height.
			doMeasure(parentWidth, parentHeight, sourceView);
			if((styleSheet.getMinWidth()!=null && width1<measuredWidth) || (styleSheet.getMinHeight()!=null && height1<measuredHeight)) {
				recalculate = 2;
			}
			// Puts the declared values back, so the style sheet is unchanged when measure returns.
			styleSheet.setWidth(width);
			styleSheet.setHeight(height);
		}
		if(styleSheet.getMaxWidth()!=null || styleSheet.getMaxHeight()!=null) { //存在最大宽度/高度限制
			recalculate = Math.max(1, recalculate);
			String width = styleSheet.getWidth();
			String height = styleSheet.getHeight();
			if(styleSheet.getMaxWidth()!=null) styleSheet.setWidth(styleSheet.getMaxWidth());
			if(styleSheet.getMaxHeight()!=null) styleSheet.setHeight(styleSheet.getMaxHeight());
			int width1 = measuredWidth;
			int height1 = measuredHeight;
			doMeasure(parentWidth, parentHeight, sourceView);
			if((styleSheet.getMaxWidth()!=null && width1>measuredWidth) || (styleSheet.getMaxHeight()!=null && height1>measuredHeight)) {
				recalculate = 2;
			}
			else if(recalculate==2) { //最大限制未生效而最小限制生效, 恢复最小限制下的计算结果
				styleSheet.setWidth(styleSheet.getMinWidth()!=null ? styleSheet.getMinWidth() : width);
				styleSheet.setHeight(styleSheet.getMinHeight()!=null ? styleSheet.getMinHeight() : height);
				// Measures again under the min limits so the kept result is the one those limits
				// produce.
				doMeasure(parentWidth, parentHeight, sourceView);
			}
			styleSheet.setWidth(width);
			styleSheet.setHeight(height);
		}
		if(recalculate==1) { //限制未生效,按原样式重算
			// Neither limit changed anything, so the size is measured again from the declared
			// style.
			doMeasure(parentWidth, parentHeight, sourceView);
		}
		// Reports changes against the size held before this call, which remeasure uses to decide
		// whether to climb further.
		changed[0] = measuredWidth!=oldWidth;
		changed[1] = measuredHeight!=oldHeight;
		return changed;
	}
	
	/**
	 * 计算大小
	 * @param parentWidth	: 可用的父容器宽度
	 * @param parentHeight	：可用的父容器高度
	 * @param sourceView	：计算大小的源头视图
	 */
private void doMeasure(int parentWidth, int parentHeight, View sourceView) {
	int childWidthChanged = 0; //子控件宽度是否发生变化：0:不改变，1:改变，但不影响自己宽度，2:很可能改变自己的宽度/高度
	int childHeightChanged = 0; //子控件高度是否发生变化：0:不改变，1:改变，但不影响自己宽度，2:很可能改变自己的宽度/高度
	// Repeats until a pass finds no child whose size changed; the pass count k decides when this
	// view measures itself.
	for(int k=0; ; k++) {
		boolean widthChanging = false; //当前大小变化是否是因为实际宽度引起的变化
		boolean heightChanging = false; //当前大小变化是否是因为实际高度引起的变化
		// Decides headCalc on the first pass and which children count as auto-sized in the second
		// condition below.
		boolean widthIfAutoSize = "auto"==styleSheet.getWidth(); //宽度是否自适应（比如内容改变引起宽度改变）
		boolean heightIfAutoSize = "auto"==styleSheet.getHeight(); //高度是否自适应
		//2、改变自己的大小
		boolean headCalc = k==0 ? (childViewsMeasured || !widthIfAutoSize || !heightIfAutoSize || innerView!=null) : (this instanceof Table || childWidthChanged>0 || childHeightChanged>0);
		if(headCalc) { //非第一次计算时：1、table迭代重算，2、子控件大小发生改变
		//调整自己大小
			Size size = viewEventListener==null ? null : viewEventListener.onMeasure(this, parentWidth, parentHeight);
			// The listener may supply the size; otherwise onMeasure computes it, while a
			// listener-supplied size still gets the inner view measured against its padding and
			// border box.
			if(size==null) {
				size = onMeasure(parentWidth, parentHeight);
			}
			else {
				//调整内部视图大小
				if(innerView!=null) measureInnerView(size.getWidth() - styleSheet.getPaddingLeft() - styleSheet.getPaddingRight() - styleSheet.getBorderLeftWidth() - styleSheet.getBorderRightWidth(), size.getHeight() - styleSheet.getPaddingTop() - styleSheet.getPaddingBottom() - styleSheet.getBorderTopWidth() - styleSheet.getBorderBottomWidth());
			}
			// These record whether this view's own size moved, which decides which percentage or
			// auto children need measuring.
			widthChanging = size.getWidth()!=measuredWidth;
			heightChanging = size.getHeight()!=measuredHeight;
			if(widthChanging	|| heightChanging) {
				measuredWidth = size.getWidth();
				measuredHeight = size.getHeight();
			}
		}
		//3、调整子视图大小
		if(childViews==null) return;
		//查看子视图是否需重新计算大小
		int childWidthChanged1 = childWidthChanged;
		// The levels from the previous pass are kept for this pass's tests and reset to collect
		// the new ones.
		int childHeightChanged1 = childHeightChanged;
		childWidthChanged = 0;
		childHeightChanged = 0;
		// MIN_VALUE marks the available space as not yet computed, so it is worked out at most
		// once per pass and only if some child is measured.
		int defaultParentWidth = Integer.MIN_VALUE;
		int defaultParentHeight = Integer.MIN_VALUE;
		for(View childView : childViews) {
			String width = childView.getStyleSheet().getWidth();
			String height = childView.getStyleSheet().getHeight();
			// Besides the width and height rules below, a child is measured when flagged, when it
			// is new and unmeasured, or when a level-2 change last pass may have resized this view
			// and the child is a percentage.
			if(childView.needRemeasure 
					|| !childViewsMeasured && childView.measuredWidth==0
					|| (childWidthChanged1>1 && width.endsWith("%")) || (childHeightChanged1>1 && height.endsWith("%"))
					||
					((widthChanging || (k==0 && (widthIfAutoSize || this==sourceView)) || childView instanceof TableCell || (widthIfAutoSize && this instanceof Table)) && (width.endsWith("%") || "auto".equals(width))) //宽度要重算的条件：1、父视图宽度变化、2、第一次计算且父视图宽度自适应或父视图是调整大小的源头、3、自己是表格单元格、4、父视图是宽度自适应的表格
					||
					((heightChanging || (k==0 && (heightIfAutoSize || this==sourceView)) || childView instanceof TableCell || (heightIfAutoSize && this instanceof Table)) && (height.endsWith("%") || "auto".equals(height))) //高度计算的条件：同上
					) { //调整子视图宽度/高度
				if(defaultParentWidth==Integer.MIN_VALUE) {
					defaultParentWidth = computeMeasureMaxWidth();
					defaultParentHeight = computeMeasureMaxHeight();
				}
				// Children are measured against this view's content box, not the parentWidth
				// passed in.
				boolean[] changed = childView.measure(defaultParentWidth, defaultParentHeight, sourceView);
				// A changed child scores 1 for a percentage width and 2 otherwise, and 0 when
				// absolute; e.g. "50%" gives 1, "auto" or "80px" gives 2, and the highest score is
				// kept.
				childWidthChanged = Math.max(childWidthChanged, (changed[0] && !"absolute".equals(childView.getStyleSheet().getPosition()) ? (width.endsWith("%") ? 1 : 2) : 0));
				childHeightChanged = Math.max(childHeightChanged, (changed[1] && !"absolute".equals(childView.getStyleSheet().getPosition()) ? (height.endsWith("%") ? 1 : 2) : 0));
			}
		}
		// Set after the first full pass, so later passes skip children that are unmeasured only
		// because they are new.
		childViewsMeasured = true;
		// No child changed, so the sizes have settled; otherwise another pass runs with the new
		// change levels.
		if(childWidthChanged==0 && childHeightChanged==0) {
			break;
		}
	} //end for
}
	
	/**
	 * 计算子容器大小时，父容器可用的宽度
	 * @return
	 */
	private int computeMeasureMaxWidth() {
		int maxWidth;
		if("auto".equals(styleSheet.getWidth())) { //宽度自适应，将父容器宽度作为可用宽度
			// An auto width borrows its parent's available width less this view's margins; the
			// root has no bound and gives -1.
			maxWidth = parentView==null ? -1 : parentView.computeMeasureMaxWidth() - (int)styleSheet.getMarginLeft() - (int)styleSheet.getMarginRight();
		}
		else { //宽度固定
			maxWidth = measuredWidth;
		}
		// Padding and border are then taken off, e.g. 400 from the parent, margins 10+10, padding
		// 8+8 and border 1+1 give 400-20-18 = 362.
		return maxWidth==-1 ? -1 : maxWidth - styleSheet.getPaddingLeft() - styleSheet.getPaddingRight() - styleSheet.getBorderLeftWidth() - styleSheet.getBorderRightWidth();
	}
	
	/**
	 * 计算子容器大小时，父容器可用的高度
	 * @return
	 */
	private int computeMeasureMaxHeight() {
		int maxHeight;
		if("auto".equals(styleSheet.getHeight())) { //高度自适应，将父容器高度作为可用高度
			// Same rule as computeMeasureMaxWidth applied to the vertical margins, padding and
			// borders.
			maxHeight = parentView==null ? -1 : parentView.computeMeasureMaxHeight() - (int)styleSheet.getMarginTop() - (int)styleSheet.getMarginBottom();
		}
		else { //高度固定
			maxHeight = measuredHeight;
		}
		return maxHeight==-1 ? -1 : maxHeight - styleSheet.getPaddingTop() - styleSheet.getPaddingBottom() - styleSheet.getBorderTopWidth() - styleSheet.getBorderBottomWidth();
	}
	
	/**
	 * 计算大小
	 * @param parentWidth
	 * @param parentHeight
	 * @return Size
	 */
	protected Size onMeasure(int parentWidth, int parentHeight) {
		// Null when neither dimension is a percentage; only the percentage branches read it.
		Size parentViewUnfixedSize = getParentViewUnfixedSize(); //父视图未被固定的大小,百分比宽度的时候根据这个计算
		int width;
		boolean innerViewMeasured = false;
		// An auto width is the inner view's measured width plus padding and border, or just
		// padding and border when there is no inner view.
		if("auto".equals(styleSheet.getWidth())) { //自动调节
			if(innerView!=null) {
				//调整内部视图大小，计算宽度
				measureInnerView(parentWidth==-1 ? -1 : parentWidth - (int)styleSheet.getMarginLeft() - (int)styleSheet.getMarginRight() - styleSheet.getPaddingLeft() - styleSheet.getPaddingRight() - styleSheet.getBorderLeftWidth() - styleSheet.getBorderRightWidth(), parentHeight==-1 ? -1 : parentHeight - (int)styleSheet.getMarginTop() - (int)styleSheet.getMarginBottom() - styleSheet.getPaddingTop() - styleSheet.getPaddingBottom() - styleSheet.getBorderTopWidth() - styleSheet.getBorderBottomWidth());
				innerViewMeasured = true;
			}
			width = (innerView==null ? 0 : innerView.getMeasuredWidth()) + styleSheet.getPaddingLeft() + styleSheet.getPaddingRight() + styleSheet.getBorderLeftWidth() + styleSheet.getBorderRightWidth();	
		}
		else if(styleSheet.getWidth().indexOf("px")!=-1) { //绝对宽度
			// A "px" value is raw pixels, e.g. "120px" gives 120.
			width = Integer.parseInt(styleSheet.getWidth().replace("px", ""));
		}
		else if(styleSheet.getWidth().indexOf("%")==-1) { //绝对宽度
			// A bare number is treated as dp and converted by DimensionUtils.dp2px.
			width = DimensionUtils.dp2px(context, Double.parseDouble(styleSheet.getWidth()));
		}
		else { //相对宽度
			// A percentage takes that share of the parent's unfixed width, then subtracts the
			// margins, e.g. "50%" of 600 with margins 10+10 gives 300-20 = 280.
			width = Math.round(Float.parseFloat(styleSheet.getWidth().replace("%", "")) * parentViewUnfixedSize.getWidth() / 100) - (int)styleSheet.getMarginLeft() - (int)styleSheet.getMarginRight();
		}
		int height;
		if("auto".equals(styleSheet.getHeight())) { //自动调节
			// The inner view is measured again only if the width branch did not already do it.
			if(innerView!=null && !innerViewMeasured) {
				//调整内部视图大小，计算高度
				measureInnerView(width -styleSheet.getPaddingLeft() - styleSheet.getPaddingRight() - styleSheet.getBorderLeftWidth() - styleSheet.getBorderRightWidth(),  parentHeight==-1 ? parentHeight : parentHeight - (int)styleSheet.getMarginTop() - (int)styleSheet.getMarginBottom() - styleSheet.getPaddingTop() - styleSheet.getPaddingBottom() - styleSheet.getBorderTopWidth() - styleSheet.getBorderBottomWidth());
				innerViewMeasured = true;
			}
			height = (innerView==null ? 0 : innerView.getMeasuredHeight()) + styleSheet.getPaddingTop() + styleSheet.getPaddingBottom() + styleSheet.getBorderTopWidth() + styleSheet.getBorderBottomWidth();
		}
		else if(styleSheet.getHeight().indexOf("px")!=-1) {
			height = Integer.parseInt(styleSheet.getHeight().replace("px", ""));
		}
		else if(styleSheet.getHeight().indexOf(":")!=-1) {
			// A ratio height scales the width just computed, e.g. "9:16" with width 320 gives
			// 320*9/16 = 180.
			String[] hs = styleSheet.getHeight().split(":");
			height = (int)(width * Double.parseDouble(hs[0])/Double.parseDouble(hs[1]));
		}
		else if(styleSheet.getHeight().indexOf("%")==-1) { //绝对高度
			height = DimensionUtils.dp2px(context, Double.parseDouble(styleSheet.getHeight()));
		}
		else { //相对高度
			// Same as the percentage width, using the unfixed height and the vertical margins.
			height = Math.round(Float.parseFloat(styleSheet.getHeight().replace("%", "")) * parentViewUnfixedSize.getHeight() / 100) - (int)styleSheet.getMarginTop() - (int)styleSheet.getMarginBottom();
		}
		//调整内部视图大小
		if(innerView!=null && (!innerViewMeasured || !"auto".equals(styleSheet.getHeight()))) measureInnerView(width - styleSheet.getPaddingLeft() - styleSheet.getPaddingRight() - styleSheet.getBorderLeftWidth() - styleSheet.getBorderRightWidth(), height - styleSheet.getPaddingTop() - styleSheet.getPaddingBottom() - styleSheet.getBorderTopWidth() - styleSheet.getBorderBottomWidth());
		// The size includes padding and border but not margins.
		return new Size(width, height);
	}
	
	/**
	 * 度量内部视图
	 * @param parentWidth
	 * @param parentHeight void
	 */
	protected void measureInnerView(int parentWidth, int parentHeight) {
		// The inner view must have layout params; their width and height choose how the given
		// space is applied.
		ViewGroup.LayoutParams layoutParams = innerView.getLayoutParams();
		int widthMeasureSpec;
		if(layoutParams.width==ViewGroup.LayoutParams.MATCH_PARENT) {
			// match_parent fills the space exactly when it is positive; 0 or -1 means the space is
			// unknown, so no constraint is given.
			widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(parentWidth, parentWidth>0 ? android.view.View.MeasureSpec.EXACTLY : android.view.View.MeasureSpec.UNSPECIFIED);
		}
		else if(layoutParams.width==ViewGroup.LayoutParams.WRAP_CONTENT) {
			// wrap_content width may take up to the available width, so text wraps at the content
			// box.
			widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(parentWidth, android.view.View.MeasureSpec.AT_MOST);
		}
		else {
			// A fixed layout width is applied exactly and ignores the given space.
			widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(layoutParams.width, android.view.View.MeasureSpec.EXACTLY);
		}
		int heightMeasureSpec;
		if(layoutParams.height==ViewGroup.LayoutParams.MATCH_PARENT) {
			heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(parentHeight, parentHeight<=0 ? android.view.View.MeasureSpec.UNSPECIFIED : android.view.View.MeasureSpec.EXACTLY);
		}
		else if(layoutParams.height==ViewGroup.LayoutParams.WRAP_CONTENT) {
			// wrap_content height is given no practical limit, so the inner view reports its full
			// content height.
			heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, android.view.View.MeasureSpec.AT_MOST);
		}
		else {
			heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(layoutParams.height, android.view.View.MeasureSpec.EXACTLY);
		}
		innerView.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * 获取父视图未被固定的大小,百分比宽度的时候根据这个计算
	 * @return Size
	 */
	protected Size getParentViewUnfixedSize() {
		// Walks up from this view to the first ancestor with a fixed size, or to the root,
		// subtracting padding, borders and fixed siblings on the way.
		boolean percentWidth = styleSheet.getWidth().indexOf("%")!=-1;
		boolean percentHeight = styleSheet.getHeight().indexOf("%")!=-1;
		// Only percentage dimensions need a reference size; null signals that none does.
		if(!percentWidth && !percentHeight) return null;
		int unfixedWidth = -1;
		int unfixedHeight = -1;
		View view = this;
		//绝对定位时,不扣除兄弟视图占用的空间
		boolean absolutePosition = "absolute".equals(styleSheet.getPosition());
		int fixedWidth = 0;
		int fixedHeight = 0;
		// Stops once every needed dimension is found or the root has been passed; a dimension not
		// needed stays -1.
		while(view!=null && ((percentWidth && unfixedWidth==-1) || (percentHeight && unfixedHeight==-1))) {
			//舍弃内边距、边框
			if(view!=this) { //非第一个视图,累计内边距和边框
				// Padding and border of each ancestor above this view accumulate, since that space
				// is not available to it.
				fixedWidth += view.getStyleSheet().getPaddingLeft() + view.getStyleSheet().getPaddingRight() + view.getStyleSheet().getBorderLeftWidth() + view.getStyleSheet().getBorderRightWidth();
				fixedHeight += view.getStyleSheet().getPaddingTop() + view.getStyleSheet().getPaddingBottom() + view.getStyleSheet().getBorderTopWidth() + view.getStyleSheet().getBorderBottomWidth();
				if(unfixedWidth==-1 && (view.getParentView()==null || !"auto".equals(view.getStyleSheet().getWidth()))) unfixedWidth = view.getMeasuredWidth() - fixedWidth; //非第一个视图且宽度非自适应，在宽度自适应状态下，子元素不允许占用父元素空间
				if(unfixedHeight==-1 && (view.getParentView()==null || !"auto".equals(view.getStyleSheet().getHeight()))) unfixedHeight = view.getMeasuredHeight() - fixedHeight; //非第一个视图且高度非自适应，在高度自适应状态下，子元素不允许占用父元素空间
			}
			if(view.getParentView()!=null) {
				//父视图不换行/总是换行时,扣除兄弟视图已固定的宽度/高度
				String wrap = view.getParentView().getWrap();
				if(!absolutePosition && ((percentWidth && "no".equals(wrap)) || (percentHeight && "always".equals(wrap)))) {
					// Fixed siblings of the view at the current level are subtracted, e.g. parent
					// width 400 with padding 10+10 and a 100-wide sibling with no margins leaves
					// 400-20-100 = 280.
					Size fixedSize = view.fixedSizeTotal();
					if("no".equals(wrap)) {
						fixedWidth += fixedSize.getWidth();
					}
					else if("always".equals(wrap)) {
						fixedHeight += fixedSize.getHeight();
					}
				}
			}
			view = view.getParentView();
		}
		// -1 in a dimension means it was not needed or could not be resolved.
		return new Size(unfixedWidth, unfixedHeight);
	}

	/**
	 * 累计其它已明确大小的兄弟视图
	 * @return Size
	 */
	private Size fixedSizeTotal() {
		int fixedWidth = 0;
		int fixedHeight = 0;
		for(View childView : getParentView().getChildViews()) {
			// Gone, self and absolute siblings take no space in the flow and are skipped.
			if(childView.isGone() || childView==this || "absolute".equals(childView.getStyleSheet().getPosition())) continue; //跳过不显示的、自己、绝对定位的视图
			// Percentage siblings are excluded because their size itself depends on the remaining
			// space.
			if(childView.getStyleSheet().getWidth().indexOf("%")==-1) fixedWidth += childView.getMeasuredWidth() + childView.getStyleSheet().getMarginLeft() + childView.getStyleSheet().getMarginRight();
			// Fixed heights also count the sibling's elevation as occupied space.
			if(childView.getStyleSheet().getHeight().indexOf("%")==-1) fixedHeight += childView.getMeasuredHeight() + childView.getStyleSheet().getMarginTop() + childView.getStyleSheet().getMarginBottom() + childView.getStyleSheet().getElevation();
		}
		return new Size(fixedWidth, fixedHeight);
	}

	/**
	 * 视图大小发生改变后进行布局
	 * @param changed
	 * @param l
	 * @param t
	 * @param r
	 * @param b void
	 */
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		//布局内部视图
		if(innerView!=null && view.getChildCount()>0) {
			// The inner view is aligned inside the box left after padding and border.
			int leftOffset = styleSheet.getPaddingLeft() + styleSheet.getBorderLeftWidth();
			int rightOffset = styleSheet.getPaddingRight() + styleSheet.getBorderRightWidth();
			int topOffset = styleSheet.getPaddingTop() + styleSheet.getBorderTopWidth();
			int bottomOffset = styleSheet.getPaddingBottom() + styleSheet.getBorderBottomWidth();
			// left or top gives 0, center or middle gives half, anything else the full remaining
			// space, e.g. width 200, inner 100, offsets 10+10, center gives 10 + round(0.5*80) =
			// 50.
			int left = leftOffset + Math.round("left".equals(styleSheet.getHorizontalAlign()) ? 0 : ("center".equals(styleSheet.getHorizontalAlign()) ? 0.5f : 1) * (width - innerView.getMeasuredWidth() - leftOffset - rightOffset) );
			int top = topOffset + Math.round("top".equals(styleSheet.getVerticalAlign()) ? 0 : ("middle".equals(styleSheet.getVerticalAlign()) ? 0.5f : 1) * (height - innerView.getMeasuredHeight() - topOffset - bottomOffset) );
			innerView.layout(left, top, left + innerView.getMeasuredWidth(), top + innerView.getMeasuredHeight());
		}
		//调整绝对定位子视图位置
		Iterator<View> iterator = getChildViews()==null ? null : getChildViews().iterator();
		while(iterator!=null && iterator.hasNext()) {
			View childView = iterator.next();
			// Only absolutely positioned children are placed here; flow children are skipped.
			if(!"absolute".equals(childView.getStyleSheet().getPosition())) continue;
			int left;
			// Double.MIN_VALUE marks an unset margin; a left margin wins over a right one, and
			// with neither the child is centered.
			if(childView.getStyleSheet().getMarginLeft()!=Double.MIN_VALUE) { //左边距
				left = (int)childView.getStyleSheet().getMarginLeft() + styleSheet.getPaddingLeft() + styleSheet.getBorderLeftWidth();
			}
			else if(childView.getStyleSheet().getMarginRight()!=Double.MIN_VALUE) { //右边距
				// Anchors to the right edge, e.g. width 300, child 100, right margin 20, right
				// padding 5 and no border give 300-100-20-5 = 175.
				left = width - childView.view.getMeasuredWidth() - (int)childView.getStyleSheet().getMarginRight() - styleSheet.getPaddingRight() - styleSheet.getBorderRightWidth();
			}
			else { //水平居中
				// The division is done in integers before Math.round, so an odd remaining width
				// rounds down, e.g. 101/2 = 50.
				left = Math.round((width - childView.view.getMeasuredWidth() - styleSheet.getPaddingLeft() - styleSheet.getPaddingRight() - styleSheet.getBorderLeftWidth() - styleSheet.getBorderRightWidth()) / 2) + styleSheet.getPaddingLeft() + styleSheet.getBorderLeftWidth();
			}
			int top;
			if(childView.getStyleSheet().getMarginTop()!=Double.MIN_VALUE) { //上边距
				top = (int)childView.getStyleSheet().getMarginTop() + styleSheet.getPaddingTop() + styleSheet.getBorderTopWidth();
			}
			else if(childView.getStyleSheet().getMarginBottom()!=Double.MIN_VALUE) { //下边距
				top = height - childView.view.getMeasuredHeight() - (int)childView.getStyleSheet().getMarginBottom() - styleSheet.getPaddingBottom() - styleSheet.getBorderBottomWidth();
			}
			else { //垂直居中
				top = Math.round((height - childView.view.getMeasuredHeight() - styleSheet.getPaddingTop() - styleSheet.getPaddingBottom() - styleSheet.getBorderTopWidth() - styleSheet.getBorderBottomWidth()) / 2) + styleSheet.getPaddingTop() + styleSheet.getBorderTopWidth();
			}
			// Goes through layout so the child's listener can still take over placement.
			childView.layout(left, top, left + childView.view.getMeasuredWidth(), top + childView.view.getMeasuredHeight());
		}
	}
	
	/**
	 * 设置自己的位置
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom void
	 */
	protected void layout(int left, int top, int right, int bottom) {
		// A listener returning true takes over placement; otherwise the native container is laid
		// out directly.
		if(viewEventListener==null || !viewEventListener.onLayout(this, left, top, right, bottom)) {
			getView().layout(left, top, right, bottom);
		}
	}
	
	/**
	 * 滚出可视区域时移除背景和内部视图,滚回时恢复
	 * @param toChildView
	 * @throws Exception void
	 */
	protected void onScrolled(boolean toChildView) throws Exception {
		// Scrolling out saves and clears the background and detaches the inner view; while a
		// backup is held, further scroll-out calls do nothing.
		if(drawableBackup==null && toChildView) {
			//1、将背景以及内部视图移除掉
			drawableBackup = new Drawable[] {view.getBackground()};
			view.setBackground(null);
			if(innerView!=null) view.removeView(innerView);
		}
		else {
			//2、恢复背景以及内部视图
			if(drawableBackup!=null && !toChildView) {
				// Restoring puts the inner view back at index 0, ahead of the children as initView
				// placed it.
				view.setBackground(drawableBackup[0]);
				if(innerView!=null) view.addView(innerView, 0);
				drawableBackup = null;
				// Set again so the next large background image is decoded on the thread pool
				// rather than inline.
				firstDrawBitmap = true;
			}
		}
	}
	
	/**
	 * 向上递归查找指定的视图
	 * @param viewClass
	 * @param useInstanceof
	 * @return View
	 */
	public View findParentView(Class<?> viewClass, boolean useInstanceof) {
		// Starts from the parent, never this view; with useInstanceof a subclass matches,
		// otherwise only the exact class; null when no ancestor matches.
		if(parentView!=null && (useInstanceof ? !viewClass.isAssignableFrom(parentView.getClass()) : !parentView.getClass().equals(viewClass))) {
			return parentView.findParentView(viewClass, useInstanceof);
		}
		return parentView;
	}
	
	/**
	 * 查找子视图
	 * @param viewClass
	 * @return
	 */
	public View findChildView(Class<?> viewClass, boolean useInstanceof) {
		// A one-element array lets the anonymous callback store its result; the first match in
		// depth-first order wins.
		final View[] childView = new View[1];
		traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(childView[0]==null && (useInstanceof ? viewClass.isAssignableFrom(view.getClass()) : view.getClass().equals(viewClass))) childView[0] = view;
				return childView[0]!=null;
			}
		});
		return childView[0];
	}
	
	/**
	 * 子视图递归遍历,使用深度优先
	 * @param callback void
	 */
	public void traversalChildView(TraversalViewCallback callback) {
		Iterator<View> iterator = childViews==null ? null : childViews.iterator();
		while(iterator!=null && iterator.hasNext()) {
			View childView = iterator.next();
			try {
				// Returning true skips only that child's subtree; its later siblings are still
				// visited.
				if(!callback.processView(childView)) {
					childView.traversalChildView(callback);
				}
			}
			catch(Throwable e) {
				// A throw from one child is logged and traversal moves on to its next sibling.
				Log.e("View", "traversalChildView", e);
			}
		}
	}

	/**
	 * 逐级向上遍历父视图
	 * @param callback void
	 */
	public void traversalParentView(TraversalViewCallback callback) {
		try {
			// Returning true stops the walk; a throw also stops it, after being logged, so higher
			// ancestors are not visited.
			if(parentView!=null && !callback.processView(parentView)) {
				parentView.traversalParentView(callback);
			}
		}
		catch(Throwable e) {
			Log.e("View", "traversalChildView", e);
		}
	}

	/**
	 * 获取所有指定类型的子视图,没有时返回null
	 * @param viewClass
	 * @return List<View>
	 */
	public List<View> getChildViewsByType(final Class<?> viewClass, final boolean useInstanceof) {
		final List<View> list = new ArrayList<>();
		traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(useInstanceof ? viewClass.isAssignableFrom(view.getClass()) : view.getClass().equals(viewClass)) {
					list.add(view);
				}
				return false;
			}
		});
		// Returns null rather than an empty list when nothing matches.
		return list.isEmpty() ? null : list;
	}

	/**
	 * 获取子页面body
	 * @param subPageId
	 * @return JSONObject
	 */
	protected JSONObject getSubPageBody(String subPageId) {
		JSONObject subPageBody = null; //子页面
		try {
			// A null or empty id means no sub-page; a failed load is logged and also gives null.
			if(subPageId==null || subPageId.equals("")) return null;
			JSONObject pageInstance = getActivity().getPage().getPageInstance();
			// The sub-page is looked up by "id" first, then by "path".
			JSONObject subPageDefinition = JSONUtils.findObjectByProperty(JSONUtils.getJSONArray(pageInstance, "pages"), "id", subPageId); //子页面定义
			if(subPageDefinition==null) subPageDefinition = JSONUtils.findObjectByProperty(JSONUtils.getJSONArray(pageInstance, "pages"), "path", subPageId); //子页面定义
			if(subPageDefinition!=null) {
				subPageDefinition = ServiceFactory.getPageService().loadPageDefinition(subPageDefinition);
				// The second entry of the loaded definition's "elements" array is taken as the
				// body.
				subPageBody = JSONUtils.getJSONObject(JSONUtils.getJSONArray(subPageDefinition, "elements"), 1);
			}
		}
		catch(Throwable e) {
			Log.e("View", "getSubPageBody", e);
		}
		return subPageBody;
	}

	/**
	 * 加载子页面
	 * @param subPageId
	 * @param width
	 * @param height
	 * @param scrollBar
	 * @return
	 */
	protected PageBody createSubPage(String subPageId, String width, String height, String scrollBar) throws Exception {
		PageBody subPage = null; //子页面
		JSONObject subPageBody = getSubPageBody(subPageId);
		if(subPageBody!=null) {
			// Built with a null parent, so it is not part of this view's tree and the caller must
			// attach it.
			subPage = new PageBody(getActivity(), subPageBody, null, width, height, scrollBar);
			subPage.initView(-1);
		}
		return subPage;
	}
	
	/**
	 * 查看是否隐藏
	 * @return boolean
	 */
	public boolean isGone() {
		// An INVISIBLE view is neither gone nor visible: it still takes space, so isGone and
		// isVisible are both false.
		return detachedFromWindow || getView().getVisibility()==android.view.View.GONE || (getParentView()!=null && getParentView().isGone()); //隐藏，或从父容器脱离，（或父视图已隐藏）
	}
	
	public boolean isVisible() {
		return !detachedFromWindow && getView().getVisibility()==android.view.View.VISIBLE && (getParentView()==null || getParentView().isVisible()); //显示，且未从父容器脱离，且父视图可见
	}

	/**
	 * 是否显示
	 * @param visibility void
	 */
	public void setVisibility(int visibility) {
		final int oldVisibility = view.getVisibility();
		// Returns when nothing changes, so no restore or remeasure is triggered.
		if(oldVisibility==visibility) return;
		view.setVisibility(visibility);
		// Leaving GONE restores the background and inner view of this view and all descendants
		// that onScrolled had removed.
		if(oldVisibility==android.view.View.GONE && visibility!=android.view.View.GONE) { //隐藏状态下变为显示,恢复背景以及内部视图
			try {
				onScrolled(false);
			}
			catch(Exception e) {
				
			}
			traversalChildView(new TraversalViewCallback() {
				public boolean processView(View view) throws Exception {
					view.onScrolled(false);
					return false;
				}
			});
		}
		// Only moves into or out of GONE change the space the view takes, so only they mark a
		// remeasure.
		if(oldVisibility==android.view.View.GONE || visibility==android.view.View.GONE) setNeedRemeasure(true);
	}
	
	/**
	 * 视图显示状态发生改变
	 * @param visibility
	 */
	public void onVisibilityChanged(int visibility) {
		
	}
	
	/**
	 * 获取样式类名,styleSheet文件中样式定义名为："view[class='类名']{}"
	 * @return
	 */
	public String getStyleClassName() {
		String styleClassName = JSONUtils.getString(elementDefinition, "styleClassName");//样式类名
		// Falls back to the element type when no styleClassName is set.
		if(styleClassName==null) styleClassName = JSONUtils.getString(elementDefinition, "type"); //使用元素类型
		return styleClassName;
	}
	
	/**
	 * 设置样式
	 */
	protected void applyStyle() {
		//阴影高度
		if(styleSheet.getElevation()>0f) PropertyUtils.setProperty(view, "elevation", float.class, styleSheet.getElevation());
		//旋转角度
		view.setRotation((float)styleSheet.getRotate());
		//是否显示
		if(view.getVisibility()==android.view.View.VISIBLE) setVisibility("invisible".equals(styleSheet.getVisibility()) ? android.view.View.INVISIBLE : ("gone".equals(styleSheet.getVisibility()) ? android.view.View.GONE : android.view.View.VISIBLE));
		//背景色/背景图
		view.setBackground(getStateListDrawable(styleSheet, -1, -1));
		
	}
	
	/**
	 * 应用字体样式,适用于TextView
	 * @param textView
	 * @return void
	 */
	protected void applyFontStyle(android.widget.TextView textView) {
		// Bold and italic flags are OR-ed, so both set gives BOLD|ITALIC.
		textView.setTypeface(Typeface.create(styleSheet.getFontFamily(), (styleSheet.isFontBold() ? Typeface.BOLD : Typeface.NORMAL) | (styleSheet.isFontItalic() ? Typeface.ITALIC : Typeface.NORMAL)));
		if(styleSheet.getFontSize()>0) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)styleSheet.getFontSize()); //sp
		// Line height is a spacing multiplier with no added space, e.g. 1.5 spaces lines at 150%.
		if(styleSheet.getLineHeight()>0) textView.setLineSpacing(0f, (float)styleSheet.getLineHeight());
		// The first matching row wins, and the order mirrors getStateListDrawable, e.g. an
		// inactive view that is hovered and enabled takes the "pressed" colour because the hovered
		// row comes first.
		int[][] stateSet = new int[][]{
				new int[]{-android.R.attr.state_activated, android.R.attr.state_selected},
				new int[]{-android.R.attr.state_activated, android.R.attr.state_checked},
				new int[]{-android.R.attr.state_activated, android.R.attr.state_hovered},
				new int[]{-android.R.attr.state_activated, -android.R.attr.state_hovered, android.R.attr.state_enabled},
				new int[]{-android.R.attr.state_activated, -android.R.attr.state_hovered, -android.R.attr.state_enabled},
				new int[]{android.R.attr.state_activated, android.R.attr.state_selected},
				new int[]{android.R.attr.state_activated, android.R.attr.state_checked},
				new int[]{android.R.attr.state_activated, android.R.attr.state_hovered},
				new int[]{android.R.attr.state_activated, -android.R.attr.state_hovered}
		};
		int colorSelected = styleSheet.getFontColor().get("selected"); //选中/勾选
		int colorSelected2 = styleSheet.getFontColor().get("activated_selected"); //激活状态下选中/勾选
		int[] stateColor = new int[]{
				//未激活
				colorSelected,
				colorSelected,
				styleSheet.getFontColor().get("pressed"), //按下后
				styleSheet.getFontColor().get(null), //普通状态
				styleSheet.getFontColor().get("visited"), //已访问
				//激活
				colorSelected2,
				colorSelected2,
				styleSheet.getFontColor().get("activated_pressed"),
				styleSheet.getFontColor().get("activated_normal")
		};
		// Text colour then follows the same states that setPressed, setSelected, setActivated and
		// setVisited drive.
		textView.setTextColor(new ColorStateList(stateSet, stateColor));
	}
	
	/**
	 * -1 for the intrinsic sizes falls back to the default StateListDrawable sizes.
	 */
	protected StateListDrawable getStateListDrawable(StyleSheet styleSheet, int intrinsicWidth, int intrinsicHeight) {
		ViewStateListDrawable drawable = new ViewStateListDrawable(intrinsicWidth, intrinsicHeight);
		//未激活
		ViewDrawable selected = getDrawable(styleSheet, "selected"); //选中、勾选
		// The first matching entry wins, so selected or checked outranks pressed, and pressed
		// outranks the normal and visited states.
		drawable.addState(new int[]{-android.R.attr.state_activated, android.R.attr.state_selected}, selected); //选中
		drawable.addState(new int[]{-android.R.attr.state_activated, android.R.attr.state_checked}, selected); //勾选
		drawable.addState(new int[]{-android.R.attr.state_activated, android.R.attr.state_hovered}, getDrawable(styleSheet, "pressed")); //按下
		drawable.addState(new int[]{-android.R.attr.state_activated, -android.R.attr.state_hovered, android.R.attr.state_enabled}, getDrawable(styleSheet, null)); //正常
		// Visited is drawn for the disabled state, which setVisited produces.
		drawable.addState(new int[]{-android.R.attr.state_activated, -android.R.attr.state_hovered, -android.R.attr.state_enabled}, getDrawable(styleSheet, "visited")); //已访问
		//激活
		selected = getDrawable(styleSheet, "activated_selected"); //选中、勾选
		drawable.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_selected}, selected); //选中
		drawable.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_checked}, selected); //勾选
		drawable.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_hovered}, getDrawable(styleSheet, "activated_pressed")); //按下
		// An activated view that is not hovered always takes "activated_normal", whatever its
		// enabled state.
		drawable.addState(new int[]{android.R.attr.state_activated, -android.R.attr.state_hovered}, getDrawable(styleSheet, "activated_normal")); //正常
		return drawable;
	}
	
	/**
	 * 从父容器脱离,负责释放cache
	 */
	public void onDetachedFromWindow() {
		// Bitmaps are recycled before the view is marked detached; listener errors are logged and
		// do not stop detaching.
		cleanDrawable(); //回收背景图引用的bitmap
		detachedFromWindow = true; //已经和父容器脱离
		try {
			if(viewEventListener!=null) viewEventListener.onDetachedFromWindow();
		}
		catch(Throwable e) {
			Log.e("View", "onDetachedFromWindow", e);
		}
	}
	
	private void cleanDrawable() {
		// Only backgrounds built by getStateListDrawable are handled; other backgrounds are left
		// alone.
		if(view.getBackground() instanceof ViewStateListDrawable) {
			ViewStateListDrawable drawable = (ViewStateListDrawable)view.getBackground();
			// The selected drawables appear twice in the list; the second recycleBitmap finds the
			// bitmap null and returns.
			for(Iterator<Drawable> iterator=drawable.drawables.iterator(); iterator.hasNext();) {
				ViewDrawable viewDrawable = (ViewDrawable)iterator.next();
				viewDrawable.recycleBitmap(); //回收bitmap
			}
		}
	}
	
	/**
	 * 获取背景绘图对象
	 * @param styleSheet
	 * @return Drawable
	 */
	protected ViewDrawable getDrawable(final StyleSheet styleSheet, String pseudoClass) {
		// Any shape other than "rect" or "oval" becomes a rounded rectangle with the same radius
		// on all four corners (eight values, x and y for each).
		int radius = styleSheet.getRoundRectRadius();
		Shape shape;
		if("rect".equals(styleSheet.getShape()))  shape = new RectShape();
		else if("oval".equals(styleSheet.getShape()))  shape = new OvalShape();
		else shape = new RoundRectShape(new float[]{radius,radius,radius,radius,radius,radius,radius,radius}, null, null) {  
			// The outline follows the rounded corners, so an elevation shadow matches the painted
			// shape.
			public void getOutline(Outline outline) {  
			    RectF rect = rect();  
			    outline.setRoundRect((int)Math.ceil(rect.left),   (int)Math.ceil(rect.top), (int)getWidth(), (int)getHeight(), radius);  
			}  
		};
		return new ViewDrawable(shape, styleSheet, pseudoClass);
	}
	
	/**
	 * 绘制背景
	 * @param drawable void
	 */
	protected void onDraw(ViewDrawable drawable, Canvas canvas, StyleSheet styleSheet, String pseudoClass) throws Exception {
		Shape shape = drawable.getShape();
		// A listener returning true from onDraw replaces the default painting.
		if(viewEventListener==null || !viewEventListener.onDraw(drawable, canvas, drawable.getBounds().left, drawable.getBounds().top, shape.getWidth(), shape.getHeight(), styleSheet, pseudoClass)) {
			draw(drawable, canvas, drawable.getBounds().left, drawable.getBounds().top, shape.getWidth(), shape.getHeight(), styleSheet, pseudoClass);
		}
	}
	
	/**
	 * 绘制
	 * @param drawable
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param styleSheet
	 * @param pseudoClass void
	 */
	protected void draw(ViewDrawable drawable, Canvas canvas, float left, float top, float width, float height, StyleSheet styleSheet, String pseudoClass) throws Exception {
		// A zero or negative size draws nothing, not even a background image.
		if(width<=0 || height<=0) return;
		// A rectangle gets per-side border widths and colours; oval and round rectangle use only
		// the left border width and colour.
		if("rect".equals(styleSheet.getShape())) { //矩形
			CanvasUtils.drawRect(canvas, left, top, width, height,
					styleSheet.getBorderLeftWidth(), styleSheet.getBorderTopWidth(), styleSheet.getBorderRightWidth(), styleSheet.getBorderBottomWidth(), 
					styleSheet.getBorderLeftColor(pseudoClass), styleSheet.getBorderTopColor(pseudoClass), styleSheet.getBorderRightColor(pseudoClass), styleSheet.getBorderBottomColor(pseudoClass),
					styleSheet.getBackgroundColor(pseudoClass));
		} else if("oval".equals(styleSheet.getShape())) { //圆形
			CanvasUtils.drawOval(canvas, left, top, width, height,
					styleSheet.getBorderLeftWidth(), styleSheet.getBorderLeftColor(pseudoClass),
					styleSheet.getBackgroundColor(pseudoClass)
			);
		} else if("roundRect".equals(styleSheet.getShape())) { //圆边矩形
			CanvasUtils.drawRoundRect(canvas, left, top, width, height,
					styleSheet.getRoundRectRadius(),
					styleSheet.getBorderLeftWidth(), styleSheet.getBorderLeftColor(pseudoClass),
					styleSheet.getBackgroundColor(pseudoClass)
			);
		}
		String backgroundImage = styleSheet.getBackgroundImage(pseudoClass); //背景图
		// Background colour and border are drawn first; the image, when present, is drawn on top.
		if(backgroundImage==null) return; //没有背景图
		// The cached bitmap is reused only for the same image address; a changed address recycles
		// it so it is loaded again.
		if(drawable.bitmap!=null) {
			if(!backgroundImage.equals(drawable.backgroundImage)) {
				try {
					drawable.recycleBitmap(); //回收Bitmap
				}
				catch(Throwable e) {
					
				}
				drawable.bitmap = null;
			}
		}
		drawable.backgroundImage = backgroundImage;
		if(drawable.bitmap!=null) {
			drawBitmap(canvas, drawable, left, top, width, height, styleSheet, pseudoClass); //绘制图片
			return;
		}
		if(backgroundImage.startsWith("image://")) { //图片地址
			drawBitmap(canvas, drawable, new AssetFile(backgroundImage.substring("image://".length())), false, false, left, top, width, height, styleSheet, pseudoClass); //读取Bitmap,并绘制
		}
		else if(backgroundImage.startsWith("video://")) { //视频地址
			drawBitmap(canvas, drawable, new AssetFile(backgroundImage.substring("video://".length())), true, false, left, top, width, height, styleSheet, pseudoClass); //读取视频缩略图,并绘制
		}
		else { //网络地址
			// Records the calling thread: a callback on this same thread draws straight onto the
			// current canvas, while one from another thread decodes the bitmap and posts
			// invalidateSelf so the next draw finds it.
			final Thread[] thread = new Thread[]{Thread.currentThread()}; //记录当前线程,用于判断回调是否在当前线程中
			//读取网络图片
			ServiceFactory.getDataService().openRequest(backgroundImage, DataService.ResponseDataType.BINARY, true, false, true, 0, 0,
					new DataService.DataServiceCallback() {
						public boolean onFailed(HttpUtils.HttpResponse httpResponse, String errorType) throws Exception {
							// A 404 returns true without calling the base handler; other failures
							// go to the base onFailed.
							return (httpResponse!=null && httpResponse.getStatusCode()==404) || super.onFailed(httpResponse, errorType); //404错误自行处理
						}
						
						public void onFileDownloaded(String url, AssetFile imageCacheFile, String owner, boolean isCached, HttpUtils.HttpResponse httpResponse) throws Exception {
							if(thread[0]==null) return;
							if(Thread.currentThread()==thread[0]) { //在当前线程中
								// Cleared so the same-thread path draws at most once.
								thread[0] = null; //标记已经载入
								drawBitmap(canvas, drawable, imageCacheFile, false, true, left, top, width, height, styleSheet, pseudoClass); //读取Bitmap,并绘制
							}
							else { //在子线程中,强制主线程刷新
								// Decoded at the drawn size and stored for the cached-bitmap path
								// in draw.
								drawable.bitmap = BitmapUtils.readBitmap(getContext(), imageCacheFile, (int)width, (int)height);
								Environment.handler.post(new Runnable() {
									public void run() {
										drawable.invalidateSelf();
									}
								});
							}
						}
					}
			);
		}
	}
	
	/**
	 * 载入多媒体图片并绘制
	 * @param canvas
	 * @param drawable
	 * @param imageCacheFile
	 * @param isVideoFile
	 * @param deleteOnIllegal 无法显示时是否删除文件
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param styleSheet
	 * @param state void
	 */
	private void drawBitmap(final Canvas canvas, final ViewDrawable drawable, final AssetFile imageCacheFile, final boolean isVideoFile, final boolean deleteOnIllegal, final float left, final float top, final float width, final float height, final StyleSheet styleSheet, final String state) {
		// Inline decoding happens after the first draw or for files under 50000 bytes, e.g. a
		// 30000-byte file draws at once, while a 200000-byte file on first draw is decoded on the
		// pool and shown after invalidateSelf.
		if(!firstDrawBitmap || imageCacheFile.length()<50000) { //非首次绘图,或文件小于50000字节时直接读取,否则在线程池中读取
			Bitmap bitmap = loadBitmap(imageCacheFile, isVideoFile, deleteOnIllegal, width, height); //读取
			drawable.bitmap = bitmap;
			if(bitmap!=null) {
				drawBitmap(canvas, drawable, left, top, width, height, styleSheet, state); //绘制图片
			}
			return;
		}
		try {
			bitmapLoadThreadPool.execute(new ThreadPool.Task() {
				public void process() {
					Bitmap bitmap = loadBitmap(imageCacheFile, isVideoFile, deleteOnIllegal, width, height); //读取
					drawable.bitmap = bitmap;
					if(bitmap!=null) {
						Environment.handler.post(new Runnable() {
							public void run() {
								// Checked again because the bitmap may have been recycled and
								// cleared before the posted task runs.
								if(drawable.bitmap!=null) { //图片已加载
									drawable.invalidateSelf(); //刷新自己
								}
							}
						});
					}
				}
			});
		}
		catch(Throwable e) {
			Log.e("View", "loadBitmap", e);
		}
	}
	
	/**
	 * 从文件缓存中读取图片
	 * @param imageCacheFile
	 * @param isVideoFile
	 * @param deleteOnIllegal
	 * @param width
	 * @param height
	 * @return
	 */
	private Bitmap loadBitmap(AssetFile imageCacheFile, boolean isVideoFile, boolean deleteOnIllegal, float width, float height) {
		Bitmap bitmap = null;
		if(isVideoFile) { //视频文件
			bitmap = BitmapUtils.getThumbnail(getContext(), imageCacheFile.getRealPath(), true, (int)width, (int)height);
		}
		else {
			bitmap = BitmapUtils.readBitmap(getContext(), imageCacheFile, (int)width, (int)height);
		}
		// Only downloaded cache files are deleted when they cannot be decoded, so the bad data is
		// not read again; asset files are called with deleteOnIllegal false.
		if(bitmap==null && deleteOnIllegal) { //文件不合法,删除掉,下次不再读取错误数据
			Log.e("View", "read bitmap failed, file path is " + imageCacheFile.getRealPath() + ", file size is " + imageCacheFile.length());
			imageCacheFile.delete(); //删除
		}
		return bitmap;
	}
	
	/**
	 * 绘制
	 * @param canvas
	 * @param drawable
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param styleSheet void
	 * @param pseudoClass 
	 */
	private void drawBitmap(Canvas canvas, ViewDrawable drawable, float left, float top, float width, float height, StyleSheet styleSheet, String pseudoClass) {
		try {
			CanvasUtils.drawBitmap(
					canvas,
					new Rect(
							(int)left,
							(int)top, 
							(int)(left + width),
							(int)(top + height)
					),
					Environment.density,
					drawable.bitmap, 
					styleSheet.getBackgroundRepeat(pseudoClass),
					styleSheet.getBackgroundStretch(pseudoClass),
					styleSheet.getBackgroundXPosition(pseudoClass),
					styleSheet.getBackgroundYPosition(pseudoClass)
			);
			// Cleared only after a successful draw, so later image loads are decoded inline.
			firstDrawBitmap = false;
		} 
		catch(Throwable e) {
			Log.e("View", "drawImage", e);
		}
	}
	
	/**
	 * 往后的兄弟视图
	 * @return
	 */
	public View getNextSibling() {
		int index = parentView.getChildViews().indexOf(this);
		// Null for the last child; this view must have a parent.
		return (index==parentView.getChildViews().size()-1) ? null : parentView.getChildViews().get(index+1);
	}
	
	/**
	 * 往前的兄弟视图
	 * @return
	 */
	public View getPreviousSibling() {
		int index = parentView.getChildViews().indexOf(this);
		// Null for the first child.
		return (index<=0) ? null : parentView.getChildViews().get(index-1);
	}
	
	/**
	 * 全屏多媒体
	 */
	public void fullscreen(boolean landscape) {
		// The original parent and a copy of the style sheet are saved for exitFullscreen.
		fullscreenFrom = parentView;
		fullscreenFromStyleSheet = styleSheet.cloneStyleSheet();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// From KITKAT on, the navigation bar is hidden too.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) getActivity().getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		getActivity().setRequestedOrientation(landscape);
		View pageView = findParentView(PageView.class, false);
		fullscreenHiddenViews = new ArrayList<>();
		Iterator<View> iterator = pageView.getChildViews().iterator();
		while(iterator.hasNext()) {
			View childView = iterator.next();
			// Children hidden before fullscreen are not recorded, so exitFullscreen leaves them
			// hidden.
			if(childView.getView().getVisibility()!=android.view.View.VISIBLE) continue; //全屏前已隐藏的保持原样
			fullscreenHiddenViews.add(childView);
			childView.getView().setVisibility(android.view.View.GONE);
		}
		// All margins are unset (Double.MIN_VALUE) so the 100% size fills the page.
		styleSheet.setMarginLeft(Double.MIN_VALUE);
		styleSheet.setMarginTop(Double.MIN_VALUE);
		styleSheet.setMarginRight(Double.MIN_VALUE);
		styleSheet.setMarginBottom(Double.MIN_VALUE);
		styleSheet.setWidth("100%");
		styleSheet.setHeight("100%");
		// Only the native container leaves the old parent; the old childViews still holds this
		// view, so exitFullscreen can find its original index.
		parentView.view.removeView(view);
		parentView = pageView;
		// Placed first among the page's children; exitFullscreen removes index 0 and relies on it
		// still being there.
		pageView.getChildViews().add(0, this);
		pageView.view.addView(view, 0);
		pageView.view.bringChildToFront(view);
		setNeedRemeasure(true);
	}
	
	/**
	 * 退出全屏
	 */
	public void exitFullscreen() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) getActivity().getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
		getActivity().restoreRequestedOrientation();
		View pageView = parentView;
		pageView.view.removeView(view);
		// Brings back the copy saved before the margins and size were overwritten.
		styleSheet = fullscreenFromStyleSheet;
		// Re-inserted at the index it still has in the original parent's childViews.
		fullscreenFrom.view.addView(view, fullscreenFrom.getChildViews().indexOf(this));
		pageView.getChildViews().remove(0);
		parentView = fullscreenFrom;
		// Only the views recorded in fullscreen are shown again.
		Iterator<View> iterator = fullscreenHiddenViews.iterator(); //只显示全屏时隐藏的视图
		while(iterator.hasNext()) {
			View childView = iterator.next();
			childView.getView().setVisibility(android.view.View.VISIBLE);
		}
		parentView.view.bringChildToFront(view);
		// Clearing these makes isFullscreen false again.
		fullscreenFrom = null;
		fullscreenFromStyleSheet = null;
		fullscreenHiddenViews = null;
		setNeedRemeasure(true);
	}
	
	/**
	 * 查看是否是全屏
	 * @return boolean
	 */
	public boolean isFullscreen() {
		return fullscreenFrom!=null;
	}
	
	public AndroidClient getAndroidClient() {
		// Requires an Activity context, since getActivity returns null otherwise.
		return (AndroidClient)getActivity().getApplication();
	}

	public ViewGroup getView() {
		return view;
	}



	public StyleSheet getStyleSheet() {
		return styleSheet;
	}

	public void setStyleSheet(StyleSheet styleSheet) {
		this.styleSheet = styleSheet;
	}

	public List<View> getChildViews() {
		return childViews;
	}

	public View getParentView() {
		return parentView;
	}

	public JSONObject getElementDefinition() {
		return elementDefinition;
	}

	public void setElementDefinition(JSONObject elementDefinition) {
		this.elementDefinition = elementDefinition;
	}

	public Activity getActivity() {
		// Returns null when the view was built with a non-Activity context.
		return context instanceof Activity ? (Activity)context : null;
	}

	public android.view.View getInnerView() {
		return innerView;
	}

	public void setInnerView(android.view.View innerView) {
		this.innerView = innerView;
	}

	public String getWrap() {
		return wrap;
	}

	public void setWrap(String wrap) {
		this.wrap = wrap;
	}

	public void setViewEventListener(ViewEventListener viewEventListener) {
		this.viewEventListener = viewEventListener;
	}

	public ViewEventListener getViewEventListener() {
		return viewEventListener;
	}

	public boolean isLoading() {
		return loading;
	}

	public Context getContext() {
		return context;
	}

	public int getSupportTouchActions() {
		return supportTouchActions;
	}

	public void setSupportTouchActions(int supportTouchActions) {
		this.supportTouchActions = supportTouchActions;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public void setMeasuredWidth(int measuredWidth) {
		this.measuredWidth = measuredWidth;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}

	public void setMeasuredHeight(int measuredHeight) {
		this.measuredHeight = measuredHeight;
	}

	public boolean isChildViewsMeasured() {
		return childViewsMeasured;
	}

	public void setChildViewsMeasured(boolean childViewsMeasured) {
		this.childViewsMeasured = childViewsMeasured;
	}

	public boolean isNeedRemeasure() {
		return needRemeasure;
	}

	public void setNeedRemeasure(boolean needRemeasure) {
		this.needRemeasure = needRemeasure;
	}

    /**
     * 视图遍历回调,返回true时不再继续遍历
     */
    public static interface TraversalViewCallback {
    	/**
    	 * Return true to stop the traversal; in traversalChildView that only skips the current
    	 * view's subtree.
    	 */
    	public boolean processView(View view) throws Exception;
    }

	/**
	 * 视图背景绘制
	 */
	public class ViewDrawable extends ShapeDrawable {
		/**
		 * The style sheet this drawable paints from, passed to onDraw on each draw.
		 */
		private StyleSheet styleSheet;
		/**
		 * The pseudo-class this drawable is for; null means the normal state.
		 */
		private String status;
		/**
		 * The decoded background image, reused across draws until the address changes or it is
		 * recycled.
		 */
		private Bitmap bitmap;
		/**
		 * The address the bitmap was decoded from, compared in draw to detect a new image.
		 */
		private String backgroundImage;
		
		/**
		 * 
		 * @param shape
		 * @param styleSheet
		 * @param status
		 */
		public ViewDrawable(Shape shape, StyleSheet styleSheet, String status) {
			super(shape);
			this.styleSheet = styleSheet;
			this.status = status; //selected、pressed...
			// A transparent fill makes super.draw paint nothing visible; the real painting is done
			// by View.onDraw.
			getPaint().setColor(Color.TRANSPARENT); //透明
			getPaint().setStyle(Paint.Style.FILL);
		}

		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#draw(android.graphics.Canvas)
		 */
		public void draw(Canvas canvas) {
			super.draw(canvas);
			try {
				// Errors while painting are logged so one bad background does not break the draw
				// pass.
				View.this.onDraw(this, canvas, styleSheet, status);
			} 
			catch(Throwable e) {
				Log.e("View", "getDrawable", e);
			}
		} 
		
		/**
		 * 回收bitmap
		 * @return void
		 */
		public void recycleBitmap() {
			if(bitmap==null) return;
			try {
				// Recycle errors are ignored and the reference is cleared either way.
				bitmap.recycle();
			} catch (Throwable e) {
			}
			bitmap = null;
		}
	}
	
	/**
	 * background样式会在selected、pressed...获得不同的样式,具体处理类、参数不可预知,所有需要有个多样式状态的Drawable
	 */
	private class ViewStateListDrawable extends StateListDrawable {
		/**
		 * Records every drawable passed to addState so cleanDrawable can recycle their bitmaps.
		 */
		private List<Drawable> drawables = new ArrayList<>();
		private int intrinsicWidth;
		private int intrinsicHeight;
		
		public ViewStateListDrawable(int intrinsicWidth, int intrinsicHeight) {
			super();
			this.intrinsicWidth = intrinsicWidth;
			this.intrinsicHeight = intrinsicHeight;
		}

		public void addState(int[] stateSet, Drawable drawable) {
			super.addState(stateSet, drawable);
			drawables.add(drawable);
		}
		
		public int getIntrinsicWidth() {
			// A positive size given at construction overrides the default intrinsic size.
			return intrinsicWidth>0 ? intrinsicWidth : super.getIntrinsicWidth();
		}
		
		public int getIntrinsicHeight() {
			return intrinsicHeight>0 ? intrinsicHeight : super.getIntrinsicHeight();
		}
		
	}
	
	/**
	 * Each method, unless overridden, defers to parentListener, and with no parent it returns
	 * null, false or nothing; a subclass overrides a method to handle the event and returns
	 * non-null or true to claim it.
	 */
	public static class ViewEventListener {
		private ViewEventListener parentListener;
		public ViewEventListener() { this(null); }

		public ViewEventListener(ViewEventListener parentListener) {
			this.parentListener = parentListener;
		}
		
		/**
		 * 重设样式表
		 * @param styleSheet void
		 */
		public void onResetStyleSheet(StyleSheet styleSheet) throws Exception {
			if(parentListener!=null) parentListener.onResetStyleSheet(styleSheet);
		}
		
		/**
		 * 计算视图大小
		 * @param childView
		 * @param parentWidth
		 * @param parentHeight
		 * @return Size
		 */
		public Size onMeasure(View childView, int parentWidth, int parentHeight) {
			// Returning a size replaces onMeasure for that view; null leaves the default
			// measuring.
			return parentListener==null ? null : parentListener.onMeasure(childView, parentWidth, parentHeight);
		}
		
		/**
		 * 自定义布局,返回true表示已处理
		 * @param childView
		 * @param left
		 * @param top
		 * @param right
		 * @param bottom void
		 */
		public boolean onLayout(View childView, int left, int top, int right, int bottom) {
			// Returning true means the listener placed the view itself.
			return parentListener!=null && parentListener.onLayout(childView, left, top, right, bottom);
		}

		/**
		 * 子视图绘图
		 * @param drawable
		 * @param canvas
		 * @param left
		 * @param top
		 * @param width
		 * @param height
		 * @param styleSheet
		 * @param pseudoClass 
		 */
		public boolean onDraw(ViewDrawable drawable, Canvas canvas, float left, float top, float width, float height, StyleSheet styleSheet, String pseudoClass) {
			return parentListener!=null && parentListener.onDraw(drawable, canvas, left, top, width, height, styleSheet, pseudoClass);
		}
		
		/**
		 * 请求子视图样式类
		 * @param childView
		 * @return
		 */
		public StyleSheet onGetChildViewStyleSheet(View childView) throws Exception {
			// A non-null style sheet here is used instead of the style service for that child.
			return parentListener==null ? null : parentListener.onGetChildViewStyleSheet(childView);
		}
		
		/**
		 * 创建了自己的子视图
		 * @param childView void
		 */
		public boolean onChildViewCreated(View childView) throws Exception {
			return parentListener!=null && parentListener.onChildViewCreated(childView);
		}
		
		public boolean onInitChildView(View childView) throws Exception {
			return parentListener!=null && parentListener.onInitChildView(childView);
		}

		/**
		 * 从父容器脱离
		 * @throws Exception void
		 */
		public void onDetachedFromWindow() throws Exception {
			if(parentListener!=null) parentListener.onDetachedFromWindow();
		}

		/**
		 * 点击,返回true表示已处理
		 * @param e void
		 */
		public boolean onClick(MotionEvent e) throws Exception {
			return parentListener==null ? false : parentListener.onClick(e);
		}

		/**
		 * 触摸开始
		 * @param e void
		 */
		public void onTouchesBegan(MotionEvent e) throws Exception {
			if(parentListener!=null) parentListener.onTouchesBegan(e);
		}
		
		/**
		 * 触摸移动,可拖动时,返回true
		 * @param e void
		 */
		public boolean onTouchesMoved(MotionEvent e, boolean horizontalMoved, boolean verticalMoved, float downX, float downY) throws Exception {
			// True means the listener can drag with this move.
			return parentListener!=null && parentListener.onTouchesMoved(e, horizontalMoved, verticalMoved, downX, downY);
		}

		/**
		 * 触摸结束
		 * @param e void
		 */
		public void onTouchesEnded(MotionEvent e, boolean clicked, boolean cancelled, final float downX, final float downY) throws Exception {
			if(parentListener!=null) parentListener.onTouchesEnded(e, clicked, cancelled, downX, downY);
		}

		/**
		 * 多个触摸开始
		 * @param e
		 * @param distance
		 * @param degree void
		 */
		public void onMultiTouchesBegan(MotionEvent e, float distance, float degree) throws Exception {
			if(parentListener!=null) parentListener.onMultiTouchesBegan(e, distance, degree);
		}
		
		/**
		 * 多个触摸移动
		 * @param e
		 * @param distance
		 * @param degree void
		 */
		public void onMultiTouchesMoved(MotionEvent e, float distance, float degree) throws Exception {
			if(parentListener!=null) parentListener.onMultiTouchesMoved(e, distance, degree);
		}
		
		/**
		 * 多个触摸结束
		 * @param e void
		 */
		public void onMultiTouchesEnded(MotionEvent e) throws Exception {
			if(parentListener!=null) parentListener.onMultiTouchesEnded(e);
		}		
	}

	/**
	 * 继承的样式
	 */
	public static class InheritedStyle {
		/**
		 * Set by the first constructor, the source view whose style is inherited.
		 */
		private View inheritedView;
		private String inheritedChildClassName;
		/**
		 * Set by the second constructor instead of a view; each constructor leaves the other field
		 * null.
		 */
		private String inheritedClassName;
		/**
		 * @param inheritedView
		 * @param inheritedChildClassName
		 */
		public InheritedStyle(View inheritedView, String inheritedChildClassName) {
			super();
			this.inheritedView = inheritedView;
			this.inheritedChildClassName = inheritedChildClassName;
		}
		public InheritedStyle(String inheritedClassName, String inheritedChildClassName) {
			super();
			this.inheritedClassName = inheritedClassName;
			this.inheritedChildClassName = inheritedChildClassName;
		}
		public View getInheritedView() {
			return inheritedView;
		}
		public void setInheritedView(View inheritedView) {
			this.inheritedView = inheritedView;
		}
		public String getInheritedChildClassName() {
			return inheritedChildClassName;
		}
		public void setInheritedChildClassName(String inheritedChildClassName) {
			this.inheritedChildClassName = inheritedChildClassName;
		}
		public String getInheritedClassName() {
			return inheritedClassName;
		}
		public void setInheritedClassName(String inheritedClassName) {
			this.inheritedClassName = inheritedClassName;
		}
	}
}
