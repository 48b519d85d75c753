/*
 * Builds a scrolling container from an element definition and adds a custom fading scroll thumb,
 * pull-to-refresh and pull-to-load-more bars. createView nests optional vertical and horizontal
 * Android scrollers around contentView, which stacks the top bar view, contentBodyView (where
 * child views go) and the bottom bar view. Touch events reach dispatchTouchEvent, which feeds
 * onTouchMove and onTouchEnd, and those drive each PullBar through its states. Scroll changes move
 * the thumb, mark children that leave or enter the viewport, and start onScrollEnd polling until
 * scrolling stops. Loading more runs in an AsyncTask and ends in fillMoreData, which advances the
 * shared page counter and re-checks for a last page.
 */
package com.ralnoza.androidclient.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AnimatorUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.EdgeEffectUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrollView extends View {
	//拖动条
	private class PullBar {
		/**
		 * State codes double as child indexes in the bar's sub-page. INVALID is 10, above every
		 * hint, so "status < REFRESH_HINT" means a pull is in progress (PULL or LOOSEN), and
		 * "status > REFRESH_HINT" means idle (INVALID) or showing a first/last page hint.
		 */
		public final static int INVALID = 10; //不显示
    	public final static int PULL_HINT = 0; //下拉提示条
    	public final static int LOOSEN_HINT = 1; //释放提示条
    	public final static int REFRESH_HINT = 2; //刷新提示条
    	public final static int LAST_PAGE_HINT = 3; //末页提示条
    	public final static int FIRST_PAGE_HINT = 4; //首页提示条
    	
    	/**
    	 * Sub-page built once by create(). For the refresh bar, its children sit at the indexes
    	 * PULL, LOOSEN and REFRESH. For the load-more bar, child 0 is the loading hint, 1 the
    	 * last-page hint and 2 the first-page hint (see setStatus).
    	 */
    	private View view; //所在区域
    	/**
    	 * Height that contentView's onMeasure and onLayout give this bar. create() sets it to 0,
    	 * and dragging or the posted hint heights grow it. setStatus(INVALID) zeroes it, which
    	 * collapses the bar.
    	 */
    	private int height = -1; //高度
    	private int status = INVALID; //状态
    	/**
    	 * True for the bar at the top (refresh), false for the one at the bottom (load more). It
    	 * chooses which page id and which index mapping are used.
    	 */
    	private boolean refreshBar; //刷新条或加载更多条
    	
    	/**
    	 * 构造器
    	 * @param refreshBar
    	 */
    	public PullBar(boolean refreshBar) {
    		super();
    		this.refreshBar = refreshBar;
    	}
    	
    	/**
    	 * Does nothing if the matching feature is off or a load is running. The sub-page is built
    	 * lazily on first use and reused afterwards. Every call resets height to 0 and shows the
    	 * pull hint, so a fresh drag starts from an empty bar.
    	 */
    	public void create() throws Exception {
    		if((refreshBar && !pullToRefresh) || (!refreshBar && !pullToLoadMore)) return;
    		if(isLoading()) return;
    		if(view==null) {
    			String subPageId = JSONUtils.getString(getElementDefinition(), refreshBar ? "pullToRefreshPageId" : "pullToLoadMorePageId");
    			// The width is given in px from the current view width, so the bar spans the
    			// visible area. The height starts at "0" and only grows through onResize.
    			view = createSubPage(subPageId, getView().getWidth() + "px", "0", "no"); //创建下拉（加载更多）下拉刷新和释放刷新的布局
    			if(view==null) return;
    			// Aligns the hint toward the body edge the bar touches: the top bar's content sits
    			// at its bottom and the bottom bar's at its top. When inverted, these swap,
    			// because the whole scroller is turned 180 degrees.
    			view.getStyleSheet().setVerticalAlign(this==topBar ? (inverted ? "top" : "bottom") : (inverted ? "bottom" : "top"));
    			if(inverted) {
    				view.getView().setRotation(180);
    			}
    			// The index only orders children. The positions actually come from contentView's
    			// onLayout.
    			contentView.addView(view.getView(), this==topBar ? 0 : contentView.getChildCount());
    		}
    		height = 0;
    		setStatus(PULL_HINT); //显示下拉提示条
    		setIcon(true, false, false);
    	}
    	
    	/**
    	 * 根据拖动情况变换尺寸
    	 * @param y
    	 */
    	public void onResize(float y) {
    		if(view==null) return;
    		// Raw distance from where the pull started, made positive when the finger moves away
    		// from this bar's edge: downward for the top bar, upward for the bottom bar. When
    		// inverted, the sign flips because the rotated scroller reverses screen directions.
    		int movedHeight = Math.round(y - pullStartY) * (this==topBar ? 1 : -1);  //已经下拉的高度
    		height = (inverted ? -1 : 1) * movedHeight;
    		if(height>0) {
        		int h = 0; //按阻尼换算后的高度
        		// Damping: each extra pixel of shown height costs 1 + h/(80*density) pixels of
        		// finger travel, so the pull gets heavier as it grows. After k steps the travel is
        		// k + k(k+1)/(160*density). At density 1, a 100 px drag stops at h = 70, because
        		// 70 + 31.06 = 101.06 >= 100 while 69 gives 99.19.
        		for(double moved=0; moved<height; moved += 1 + h/80.0/Environment.density) {
        			h++;
        		}
        		height = h;
	    		if(refreshBar) {
	    			boolean pullToLoosen = false;
	    			boolean loosenToPull = false;
		    		// Switching uses two thresholds: the pull hint's own height to go to LOOSEN,
		    		// and the loosen hint's height to go back. Only the refresh bar has these two
		    		// states, so the load-more bar just grows.
		    		if(status==PULL_HINT && height > view.getChildViews().get(PULL_HINT).getView().getHeight()) {
		    			setStatus(LOOSEN_HINT); //显示释放提示条
		    			pullToLoosen = true;
		    		}
		    		else if(status==LOOSEN_HINT && height < view.getChildViews().get(LOOSEN_HINT).getView().getHeight()) {
		    			setStatus(PULL_HINT); //显示下拉提示条
		    			loosenToPull = true;
		    		}
		    		// Passes which transition just happened, so the arrow animates only on a state
		    		// change, while the progress is updated on every move.
		    		setIcon(false, pullToLoosen, loosenToPull);
	    		}
	    		// The new height is used only when contentView is measured and laid out again, so
	    		// each height change must request a layout.
	    		contentView.requestLayout();
    		}
    		else {
    			// The finger came back past the start point, so the bar is hidden and its height
    			// reset.
    			setStatus(INVALID); //不显示
    			contentView.requestLayout();
    		}
    	}
    	
    	/**
    	 * 松开鼠标
    	 */
    	public void onLoosen() {
    		// Releasing before the loosen threshold cancels the refresh. Releasing after it shows
    		// the refresh hint and starts refresh(false); the bar stays until onRefreshCompleted
    		// removes it.
    		if(refreshBar) {
	    		if(status==PULL_HINT) {
	    			setStatus(INVALID); //不显示
	    			contentView.requestLayout();
	    			checkLocationDelayed(false);
	    		}
	    		else {
	    			setStatus(REFRESH_HINT); //显示刷新提示条
	    			contentView.requestLayout();
	    			// Posted because the refresh hint has only just become VISIBLE, so its
	    			// measured height is available only after the next layout pass.
	    			Environment.handler.post(new Runnable() {
						
						@Override
						public void run() {
							height = view.getChildViews().get(REFRESH_HINT).getView().getHeight();
							contentView.requestLayout();
						}
					});
	    			setIcon(false, false, false);
	    			// Forces the sub-page to be positioned again now that another hint child is
	    			// visible.
	    			view.setNeedRemeasure(true); //强制重新定位视图
	    			try {
						refresh(false);
					}
					catch (Throwable e) {
						Log.e("ScrollView", "refresh", e);
					}
	    		}
    		}
    		else {
    			// Load-more bar: REFRESH maps to child 0, the loading hint. Its height is taken at
    			// once, and the outer loadMore runs on the next handler turn, after the layout
    			// request.
    			setStatus(REFRESH_HINT); //显示刷新提示条
    			height = view.getChildViews().get(0).getView().getHeight();
    			contentView.requestLayout();
    			Environment.handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Scrolls to the bar's end so the load-more hint is on screen while
						// loading. Without a vertical scroller there is nothing to scroll.
						if(verticalScrollView!=null) verticalScrollView.setScrollY(PullBar.this==topBar ? 0 : contentView.getHeight());
						try {
							ScrollView.this.loadMore();
						}
						catch (Throwable e) {
							Log.e("ScrollView", "loadMore", e);
						}
					}
				});
    		}
    	}
    	
    	/**
    	 * 加载更多
    	 */
    	public void loadMore() {
    		// Entry point for automatic loading when the scroller nears the bottom. An idle bar is
    		// created first. A bar that is already loading or shows a last/first page hint is left
    		// alone, so nothing more loads once the end is reached.
    		if(status==INVALID) { //没有下拉过
				try {
					create();
				}
				catch (Throwable e) {
					Log.e("ScrollView", "onCreatePullBar", e);
				}
				contentView.requestLayout();
			}
			else if(status>=REFRESH_HINT) { //正在刷新或加载更多
				return;
			}
    		if(view==null) return; //没有创建加载更多条(如正在加载中)
    		// Posted so the bar created just above is laid out before onLoosen reads child
    		// heights. Since refreshBar is false, onLoosen goes straight to the loading path.
    		Environment.handler.post(new Runnable() {
				
				@Override
				public void run() {
					onLoosen();
				}
			});
    	}
    	
    	/**
    	 * 显示末页提示条
    	 * @throws Exception
    	 */
		public void showNoMoreData() throws Exception {
    		// May build the bar even though the user never pulled. The status becomes
    		// FIRST_PAGE_HINT when inverted, since the visual end is then at the top.
    		if(status==INVALID) { //没有下拉过
    			create(); //创建下拉刷新和释放刷新的布局
			}
    		if(view==null) return;
			setStatus(inverted ? FIRST_PAGE_HINT : LAST_PAGE_HINT); //显示末页提示条
			contentView.requestLayout();
			Environment.handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Index 2 or 1 matches the load-more mapping (status - 2) for FIRST and LAST.
					// The read is delayed for the same layout reason as in onLoosen.
					height = view.getChildViews().get(inverted ? 2 : 1).getView().getHeight();
					view.setNeedRemeasure(true); //强制重新定位视图
					contentView.requestLayout();
				}
			});
		}
		
		/**
		 * 设置更新条的状态
		 * @param status
		 */
		private void setStatus(int status) {
			// With no sub-page, the status is left unchanged. For any other state, exactly the
			// child for that state is made visible. INVALID leaves visibility as it was but zeroes
			// the height, which hides the bar.
			if(view==null) return;
			this.status = status;
	    	for(int i=0; status!=INVALID && i<view.getChildViews().size(); i++) {
		    	View view = this.view.getChildViews().get(i);
		    	// Maps the state to a child index. The refresh bar uses the state itself. The
		    	// load-more bar maps PULL, LOOSEN and REFRESH to 0, and LAST (3) and FIRST (4) to
		    	// 1 and 2.
		    	view.getView().setVisibility(i==(refreshBar ? status : (status < LAST_PAGE_HINT ? PULL_HINT : status - 2)) ? android.view.View.VISIBLE : android.view.View.GONE);
	    	}
	    	if(this.status==INVALID) {
	    		height = 0;
	    	}
	    	if(isHorizontalScrollable()) {
	    		// While a pull is in progress, the horizontal scroller's ancestors are told not to
	    		// intercept the gesture. Any other state (values >= 2, INVALID included) lets them
	    		// intercept again.
	    		horizontalScrollView.requestDisallowInterceptTouchEvent(this.status < REFRESH_HINT);
	    	}
	    	view.setNeedRemeasure(true);
		}
		
		/**
		 * 删除下拉条
		 */
		private void remove() {
			// Hides at once. Re-measuring, layout and the position re-check wait for the next
			// handler turn.
			setStatus(INVALID);
			Environment.handler.post(new Runnable() {
				
				@Override
				public void run() {
					view.setNeedRemeasure(true); //强制重新定位视图
					contentView.requestLayout();
					checkLocationDelayed(false);
				}
			});
		}
		
		/**
		 * 设置图标和进度条
		 * @param init
		 * @param pullToLoosen
		 * @param loosenToPull
		 */
		private void setIcon(final boolean init, final boolean pullToLoosen, final boolean loosenToPull) {
			// Walks the views of the hint for the current state. It rotates any view whose
			// fieldName is arrowIcon and sets progress on pushProgress as height modulo hint
			// height. For example, height 90 with a 60 px hint gives 30/60 = 0.5.
			if(status==INVALID || view==null) return;
			view.getChildViews().get(status).traversalChildView(new TraversalViewCallback() {
				
				@Override
				public boolean processView(View view) throws Exception {
					String fieldName = JSONUtils.getString(view.getElementDefinition(), "fieldName");
					if("arrowIcon".equals(fieldName)) {
						setArrowIcon((Image)view, init, pullToLoosen, loosenToPull);
					}
					else if("pushProgress".equals(fieldName)) {
						int h = PullBar.this.view.getChildViews().get(PullBar.this.status).getView().getHeight();
						if(h>0) {
							((Progress)view).setProgress(1f * (height % h) / h, false);
						}
					}
					return false;
				}
			});
		}
		
		/**
		 * 设置下拉或释放刷新图标
		 * @param arrowIcon
		 * @param pullToLoosen
		 * @param loosenToPull
		 */
		private void setArrowIcon(Image arrowIcon, boolean init, boolean pullToLoosen, boolean loosenToPull) {
			// init snaps the arrow with duration 0, to 0 degrees for the top bar and 180 for the
			// bottom. Crossing to loosen turns it half a turn over 600. Crossing back continues
			// forward another half turn (to 360 or 180) instead of reversing.
			if(init) {
				AnimatorUtils.rotation(arrowIcon.getView(), this==topBar ? 0 : 180, this==topBar ? 0 : 180, 0);
			}
			else if(pullToLoosen) {
				AnimatorUtils.rotation(arrowIcon.getView(), this==topBar ? 0 : 180, this==topBar ? 180 : 0, 600);
			}
			else if(loosenToPull) {
				AnimatorUtils.rotation(arrowIcon.getView(), this==topBar ? 180 : 360, this==topBar ? 360 : 180, 600);
			}
		}
	}
	
	/**
	 * Base listener with no-op callbacks; callers override only what they need. onScrolling fires
	 * on each scroll change, onScrollEnd once the scrolling settles, and onSizeChanged after a
	 * scroller is resized.
	 */
	public static class ScrollEventListener {
		/**
		 * 滚动中
		 * @param scrollX
		 * @param scrollY
		 * @param viewWidth
		 * @param viewHeight
		 * @param contentWidth
		 * @param contentHeight
		 * @param scrollView
		 */
		public void onScrolling(int scrollX, int scrollY, int viewWidth, int viewHeight, int contentWidth, int contentHeight, final FrameLayout scrollView) {
			
		}
		
		/**
		 * 滚动完成
		 * @param scrollX
		 * @param scrollY
		 * @param viewWidth
		 * @param viewHeight
		 * @param contentWidth
		 * @param contentHeight
		 * @param scrollView
		 */
		public void onScrollEnd(int scrollX, int scrollY, int viewWidth, int viewHeight, int contentWidth, int contentHeight, final FrameLayout scrollView) {
			
		}
		
		/**
		 * 尺寸改变
		 * @param viewWidth
		 * @param viewHeight
		 * @param contentWidth
		 * @param contentHeight
		 * @param scrollView
		 */
		public void onSizeChanged(int viewWidth, int viewHeight, int contentWidth, int contentHeight, final FrameLayout scrollView) {
			
		}
		
		/**
		 * 加载更多
		 * @return
		 * @throws Exception
		 */
		public boolean onLoadMore() throws Exception {
			// False lets ScrollView.loadMore run its own data loading. An override returns true
			// when it has handled loading itself.
			return false;
		}
	}
	
	private PullBar topBar;
	private PullBar bottomBar;
	/**
	 * Raw Y where the current pull began, -1 when no pull is being tracked.
	 */
	private float pullStartY = -1;
	/**
	 * Holds the top bar, the body and the bottom bar. Only exists when scrolling or a pull feature
	 * is active.
	 */
	private ViewGroup contentView; //实际的内容视图
	protected ViewGroup contentBodyView; //内容体视图
	private android.widget.ScrollView verticalScrollView; //垂直滚动视图
	private boolean pullToRefresh; //释放或下拉刷新
	private boolean pullToLoadMore; //释放或上拉加载更多
	/**
	 * Page of data already shown. loadMore requests page + 1, fillMoreData advances it, and a
	 * successful refresh resets it to 1.
	 */
	private int page = 1; //页号
	/**
	 * Time of the most recent scroll change, or -1 when idle. onScrollChanged uses it to fade the
	 * thumb in only at the start of a scroll, and onScrollEnd polls it to detect when scrolling
	 * has stopped.
	 */
	private long lastScrolled = -1; //最后一次滚动
	private android.view.View scrollBarThumb; //滚动条滚动块
	private boolean horizontalScrolling; //是否正在水平滚动
	private ScrollEventListener scrollEventListener = null;
	/**
	 * When true, flings get zero velocity and the wait before onScrollEnd drops from 300 to 10 ms.
	 */
	private boolean flyDisabled = false;
	/**
	 * Set by a touch and cleared once near-bottom scrolling triggers a load, so each touch can
	 * start at most one automatic load.
	 */
	private boolean touched = false; //是否已经接触过
	/**
	 * False while a finger is down. onScrollEnd fires its callbacks only when this is true.
	 */
	private boolean touchUp = false; //是否已经释放
	/**
	 * Read only while the scrollers are created in createView, so it must be set before that.
	 */
	private boolean forceScroll = false; //强制创建滚动视图
	private boolean inverted = false;
	private HorizontalScrollView horizontalScrollView; //水平滚动视图
	/**
	 * Direction lock for the current gesture. At most one of the two becomes true, with horizontal
	 * checked first.
	 */
	private boolean horizontalMoved; //是否已移动
	private boolean verticalMoved; //是否已移动
	private float touchStartX;
	private float touchStartY;
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public ScrollView(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/**
	 * 
	 * @param inverted
	 */
	public void setInverted(boolean inverted) {
		// Must be computed before the assignment, otherwise a repeated call would swap the
		// alignment again.
		boolean changed = this.inverted!=inverted;
		this.inverted = inverted;
		if(verticalScrollView!=null) {
			// Top and bottom alignment swap only when the value changes, so the alignment
			// keeps matching the rotation.
			verticalScrollView.setRotation(inverted ? 180 : 0);
			if(changed && "top".equals(getStyleSheet().getVerticalAlign())) {
				getStyleSheet().setVerticalAlign("bottom");
			}
			else if(changed && "bottom".equals(getStyleSheet().getVerticalAlign())) {
				getStyleSheet().setVerticalAlign("top");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#addChildView(android.view.View, int)
	 */
	protected void addChildView(android.view.View view, int index) {
		// Before createView builds contentBodyView, or when no scrolling wrapper was made,
		// children go to the base view. Afterwards they go into the body. An index of -1 means
		// append.
		if(contentBodyView==null) {
			super.addChildView(view, index);
		}
		else if(index==-1) {
			contentBodyView.addView(view);
		}
		else {
			contentBodyView.addView(view, index);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#removeAllViews()
	 */
	public void removeAllViews() {
		// Clears only the body and the child list, so the pull bar views in contentView survive.
		if(contentBodyView==null) {
			super.removeAllViews();
		}
		else {
			contentBodyView.removeAllViews();
			if(getChildViews()!=null) {
				getChildViews().clear();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	protected WrapView createView() throws Exception {
		// Each pull feature is on only when its sub-page id is present and non-empty. These fields
		// are overwritten each time the view is created.
		final String pullToRefreshPageId = JSONUtils.getString(getElementDefinition(), "pullToRefreshPageId");
		final String pullToLoadMorePageId = JSONUtils.getString(getElementDefinition(), "pullToLoadMorePageId");
		pullToRefresh = pullToRefreshPageId!=null && !pullToRefreshPageId.equals("");
		pullToLoadMore = pullToLoadMorePageId!=null && !pullToLoadMorePageId.equals("");
		final WrapView view = new WrapView(this) {

			/* (non-Javadoc)
			 * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
			 */
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// When a child has claimed the touch stream through the inherited flag, pull
				// tracking is skipped, but the event still goes down the normal path.
				if(!disallowParentInterceptTouchEvent) {
					ScrollView.this.dispatchTouchEvent(ev, pullToRefresh, pullToLoadMore);
				}
				return super.dispatchTouchEvent(ev);
			}

			/* (non-Javadoc)
			 * @see android.view.View#onSizeChanged(int, int, int, int)
			 */
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// Positions are checked only once the view has a real size.
				if(w>0 && h>0) {
					checkLocationDelayed(false);
				}
			}
			
			/* (non-Javadoc)
			 * @see android.view.View#onMeasure(int, int)
			 */
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				if(contentView!=null) {
					contentView.measure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		};
		createVerticalScrollView(view);
		createHorizontalScrollView(view);
		// Without a scroller or a pull bar, no contentView is built and children live directly in
		// the wrapper.
		if(verticalScrollView!=null || horizontalScrollView!=null || pullToRefresh || pullToLoadMore) {
			view.setClipChildren(true);
			if(verticalScrollView!=null || horizontalScrollView!=null) {
				createScrollBarThumb(view);
			}
			contentView = new ViewGroup(getActivity()) {

				/* (non-Javadoc)
				 * @see android.view.ViewGroup#onMeasure(int, int)
				 */
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Height is the top bar + max(content, viewport) + the bottom bar. For
					// example, an 800 px viewport with 500 px content and a 120 px top bar gives
					// 920, so a pulled bar pushes the body down instead of covering it.
					int h = Math.max(getContentHeight(), ScrollView.this.getMeasuredHeight());
					int height = (topBar==null ? 0 : topBar.height) + h + (bottomBar==null ? 0 : bottomBar.height);
					setMeasuredDimension(Math.max(getContentWidth(), ScrollView.this.getMeasuredWidth()), height);
					if(topBar!=null && topBar.view!=null) {
						topBar.view.getView().measure(widthMeasureSpec, heightMeasureSpec);
					}
					contentBodyView.measure(widthMeasureSpec, heightMeasureSpec);
					if(bottomBar!=null && bottomBar.view!=null) {
						bottomBar.view.getView().measure(widthMeasureSpec, heightMeasureSpec);
					}
				}
				/* (non-Javadoc)
				 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
				 */
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					// Shifts both bars by the horizontal scroll offset so they stay over the
					// visible area while the body scrolls sideways.
					int left = horizontalScrollView==null ? 0 : horizontalScrollView.getScrollX();
					if(topBar!=null && topBar.view!=null) {
						topBar.view.layout(left, 0, left + topBar.view.getView().getMeasuredWidth(), topBar.height); //顶层Bar布局
					}
					int top = topBar==null ? 0 : topBar.height;
					contentBodyView.layout(0, top, contentBodyView.getMeasuredWidth(), top + contentBodyView.getMeasuredHeight()); //主体布局
					if(bottomBar!=null && bottomBar.view!=null) {
						top += contentBodyView.getMeasuredHeight();
						bottomBar.view.getView().layout(left, top, left + bottomBar.view.getView().getMeasuredWidth(), top + bottomBar.height); //底层Bar布局
					}
					// While a bar is being pulled, the scroller is pinned to that edge so the
					// growing bar stays on screen. Setting scrollY to the full content height
					// drives it as far down as it can go.
					if(verticalScrollView!=null) { //修正滚动位置
						if(topBar!=null && topBar.status < PullBar.REFRESH_HINT) { //正在下拉
							verticalScrollView.setScrollY(0);
						}
						else if(bottomBar!=null && bottomBar.status < PullBar.REFRESH_HINT) { //正在上拉加载更多
							verticalScrollView.setScrollY(contentView.getHeight());
						}
					}
				}
				/* (non-Javadoc)
				 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
				 */
				public boolean onTouchEvent(MotionEvent event) {
					// Forwards the event to the wrapper so it sees touches on empty content.
					// Claiming only ACTION_DOWN makes this group the gesture's target while
					// returning false for the rest.
					view.onTouchEvent(event); //同步事件处理
					super.onTouchEvent(event);
					return event.getAction()==MotionEvent.ACTION_DOWN;
				}
			};
			contentBodyView = new ViewGroup(getActivity()) {

				/* (non-Javadoc)
				 * @see android.view.ViewGroup#onMeasure(int, int)
				 */
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// getContentWidth/Height return 0 unless a subclass overrides them, so by
					// default the body is exactly the size of the scrolling view.
					int w = Math.max(getContentWidth(), ScrollView.this.getMeasuredWidth()); //最小为Scrollview的宽度
					int h = Math.max(getContentHeight(), ScrollView.this.getMeasuredHeight()); //最小为Scrollview的高度
					setMeasuredDimension(w, h);
				}

				/* (non-Javadoc)
				 * @see android.view.View#onSizeChanged(int, int, int, int)
				 */
				protected void onSizeChanged(int w, int h, int oldw, int oldh) {
					super.onSizeChanged(w, h, oldw, oldh);
					checkLocationDelayed(false);
				}

				/* (non-Javadoc)
				 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
				 */
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
				}
			};
			contentView.addView(contentBodyView);
			(horizontalScrollView==null ? (verticalScrollView==null ? view : verticalScrollView) : horizontalScrollView).addView(contentView);
			checkNoMoreData(); //检查末页
		}
		return view;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onChildViewReloaded(com.ralnoza.androidclient.view.View)
	 */
	protected void onChildViewReloaded(View childView) {
		super.onChildViewReloaded(childView);
		checkNoMoreData(); //检查末页
	}
	
	/**
	 * 检查末页
	 */
	private void checkNoMoreData() {
		// Runs 100 ms later so the lists have settled. It shows the last page hint only when at
		// least one load-more list exists and every one reports no more data. The loop stops at
		// the first list that still has data.
		if(pullToLoadMore) {
			Environment.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					 try {
						 if(!isLoading()) {
							 List<RecordList> recordListViews = listLoadMoreRecordLists();
							 if(!recordListViews.isEmpty()) {
								 boolean noMoreData = true;
								 for(Iterator<RecordList> iterator = recordListViews.iterator(); noMoreData && iterator.hasNext();) {
									RecordList recordListView = iterator.next();
									noMoreData = recordListView.isNoMoreData();
								 }
								 if(noMoreData) {
									 if(bottomBar==null) {
										 bottomBar = new PullBar(false); //初始化加载更多条
									 }
									 bottomBar.showNoMoreData();
								 }
							 }
						 }
					} catch (Throwable e) {
						Log.e("ScrollView", "checkNoMoreData", e);
					}
				}
			}, 100);
		}
	}
	
	/**
	 * 是否可以垂直滚动
	 * @return
	 */
	public boolean isVerticalScrollable() {
		// True only if a vertical scroller exists and the content is taller than this view, so a
		// short content never takes vertical drags from a parent.
		return verticalScrollView!=null && getView().getHeight() < contentView.getHeight();
	}
	
	/**
	 * 是否可以水平滚动
	 * @return
	 */
	public boolean isHorizontalScrollable() {
		return horizontalScrollView!=null && getView().getWidth() < contentView.getWidth();
	}
	
	/**
	 * 
	 * @param scrollX
	 * @param duration
	 */
	public void setScrollX(final int scrollX, final int duration) {
		// A duration <= 0 jumps at once; otherwise ObjectAnimator animates the scrollX property.
		// onScrollEnd acts only if a scroll change was recorded.
		if(horizontalScrollView!=null) {
			if(duration<=0) {
				horizontalScrollView.setScrollX(scrollX);
			}
			else {
				ObjectAnimator.ofInt(horizontalScrollView, "scrollX", scrollX).setDuration(duration).start();
			}
			onScrollEnd(duration);
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public int getScrollX() {
		return horizontalScrollView==null ? 0 : horizontalScrollView.getScrollX();
	}
	
	/**
	 * 
	 * @param scrollY
	 * @param duration
	 */
	public void setScrollY(final int scrollY, final int duration) {
		if(verticalScrollView!=null) {
			if(duration<=0) {
				verticalScrollView.setScrollY(scrollY);
			}
			else {
				ObjectAnimator.ofInt(verticalScrollView, "scrollY", scrollY).setDuration(duration).start();
			}
			onScrollEnd(duration);
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public int getScrollY() {
		return verticalScrollView==null ? 0 : verticalScrollView.getScrollY();
	}
	
	/**
	 * 滚动到指定子视图处
	 * @param childView
	 */
	public void scrollTo(View childView) {
		// Scrolls by whichever overflow is smaller in size, so the child's nearer edge lines up.
		// For a view at top 100, height 500 and a child at 550, height 100, topOut = 450 and
		// bottomOut = 50, so it scrolls 50. A child at 60 gives -40 versus -440, so it scrolls
		// -40.
		int[] location = new int[2]; //当前视图的位置
		getView().getLocationOnScreen(location);
		int[] childViewLocation = new int[2]; //要定位的子视图的位置
		childView.getView().getLocationOnScreen(childViewLocation);
		boolean xOut = childViewLocation[0] < location[0] || childViewLocation[0] + childView.getView().getWidth() > location[0] + getView().getWidth();
		boolean yOut = childViewLocation[1] < location[1] || childViewLocation[1] + childView.getView().getHeight() > location[1] + getView().getHeight();
		if(xOut || yOut) {
			if(xOut) {
				int leftOut = childViewLocation[0] - location[0]; //左端越出范围的尺寸
				int rightOut = childViewLocation[0] + childView.getView().getWidth() - (location[0] + getView().getWidth()); //右端越出范围的尺寸
				setScrollX(getScrollX() + (Math.abs(leftOut)<Math.abs(rightOut) ? leftOut : rightOut), 0);
			}
			if(yOut) {
				int topOut = childViewLocation[1] - location[1]; //顶端越出范围的尺寸
				int bottomOut = childViewLocation[1] + childView.getView().getHeight() - (location[1] + getView().getHeight()); //底端越出范围的尺寸
				setScrollY(getScrollY() + (Math.abs(topOut)<Math.abs(bottomOut) ? topOut : bottomOut), 0);
			}
		}
	}
	
	/**
	 * 创建垂直滚动条，如果有需要的话
	 * @param view
	 */
	private void createVerticalScrollView(ViewGroup view) {
		// A vertical scroller is made only when forced or when the height is constrained (min, max
		// or not "auto"), and the scrollBar style is a prefix of "scrollY". For example, "scrollY"
		// or "scroll" qualifies, and "scroll" also matches the horizontal test.
		if(forceScroll || getStyleSheet().getMinHeight()!=null || getStyleSheet().getMaxHeight()!=null || !"auto".equals(getStyleSheet().getHeight())) {
			if(getStyleSheet().getScrollBar()!=null && "scrollY".indexOf(getStyleSheet().getScrollBar())==0) { //垂直滚动
				verticalScrollView = new android.widget.ScrollView(getActivity()) {
					
					/* (non-Javadoc)
					 * @see android.widget.ScrollView#onScrollChanged(int, int, int, int)
					 */
					protected void onScrollChanged(int l, int t, int oldl, int oldt) {
						super.onScrollChanged(l, t, oldl, oldt);
						// Horizontal movement inside this scroller is ignored here; the horizontal
						// scroller reports its own.
						if(t!=oldt) {
							ScrollView.this.onScrollChanged(l, t, this);
							// Automatic loading needs a touch that has been released, a load-more
							// feature and a position within 10 dp of the bottom. Clearing touched
							// keeps further momentum scrolling from starting a second load.
							if(touched && touchUp && pullToLoadMore && isBottom(10)) { //已经触摸过并且已经释放，滚动到底端附近，触发加载更多
								touched = false;
								if(bottomBar==null) {
									bottomBar = new PullBar(false); //初始化加载更多条
								}
								bottomBar.loadMore();
							}
						}
					}

					/* (non-Javadoc)
					 * @see android.view.View#onSizeChanged(int, int, int, int)
					 */
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						onScrollViewSizeChanged(w, h, this);
					}
					
					/* (non-Javadoc)
					 * @see android.widget.ScrollView#fling(int)
					 */
					public void fling(int velocityY) {
						// Turned 180 degrees, the scroller sees drags reversed, so the velocity is
						// negated to fling the way the finger moved.
						if(inverted) {
							velocityY *= -1;
						}
						super.fling(flyDisabled ? 0 : velocityY);
					}

					/* (non-Javadoc)
					 * @see android.widget.ScrollView#onInterceptTouchEvent(android.view.MotionEvent)
					 */
					public boolean onInterceptTouchEvent(MotionEvent ev) {
						// When a horizontal scroller is nested inside, it runs the interception
						// logic instead, because it sees the touches first.
						if(horizontalScrollView==null) { //没有水平滚动视图时，由垂直滚动视图处理
							disallowInterceptTouchEvent(ev); //屏蔽父视图ScrollView的onInterceptTouchEvent
						}
						return super.onInterceptTouchEvent(ev);
					}
				};
				// Added at index 0 so the thumb, added later to the same wrapper, draws above it.
				view.addView(verticalScrollView, 0);
				setVerticalOverScrollMode();
				// The platform scrollbar is turned off; the custom scrollBarThumb is used instead.
				verticalScrollView.setVerticalScrollBarEnabled(false);
			}
		}
	}
	
	/**
	 * 创建水平滚动条，如果有需要的话
	 * @param view
	 */
	private void createHorizontalScrollView(ViewGroup view) {
		// Same rules as the vertical scroller, using the width style and the prefix "scrollX".
		if(forceScroll || getStyleSheet().getMinWidth()!=null || getStyleSheet().getMaxWidth()!=null || !"auto".equals(getStyleSheet().getWidth())) {
			if(getStyleSheet().getScrollBar()!=null && "scrollX".indexOf(getStyleSheet().getScrollBar())==0) { //水平滚动
				horizontalScrollView = new HorizontalScrollView(getActivity()) {
					
					/* (non-Javadoc)
					 * @see android.widget.HorizontalScrollView#onScrollChanged(int, int, int, int)
					 */
					protected void onScrollChanged(int l, int t, int oldl, int oldt) {
						super.onScrollChanged(l, t, oldl, oldt);
						if(l!=oldl) {
							ScrollView.this.onScrollChanged(l, t, this);
						}
					}
					
					/* (non-Javadoc)
					 * @see android.view.View#onSizeChanged(int, int, int, int)
					 */
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						onScrollViewSizeChanged(w, h, this);
					}
					
					/* (non-Javadoc)
					 * @see android.widget.HorizontalScrollView#fling(int)
					 */
					public void fling(int velocityX) {
						super.fling(flyDisabled ? 0 : velocityX);
					}
					
					/* (non-Javadoc)
					 * @see android.widget.HorizontalScrollView#onInterceptTouchEvent(android.view.MotionEvent)
					 */
					public boolean onInterceptTouchEvent(MotionEvent ev) {
						disallowInterceptTouchEvent(ev); //屏蔽父视图ScrollView的onInterceptTouchEvent
						return super.onInterceptTouchEvent(ev);
					}
				};
				(verticalScrollView==null ? view : verticalScrollView).addView(horizontalScrollView);
				// Always overscrolls with the configured glow color; pull bars exist only
				// vertically.
				horizontalScrollView.setOverScrollMode(android.view.View.OVER_SCROLL_ALWAYS);
				EdgeEffectUtils.changeEdgeGlowColor(horizontalScrollView, getStyleSheet().getEdgeGlowColor());
				horizontalScrollView.setHorizontalScrollBarEnabled(false);
			}
		}
	}
	
	/**
	 * 设置垂直滚动模式
	 */
	private void setVerticalOverScrollMode() {
		if(verticalScrollView==null) return; //没有垂直滚动视图
		if(pullToRefresh || pullToLoadMore) {
			// With pull bars enabled, overscroll and edge glow are off. The bars give the edge
			// feedback.
			verticalScrollView.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
		}
		else {
			verticalScrollView.setOverScrollMode(android.view.View.OVER_SCROLL_ALWAYS);
			EdgeEffectUtils.changeEdgeGlowColor(verticalScrollView, getStyleSheet().getEdgeGlowColor());
		}
	}
	
	/**
	 * 子视图处理触摸事件
	 * @param ev
	 */
	private void disallowInterceptTouchEvent(MotionEvent ev) {
		// Up releases the block. Down records the start point, resets the direction lock and
		// allows interception. The first move beyond 2 dp locks a direction. Ancestors are then
		// blocked only while this view can still scroll the way the finger moves. For example, a
		// horizontal scroller within 3 dp of its left edge, dragged rightward, lets its parent
		// take the gesture.
		if(ev.getAction()==MotionEvent.ACTION_UP) { //释放触摸
			getView().requestDisallowInterceptTouchEvent(false);
		}
		else {
			if(ev.getAction()==MotionEvent.ACTION_DOWN) {
				touchStartX = ev.getRawX();
				touchStartY = ev.getRawY();
				horizontalMoved = false;
				verticalMoved = false;
				getView().requestDisallowInterceptTouchEvent(false);
			}
			else if(!horizontalMoved && !verticalMoved) {
				int touchSlop = DimensionUtils.dp2px(getContext(), 2);
				horizontalMoved = Math.abs(ev.getRawX() - touchStartX) >= touchSlop;
				verticalMoved = !horizontalMoved && Math.abs(ev.getRawY() - touchStartY) >= touchSlop; //水平移动和垂直移动不会同时支持
			}
			if(horizontalMoved && isHorizontalScrollable() && (!isLeft(3) || ev.getRawX() < touchStartX) && (!isRight(3) || ev.getRawX() > touchStartX)) {
				getView().requestDisallowInterceptTouchEvent(true); //屏蔽父视图ScrollView的onInterceptTouchEvent
			}
			else if(verticalMoved && isVerticalScrollable() && (!isTop(3) || ev.getRawY() < touchStartY) && (!isBottom(3) || ev.getRawY() > touchStartY)) {
				getView().requestDisallowInterceptTouchEvent(true); //屏蔽父视图ScrollView的onInterceptTouchEvent
			}
		}
	}
	
	/**
	 * 
	 * @param ev
	 */
	private void dispatchTouchEvent(MotionEvent ev, final boolean pullToRefresh, final boolean pullToLoadMore) {
		// Down resets the release flag. Move feeds pull tracking only when a pull feature is on.
		// Up or cancel releases the bars and then schedules onScrollEnd with a wait long enough
		// for a fling to start.
		try {
			if(ev.getAction()==MotionEvent.ACTION_DOWN) {
				touchUp = false; //释放
				touched = true; //已经触摸过
			}
			else if(ev.getAction()==MotionEvent.ACTION_MOVE) {
				touched = true; //已经触摸过
				if(pullToRefresh || pullToLoadMore) {
					onTouchMove(ev); //刷新处理
				}
			}
			else if(ev.getAction()==MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_CANCEL) {
				onTouchEnd(ev); //刷新处理
				touchUp = true; //释放
				onScrollEnd(flyDisabled ? 10 : 300); //延时onScrollEnd
			}
		}
		catch (Throwable e) {
			Log.e("ScrollView", "onTouchEvent", e);
		}
	}

	/**
	 * 尺寸改变
	 * @param w
	 * @param h
	 */
	private void onScrollViewSizeChanged(final int w, final int h, final FrameLayout scrollView) {
		// Posted so the listener reads contentView sizes on a later handler turn.
		if(scrollEventListener!=null) {
			Environment.handler.post(new Runnable() {
				
				@Override
				public void run() {
					scrollEventListener.onSizeChanged(w, h, contentView.getWidth(), contentView.getHeight(), scrollView);
				}
			});
		}
	}
	
	/**
	 * 创建滚动块
	 * @param view
	 */
	private void createScrollBarThumb(ViewGroup view) {
		// The thumb is made only with a color and a positive width. It starts fully transparent,
		// fades in when scrolling starts and fades out in onScrollEnd.
		if(getStyleSheet().getScrollBarColor()!=null && getStyleSheet().getScrollBarWidth()>0) {
			scrollBarThumb = new android.view.View(getActivity());
			scrollBarThumb.setBackgroundColor(getStyleSheet().getScrollBarColor());
			scrollBarThumb.setAlpha(0);
			view.addView(scrollBarThumb);
		}
	}
	
	/**
	 * 滚动监控
	 */
	protected void onScrollChanged(int l, int t, final FrameLayout scrollView) {
		//移动位置
		if(scrollView==verticalScrollView) {
			// Thumb length is viewport squared over content, with a floor of 20 dp. For a 500 px
			// viewport, 2000 px content and scroll 750: 0.25 gives 125 px, the ratio is 750/1500 =
			// 0.5, so the top is round(375 * 0.5) = 188. Inversion mirrors the ratio so the thumb
			// follows the rotated view.
			if(getView().getHeight() >= contentView.getHeight()) return; //ScrollView的高度不小于内容视图容器的高度时，不需要滚动条
			float thumbPercent = (getView().getHeight() + 0f) /  contentView.getHeight(); //滚动块占滚动条的比例
			int thumbHeight = Math.round(getView().getHeight() * thumbPercent); //滚动块高度
			thumbHeight = Math.max(DimensionUtils.dp2px(getActivity(), 20), Math.max(Math.min(DimensionUtils.dp2px(getActivity(), 20), getView().getHeight() / 10), thumbHeight)); //最小高度20dp
			int thumbRight = getView().getWidth() - getStyleSheet().getScrollBarMargin();
			float moveTop = (t + 0f) / (contentView.getHeight() - getView().getHeight()); //上移位置比例
			if(inverted) {
				moveTop = 1 - moveTop;
			}
			int thumbTop = Math.round((getView().getHeight() - thumbHeight) * moveTop); //上移位置
			if(scrollBarThumb!=null) {
				scrollBarThumb.layout(thumbRight - getStyleSheet().getScrollBarWidth(), thumbTop, thumbRight, thumbTop + thumbHeight);
			}
		}
		else {
			// Same math along the width, for the horizontal thumb at the bottom edge. It is not
			// mirrored for inversion.
			if(getView().getWidth() >= contentView.getWidth()) return; //ScrollView的宽度不小于内容视图容器的宽度时，不需要滚动条
			float thumbPercent	  = (getView().getWidth() + 0f) /  contentView.getWidth(); //滚动块占滚动条的比例
			int thumbWidth  = Math.round(getView().getWidth() * thumbPercent); //滚动块宽度
			thumbWidth = Math.max(DimensionUtils.dp2px(getActivity(), 20), Math.max(Math.min(DimensionUtils.dp2px(getActivity(), 20), getView().getWidth() / 10), thumbWidth)); //最小宽度20dp
			int thumbBottom  = getView().getHeight() - getStyleSheet().getScrollBarMargin();
			float moveLeft  = (l + 0f) / (contentView.getWidth() - getView().getWidth()); //左移位置比例
			int thumbLeft = Math.round((getView().getWidth() - thumbWidth) * moveLeft); //左移位置
			if(scrollBarThumb!=null) {
				scrollBarThumb.layout(thumbLeft, thumbBottom - getStyleSheet().getScrollBarWidth(), thumbLeft + thumbWidth, thumbBottom);
			}
		}
		// During scrolling, only children entering the viewport are examined. The full check waits
		// for onScrollEnd.
		checkLocation(true); //检查子视图状态
		// Remembers which scroller moved, so onScrollEnd reports it and onTouchMove ignores pulls
		// during sideways scrolling.
		horizontalScrolling = scrollView!=verticalScrollView;
		if(scrollEventListener!=null) {
			scrollEventListener.onScrolling(scrollView.getScrollX(), scrollView.getScrollY(), getView().getWidth(), getView().getHeight(), contentView.getWidth(), contentView.getHeight(), scrollView);
		}
		// Only the first change after an idle period (lastScrolled == -1) starts the fade-in;
		// later changes just refresh the timestamp.
		boolean moving = lastScrolled!=-1;
		lastScrolled = System.currentTimeMillis();
		if(moving) return;
		if(scrollBarThumb!=null) {
			scrollBarThumb.animate().alpha(1).setDuration(200);
		}
	}
	
	/**
	 * Runs 50 ms later so layout changes have been applied. Without any scroller, nothing is
	 * checked.
	 */
	private void checkLocationDelayed(final boolean entryOnly) {
		if(verticalScrollView!=null || horizontalScrollView!=null) {
			Environment.handler.postDelayed(new Runnable() {
			
				@Override
				public void run() {
					checkLocation(entryOnly);
				}
			}, 50); //延时检查
		}
	}
	
	/**
	 * 检查视图是否超出范围
	 * @param entryOnly 是否只检查视图是否刚刚进入
	 */
	private void checkLocation(final boolean entryOnly) {
		// Compares each sized child's screen box with this view's box and keeps a per-view "out"
		// parameter: 1 when entirely outside, -1 when fully inside, null when partly visible.
		// onScrolled(true) fires when a view first leaves. onScrolled(false) fires when a view
		// marked out overlaps again.
		if(verticalScrollView!=null || horizontalScrollView!=null) {
			int[] location = new int[2]; //当前视图的位置
			getView().getLocationOnScreen(location);
			this.traversalChildView(new TraversalViewCallback() {
				
				@Override
				public boolean processView(View view) throws Exception {
					if(view.getView().getWidth()<=0 || view.getView().getHeight()<=0) return true; //排除尺寸为空的视图
					if(view instanceof PullHint || view instanceof LoosenHint || view instanceof LoadHint) return true; //下拉、释放或加载更多提示不检查
					if((view instanceof RecordListRecord && ((RecordListRecord)view).getScrollMode()!=null) || view instanceof ViewPagerFlagment) return true; //指定了滚动模式的列表记录和翻页视图不检查
					int[] childViewLocation = new int[2]; //要定位的子视图的位置
					view.getView().getLocationOnScreen(childViewLocation);
					// Under the 180 degree turn, a view's screen location is its visual
					// bottom-right corner, so its size is subtracted to get the top-left. Views
					// inside a list record are left as they are.
					if(inverted && view.findParentView(RecordListRecord.class, false)==null) { //通用View且不在列表下
						childViewLocation[0] -= view.getView().getWidth();
						childViewLocation[1] -= view.getView().getHeight();
					}
					boolean out = childViewLocation[0] > location[0] + getView().getWidth() || childViewLocation[0] + view.getView().getWidth() < location[0] || childViewLocation[1] > location[1] + getView().getHeight() || childViewLocation[1] + view.getView().getHeight() < location[1];
					// With entryOnly, views that are still outside are skipped, so only views
					// coming back in are reported while scrolling.
					if(out && entryOnly) { //已经超出范围，并且检测视图进入，那么忽略
						return true;
					}
					Integer outFlag = (Integer)view.getParameter("out");
					if(out && new Integer(1).equals(outFlag)) { //已经标记超出范围
						return true;
					}
					boolean visible = !out && childViewLocation[0] >= location[0] && childViewLocation[0] + view.getView().getWidth() <= location[0] + getView().getWidth() && childViewLocation[1] >= location[1] && childViewLocation[1] + view.getView().getHeight() <= location[1] + getView().getHeight();
					if(visible && new Integer(-1).equals(outFlag)) { //已经标记在范围内
						return true;
					}
					if(out || new Integer(1).equals(outFlag)) { //刚刚或已经标记超出范围，需要触发onOut
						view.onScrolled(out);
					}
					// For example, a view marked 1 that is now partly visible triggers
					// onScrolled(false) and is marked null. A view marked -1 that turns partial
					// gets no call and is marked null.
					view.setParameter("out", out ? (new Integer(1)) : (visible ? new Integer(-1) : null));
					return false;
				}
			});
		}
	}

	/**
	 * 滚动结束，触发onScrollEnd事件
	 * @param delay
	 */
	protected void onScrollEnd(final int delay) {
		// Does nothing when no scroll change was recorded. While a finger is down, or before any
		// release, the run quits and the next up schedules a new one. If the last change is more
		// recent than the wait (at least 300 ms, or 10 with flings off), it re-posts. For example,
		// a change 120 ms ago with delay 300 waits another 300.
		if(lastScrolled==-1) return;
		Environment.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if(!touchUp) return;
				if(System.currentTimeMillis() - lastScrolled < Math.max(flyDisabled ? 10 : 300, delay)) { //仍在滚动，继续等待
					onScrollEnd(Math.max(flyDisabled ? 10 : 300, delay));
					return;
				}
				checkLocation(false); //滚动停止后再最终确定一次子视图的位置
				if(scrollEventListener!=null) {
					// Reports on the scroller that moved last. If that scroller does not exist,
					// the listener is not called.
					final FrameLayout scrollView = horizontalScrolling ? horizontalScrollView : verticalScrollView; //是否正滚动
					if(scrollView!=null) {
						scrollEventListener.onScrollEnd(scrollView.getScrollX(), scrollView.getScrollY(), getView().getWidth(), getView().getHeight(), contentView.getWidth(), contentView.getHeight(), scrollView);
					}
				}
				lastScrolled = -1;
				horizontalScrolling = false;
				if(scrollBarThumb!=null) {
					scrollBarThumb.animate().alpha(0).setDuration(1000);
				}
			}
		}, delay);
	}
	
	/**
	 * 刷新处理
	 * @param ev
	 */
	private void onTouchMove(MotionEvent ev) throws Exception {
		// Pull tracking is skipped during sideways scrolling. First, reaching an edge records the
		// start point. Then a bar in mid-pull follows the finger. Otherwise, when both bars are
		// idle or show a page hint, a drag of more than 5 dp away from the edge creates the
		// matching bar. Leaving the edge clears the start point.
		if(horizontalScrolling) return;
		boolean isTop = isTop(0);
		boolean isBottom = isBottom(0);
		if(pullStartY==-1 && (isTop || isBottom)) { //未移动，到边，记录开始移动位置
			pullStartY = ev.getRawY();
		}
		else if(pullStartY!=-1) {
			if(topBar!=null && topBar.status < PullBar.REFRESH_HINT) { //正在下拉
				topBar.onResize(ev.getRawY());
			}
			else if(bottomBar!=null && bottomBar.status < PullBar.REFRESH_HINT) { //正在上拉加载更多
				bottomBar.onResize(ev.getRawY());
			}
			else if(isTop || isBottom) {
				// No new bar starts while either one is refreshing or loading (status ==
				// REFRESH_HINT) or being pulled.
				if((topBar==null || topBar.status > PullBar.REFRESH_HINT) && (bottomBar==null || bottomBar.status > PullBar.REFRESH_HINT)) {
					if((topBar==null || topBar.status == PullBar.INVALID) && isMoveToTop(ev)) { //刷新条未出现，拖动到顶部，开始下拉
						if(topBar==null) {
							if(!pullToRefresh) return;
							topBar = new PullBar(true); //初始化刷新条
						}
						// Resets the start point so the bar's damped height starts from 0 at the
						// point where the bar appears, not where the edge was first reached.
						pullStartY = ev.getRawY();
						topBar.create(); //创建下拉刷新条
					}
					else if((bottomBar==null || bottomBar.status == PullBar.INVALID) && isMoveToBottom(ev)) { //刷新条未出现，拖动到底部，开始上拉加载更多
						if(bottomBar==null) {
							if(!pullToLoadMore) return;
							bottomBar = new PullBar(false); //初始化加载更多条
						}
						pullStartY = ev.getRawY();
						bottomBar.create();
					}
				}
			}
			else {
				pullStartY = -1;
			}
		}
	}
	
	/**
	 * 是否已经滚动到最左端
	 * @param offset
	 * @return
	 */
	private boolean isLeft(int offset) {
		// The offset is a dp tolerance. A missing scroller counts as being at every edge.
		return horizontalScrollView==null || horizontalScrollView.getScrollX() <= DimensionUtils.dp2px(getContext(), offset);
	}
	
	/**
	 * 是否已经滚动到最右端
	 * @param offset
	 * @return
	 */
	private boolean isRight(int offset) {
		return horizontalScrollView==null || horizontalScrollView.getScrollX() >= contentView.getWidth() - horizontalScrollView.getWidth() - DimensionUtils.dp2px(getContext(), offset);
	}
	
	/**
	 * 是否已经滚动到顶端
	 * @param offset 偏移量（dp）
	 * @return
	 */
	private boolean isTop(int offset) {
		return verticalScrollView==null || verticalScrollView.getScrollY() <= DimensionUtils.dp2px(getContext(), offset);
	}
	
	/**
	 * 是否已经滚动到底端
	 * @param offset 偏移量（dp）
	 * @return
	 */
	private boolean isBottom(int offset) {
		// For example, 2000 px content, a 500 px scroller and an offset of 10 dp at density 2
		// counts as bottom once scrollY >= 1480.
		return verticalScrollView==null || verticalScrollView.getScrollY() >= contentView.getHeight() - verticalScrollView.getHeight() - DimensionUtils.dp2px(getContext(), offset);
	}
	
	/**
	 * 是否拖动到头部
	 * @param ev
	 * @return
	 */
	private boolean isMoveToTop(MotionEvent ev) {
		// At the top, and the finger has moved more than 5 dp past the start in the pull
		// direction: downward, or upward when inverted.
		return isTop(0) && (inverted ? ev.getRawY() < pullStartY - DimensionUtils.dp2px(getActivity(), 5) : ev.getRawY() > pullStartY + DimensionUtils.dp2px(getActivity(), 5));
	}
	
	/**
	 * 是否拖动到底部
	 * @param ev
	 * @return
	 */
	private boolean isMoveToBottom(MotionEvent ev) {
		return isBottom(0) && (inverted ? ev.getRawY() > pullStartY + DimensionUtils.dp2px(getActivity(), 5) : ev.getRawY() < pullStartY - DimensionUtils.dp2px(getActivity(), 5));
	}
	
	/**
	 * 刷新处理
	 * @param ev
	 */
	private void onTouchEnd(MotionEvent ev) throws Exception {
		// Clears the start point and releases whichever bar is mid-pull, checking the top bar
		// first.
		pullStartY = -1;
		if(topBar!=null && topBar.status < PullBar.REFRESH_HINT) {
			topBar.onLoosen();
		}
		else if(bottomBar!=null && bottomBar.status < PullBar.REFRESH_HINT) {
			bottomBar.onLoosen();
		}
	}
	
	/**
	 * 加载更多数据
	 * @throws Exception
	 */
	public void loadMore() throws Exception {
		// A listener that returns true from onLoadMore takes over. Otherwise, each load-more list
		// is first asked for its next data. If all of them supply it, no request is made and
		// fillMoreData receives null. If any returns null, the page URL is fetched with
		// mobile.loadMore and page = page + 1, joined by '&' when the URL already has a query.
		if(scrollEventListener!=null) {
			if(scrollEventListener.onLoadMore()) { //事件监听器中已经进行处理
				return;
			}
		}
		new AsyncTask<String, Integer, JSONObject>() {
			
			// Filled on the background thread and read in onPostExecute. A null value means that
			// list supplied nothing itself.
			Map<RecordList, JSONObject> recordListViews = new HashMap<RecordList, JSONObject>();
			
			protected JSONObject doInBackground(String... params) {
				int nodata = 0; //没有数据的列表数目
				List<RecordList> loadMoreRecordLists = listLoadMoreRecordLists();
				for(Iterator<RecordList> iterator = loadMoreRecordLists.iterator(); iterator.hasNext();) {
					RecordList recordList = iterator.next();
					JSONObject data = null;
					try {
						data = recordList.getRecordList().onGetRecordListData(false);
					}
					catch (Throwable e) {
						Log.e("ScrollView", "onGetRecordListData", e);
					}
					recordListViews.put(recordList, data);
					if(data==null) nodata++;
				}
				if(nodata==0) {
					return null;
				}
				// The one-element array lets the anonymous callback hand back a value. The task
				// returns whatever it holds when openRequest returns, null if nothing was stored.
				final JSONObject[] result = new JSONObject[1];
				Page page = getActivity().getPage();
				String refreshUrl = page.getUrl() + (page.getUrl().indexOf('?')==-1 ? '?' : '&') + "mobile.loadMore=" + JSONUtils.getString(getElementDefinition(), "id") + "&page=" + (ScrollView.this.page + 1);
				try {
					ServiceFactory.getDataService().openRequest(refreshUrl, DataService.ResponseDataType.JSON, false, true, false, 0, 0, new DataService.DataServiceCallback() {
						
						public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
							result[0] = (JSONObject)data;
						}
					});
				}
				catch (Throwable e) {
					Log.e("ScrollView", "loadMore", e);
				}
				return result[0];
			}
			
			// Runs on the UI thread, so fillMoreData can touch views.
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				fillMoreData(result, recordListViews);
			}
		}.execute();
	}
	
	/**
	 * 列出可加载更多数据的列表
	 * @return
	 */
	private List<RecordList> listLoadMoreRecordLists() {
		// Collects descendant RecordLists whose definition sets loadMore to true, in traversal
		// order.
		final List<RecordList> recordLists = new ArrayList<RecordList>();
		traversalChildView(new TraversalViewCallback() {
			
			@Override
			public boolean processView(View view) throws Exception {
				if(!(view instanceof RecordList)) return false;
				if(JSONUtils.getBoolean(view.getElementDefinition(), "loadMore")) {
					recordLists.add((RecordList)view);
				}
				return true;
			}
		});
		return recordLists;
	}
	
	/**
	 * 填充更多数据
	 * @param recordListsData
	 * @param recordListViews
	 */
	private void fillMoreData(JSONObject recordListsData, final Map<RecordList, JSONObject> recordListViews) {
		// The page advances even when no data came back.
		setPage(page + 1); //页号增加
		//填充数据
		JSONArray elementInstances = JSONUtils.getJSONArray(recordListsData, "elementInstances");
		for(int i=0; i<(elementInstances==null ? 0 : elementInstances.length()); i++) {
			JSONObject recordListData = JSONUtils.getJSONObject(elementInstances, i);
			String recordListId = JSONUtils.getString(recordListData, "id");
			for(Iterator<RecordList> iterator = recordListViews.keySet().iterator(); iterator.hasNext();) {
				RecordList recordList = iterator.next();
				if(recordListId.equals(JSONUtils.getString(recordList.getElementDefinition(), "id"))) {
					recordListViews.put(recordList, recordListData);
					break;
				}
			}
		}
		for(Iterator<Map.Entry<RecordList, JSONObject>> iterator = recordListViews.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<RecordList, JSONObject> entry = iterator.next();
			try {
				entry.getKey().loadMore(entry.getValue(), false);
			}
			catch (Throwable e) {
				Log.e("ScrollView", "loadMore", e);
			}
		}
		// Without a vertical scroller, the bar is only removed. Otherwise, on the next turn the
		// thumb and positions are synced to the current scroll, the bar is removed, the last page
		// is re-checked and onScrollEnd is armed.
		if(verticalScrollView==null) {
			if(bottomBar!=null) {
				bottomBar.remove();
			}
		}
		else {
			Environment.handler.post(new Runnable() {
				
				@Override
				public void run() {
					onScrollChanged(0, verticalScrollView.getScrollY(), verticalScrollView); //同步事件处理
					if(bottomBar!=null) {
						bottomBar.remove();
					}
					checkNoMoreData();
					onScrollEnd(300);
				}
			});
		}
	}
	
	/**
	 * 刷新完成
	 * @param success
	 */
	public void onRefreshCompleted(boolean success) {
		// The refresh bar is removed only if a refresh is showing. A successful refresh resets
		// paging to the first page and drops a last/first page hint; checkNoMoreData shows it
		// again after the lists reload.
		if(topBar!=null && topBar.status==PullBar.REFRESH_HINT) {
			topBar.remove();
		}
		if(success) {
			page = 1;
			if(bottomBar!=null && bottomBar.status>PullBar.REFRESH_HINT) bottomBar.remove(); //去掉末页提示条, 重新载入后再检查
		}
	}
	
	/**
	 * 获取内容宽度, 为了正确执行滚动，如果有必要，需要由子类实现
	 * @return
	 */
	protected int getContentWidth() {
		return 0;
	}
	
	/**
	 * 获取内容高度, 为了正确执行滚动，如果有必要，需要由子类实现
	 * @return
	 */
	protected int getContentHeight() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onMeasure(int, int)
	 */
	protected Size onMeasure(int maxWidth, int maxHeight) {
		// Measures contentView with UNSPECIFIED specs so it may grow past the viewport, which is
		// what makes scrolling possible. For TabStripBody, the width is at least the content's
		// previous measured width.
		Size size = super.onMeasure(maxWidth, maxHeight);
		if(contentView!=null) {
			int w = maxWidth;
			if(this instanceof TabStripBody) {
				w = Math.max(contentView.getMeasuredWidth(), maxWidth);
			}
			contentView.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.UNSPECIFIED), android.view.View.MeasureSpec.makeMeasureSpec(maxHeight, android.view.View.MeasureSpec.UNSPECIFIED));
		}
		return size;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#doLayout(boolean, int, int, int, int)
	 */
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		// Both scrollers fill this view. The horizontal one takes the content height, since any
		// vertical scroll happens in its parent, and is re-measured when that height changes or
		// was never measured.
		if(verticalScrollView!=null) {
			verticalScrollView.layout(0, 0, r - l, b - t);
		}
		if(horizontalScrollView!=null) {
			if(horizontalScrollView.getMeasuredHeight()==0 || horizontalScrollView.getMeasuredHeight()!=contentView.getMeasuredHeight()) {
				horizontalScrollView.measure(r - l, contentView.getMeasuredHeight());
			}
			horizontalScrollView.layout(0, 0, r - l, contentView.getMeasuredHeight());
		}
		if(contentView!=null) {
			contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
		}
		super.doLayout(changed, l, t, r, b);
	}
	
	/**
	 * 获取当前页号
	 * @return
	 */
	public int getPage() {
		return page;
	}

	/**
	 * 设置当前页号
	 * @param page
	 */
	public void setPage(int page) {
		// Changes the page that the next loadMore asks for (this value + 1).
		this.page = page;
	}
	
	/**
	 * 设置页面滚动事件监听器
	 * @param scrollEventListener
	 */
	public void setScrollEventListener(ScrollEventListener scrollEventListener) {
		this.scrollEventListener = scrollEventListener;
	}

	public boolean isFlyDisabled() {
		return flyDisabled;
	}

	public void setFlyDisabled(boolean flyDisabled) {
		// Read on each fling and in the end-of-scroll waits, so it takes effect at once.
		this.flyDisabled = flyDisabled;
	}
	
	public boolean isForceScroll() {
		return forceScroll;
	}

	public void setForceScroll(boolean forceScroll) {
		this.forceScroll = forceScroll;
	}

	public ViewGroup getContentView() {
		return contentView;
	}

	public boolean isPullToRefresh() {
		return pullToRefresh;
	}

	public void setPullToRefresh(boolean pullToRefresh) {
		// Also switches the overscroll mode. Bars read the flag at pull time, but createView
		// resets it from the element definition.
		this.pullToRefresh = pullToRefresh;
		setVerticalOverScrollMode();
	}

	public boolean isPullToLoadMore() {
		return pullToLoadMore;
	}

	public void setPullToLoadMore(boolean pullToLoadMore) {
		// Same as setPullToRefresh, for the bottom bar, automatic loading and checkNoMoreData.
		this.pullToLoadMore = pullToLoadMore;
		setVerticalOverScrollMode();
	}
}
