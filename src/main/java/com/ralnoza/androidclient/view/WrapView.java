/*
 * Wraps a custom View in an Android ViewGroup, relays measure, layout, attach, detach and
 * visibility callbacks to it, and turns MotionEvents into its touch callbacks.
 * onTouchEvent(MotionEvent) computes two-finger distance and angle and calls the four-argument
 * overload. That overload routes DOWN, MOVE and UP/CANCEL to onTouchDown, onTouchMove and
 * onTouchUp, which share the start point, direction flags and multi-touch flag across one gesture.
 * It then forwards the event to the nearest WrapView ancestor, unless a scrollable scroll view
 * lies between them or a drag has been claimed.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;

import com.ralnoza.androidclient.util.DimensionUtils;

import java.util.Iterator;

/**
 * View包装类,用于滑动、触摸事件处理
 */
public class WrapView extends ViewGroup implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/**
	 * Set on this view and every WrapView ancestor once a drag direction this view supports is
	 * detected; while set, events are not forwarded upward, and UP/CANCEL clears it along the
	 * chain.
	 */
	protected boolean disallowParentInterceptTouchEvent; //是否禁止父视图截获触摸事件
	private View view;
	private GestureDetectorCompat gestureDetector;
	private float touchStartX, touchStartY;
	/**
	 * Each gesture decides at most one direction: horizontal wins, and vertical is tested only
	 * when horizontal is false.
	 */
	private boolean horizontalMoved; //水平移动
	private boolean verticalMoved; //垂直移动
	/**
	 * True from onMultiTouchBegan until onMultiTouchesEnded, so the begin callback fires once per
	 * multi-pointer phase.
	 */
	private boolean multiTouchStart; //多点触摸开始
	
	/**
	 * View
	 * @param view
	 */
	public WrapView(View view) {
		super(view.getContext());
		this.view = view;
		// Lets children draw outside this group's bounds.
		setClipChildren(false);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(view instanceof PageView) { //页面被系统改变宽度、高度
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Zero sizes are ignored and equal sizes skip the remeasure; for example, a 1080x1920
			// page receiving 1920x1080 specs gets the new size and a remeasure flag.
			if(width>0 && height>0 && (width!=view.getMeasuredWidth() || height!=view.getMeasuredHeight())) {
				view.setMeasuredWidth(width);
				view.setMeasuredHeight(height);
				view.setNeedRemeasure(true);
			}
		}
		if(view.isNeedRemeasure()) {
			view.remeasure();
		}
		// The reported size comes from the wrapped view, not from the specs, so non-page views
		// keep their own measured size.
		setMeasuredDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
		//测量子视图
		Iterator<View> iterator = view.getChildViews()==null ? null : view.getChildViews().iterator();
		while(iterator!=null && iterator.hasNext()) {
			View childView = iterator.next();
			// Each child is measured with this group's own specs, unchanged.
			childView.getView().measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(view.isGone()) return;
		try {
			// Throwables are logged and swallowed so a failure in the wrapped layout does not
			// escape the platform layout pass.
			view.doLayout(changed, l, t, r, b);
		}
		catch(Throwable e) {
			Log.e("View", "onLayout", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		view.onDetachedFromWindow();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		view.onAttachedToWindow();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#dispatchSetSelected(boolean)
	 */
	@Override
	public void dispatchSetSelected(boolean selected) {
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#dispatchSetActivated(boolean)
	 */
	@Override
	public void dispatchSetActivated(boolean activated) {
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onVisibilityChanged(android.view.View, int)
	 */
	@Override
	protected void onVisibilityChanged(android.view.View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		view.onVisibilityChanged(visibility);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction() is compared raw, so secondary-pointer down and up events match none of the
		// branches here or in the overload; multi-touch is followed through MOVE pointer counts.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			//键盘背景点击后隐藏键盘
			InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputMethodManager!=null) {
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
		// With no touch actions, platform handling decides the result.
		if(view.getSupportTouchActions()==0) { //不支持触摸
			return super.onTouchEvent(event);
		}
		//测量触摸距离
		try {
			onTouchEvent(event, distance(event), degree(event), false);
		}
		catch(Throwable e) {
			Log.e("View", "onTouchEvent", e);
		}
		super.onTouchEvent(event);
		// Returning true only for DOWN keeps the rest of the gesture delivered to this view.
		return event.getAction()==MotionEvent.ACTION_DOWN;
	}
	
	/**
	 * 触摸事件
	 * @param event
	 * @param touchDistance 触摸距离
	 * @param touchDegree 触摸角度
	 * @param ignore 忽略,不处理
	 * @throws Exception 
	 */
	public void onTouchEvent(MotionEvent event, float touchDistance, float touchDegree, boolean ignore) throws Exception {
		// The detector exists only while long press or double click is supported; it is dropped
		// otherwise and rebuilt on a later event.
		if((view.getSupportTouchActions() & (View.TOUCH_ACTION_LONG_PRESS | View.TOUCH_ACTION_DOUBLE_CLICK))==0) { //不支持触摸
			gestureDetector = null;
		}
		else {
			if(gestureDetector==null) {
				gestureDetector = new GestureDetectorCompat(getContext(), this);
				if((view.getSupportTouchActions() & View.TOUCH_ACTION_DOUBLE_CLICK)!=0) {
					gestureDetector.setOnDoubleTapListener(this);
				}
			}
		}
		if(gestureDetector!=null) {
			// Its result is discarded, so the listener methods' return values do not affect
			// dispatch.
			gestureDetector.onTouchEvent(event);
		}
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			onTouchDown(event);
		}
		else if(event.getAction()==MotionEvent.ACTION_MOVE) {
			onTouchMove(event, touchDistance, touchDegree);
		}
		else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
			// A true onClick result becomes ignore, which is passed to ancestors so they skip
			// their own click.
			ignore = onTouchUp(event, ignore);
		}
		//父视图截获触摸事件
		if(disallowParentInterceptTouchEvent) {
			if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
				// The walk starts at the wrapped view itself, so this group's flag is cleared too.
				View parentView = view;
				while(parentView!=null) {
					if(parentView.getView() instanceof WrapView) {
						((WrapView)parentView.getView()).disallowParentInterceptTouchEvent = false;
					}
					parentView = parentView.findParentView(View.class, true);
				}
			}
			return;
		}
		//传递触摸事件给上层父视图
		boolean isTabStripItem = view instanceof TabStripItem;
		ViewParent parent = getParent();
		while(parent!=null) {
			// A horizontal scroll view whose child is wider than itself can scroll, so forwarding
			// stops there; the next line applies the same test vertically.
			if((parent instanceof HorizontalScrollView) && ((HorizontalScrollView)parent).getChildAt(0).getWidth()>((HorizontalScrollView)parent).getWidth()) return;
			if((parent instanceof android.widget.ScrollView) && ((android.widget.ScrollView)parent).getChildAt(0).getHeight()>((android.widget.ScrollView)parent).getHeight()) return;
			// For a TabStripItem the first parent of any kind receives the event; afterwards only
			// WrapView parents do.
			if(isTabStripItem || (parent instanceof WrapView)) { //不是直系父子视图不传递
				isTabStripItem = false;
				android.view.View parentView = (android.view.View)parent;
				int[] offset = new int[2];
				parentView.getLocationInWindow(offset);
				// Raw coordinates minus the parent's window position make the event local to that
				// parent before it is delivered.
				event.setLocation(event.getRawX() - offset[0], event.getRawY() - offset[1]);
				if(parent instanceof WrapView) {
					((WrapView)parentView).onTouchEvent(event, touchDistance, touchDegree, ignore);
					// Recursion continues the forwarding from that WrapView, so this loop stops.
					return;
				}
				parentView.onTouchEvent(event);
			}
			parent = parent.getParent();
		}
	}
	
	/**
	 * 触摸开始
	 * @param event
	 * @throws Exception 
	 */
	private void onTouchDown(MotionEvent event) throws Exception {
		if(view.isClickSupport()) {
			view.setPressed(true);
		}
		// Raw coordinates serve as the start point that onTouchMove and onTouchUp later compare
		// against.
		touchStartX = event.getRawX();
		touchStartY = event.getRawY();
		horizontalMoved = false;
		verticalMoved = false;
		if(view.isTouchSupport()) {
			view.onTouchesBegan(event);
		}
	}
	
	/**
	 * 触摸移动
	 * @param event
	 * @param touchDistance
	 * @throws Exception 
	 */
	private void onTouchMove(MotionEvent event, float touchDistance, float touchDegree) throws Exception {
		// Once a direction is fixed this block is skipped for the rest of the gesture; until then
		// it is re-evaluated on each move.
		if(!horizontalMoved && !verticalMoved) { //还未确定水平、或是垂直移动
			int maxOffset = DimensionUtils.dp2px(getContext(), 3);
			// The threshold is the system slop minus the 2 dp helper value, capped by the 3 dp
			// value; if slop is 24 px and the helper gives 6 and 9, it is min(18, 9) = 9 px.
			int scaledTouchSlop = Math.min(ViewConfiguration.get(getContext()).getScaledTouchSlop() - DimensionUtils.dp2px(getContext(), 2), maxOffset);
			horizontalMoved = Math.abs(event.getRawX() - touchStartX)>=scaledTouchSlop;
			verticalMoved = !horizontalMoved && Math.abs(event.getRawY() - touchStartY)>=scaledTouchSlop;
			// Supporting both directions claims the drag at once, even before a direction is
			// decided.
			disallowParentInterceptTouchEvent = ((view.getSupportTouchActions() & View.TOUCH_ACTION_HORIZONTAL_MOVE)!=0 && (view.getSupportTouchActions() & View.TOUCH_ACTION_VERTICAL_MOVE)!=0)
												|| (horizontalMoved && (view.getSupportTouchActions() & View.TOUCH_ACTION_HORIZONTAL_MOVE)!=0)
												|| (verticalMoved && (view.getSupportTouchActions() & View.TOUCH_ACTION_VERTICAL_MOVE)!=0);
			//父视图禁止截获触摸事件,即滚动
			View parentView = disallowParentInterceptTouchEvent ? view.findParentView(View.class, true) : null;
			while(parentView!=null) {
				if(parentView.getView() instanceof WrapView) {
					((WrapView)parentView.getView()).disallowParentInterceptTouchEvent = true;
				}
				parentView = parentView.findParentView(View.class, true);
			}
			if(disallowParentInterceptTouchEvent && view.getParentView()!=null) {
				// The platform call asks every ancestor ViewGroup not to intercept the rest of
				// this gesture.
				requestDisallowInterceptTouchEvent(true);
			}
		}
		if(view.isTouchSupport()) {
			view.onTouchesMoved(event, horizontalMoved, verticalMoved, touchStartX, touchStartY);
			// A second pointer starts a multi-touch phase, and dropping back to one pointer ends
			// it.
			if(event.getPointerCount()>1 && multiTouchStart) {
				view.onMultiTouchMove(event, touchDistance, touchDegree);
			}
			else if(event.getPointerCount()>1) {
				multiTouchStart = true;
				view.onMultiTouchBegan(event, touchDistance, touchDegree);
			}
			else if(multiTouchStart) {
				multiTouchStart = false;
				view.onMultiTouchesEnded(event);
			}
		}
	}
	
	/**
	 * 触摸结束
	 * @param event
	 * @param ignore
	 * @return
	 * @throws Exception 
	 */
	private boolean onTouchUp(MotionEvent event, boolean ignore) throws Exception {
		if(view.isClickSupport()) {
			view.setPressed(false);
		}
		if(view.isTouchSupport()) {
			// The touch counts as a tap when no direction was fixed; the cancel flag is passed
			// separately.
			view.onTouchesEnded(event, !horizontalMoved && !verticalMoved, event.getAction()==MotionEvent.ACTION_CANCEL, touchStartX, touchStartY);
		}
		//可以点击,并且不是长按
		if(!ignore && !horizontalMoved && !verticalMoved && (event.getAction()!=MotionEvent.ACTION_CANCEL) && (view.getSupportTouchActions() & View.TOUCH_ACTION_CLICK)!=0) {
			ignore = view.onClick(event);
		}
		if(multiTouchStart && view.isTouchSupport()) {
			multiTouchStart = false;
			view.onMultiTouchesEnded(event);
		}
		if(disallowParentInterceptTouchEvent && view.getParentView()!=null) {
			// Releases the intercept lock through the parent's platform view.
			view.getParentView().getView().requestDisallowInterceptTouchEvent(false);
		}
		return ignore;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent event) {
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent event) {
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		return false;
	}
	
	/**
	 * 两点触摸距离
	 * @param event
	 * @return
	 */
	private float distance(MotionEvent event) {
		// Fewer than two pointers gives 0; pointers at (0,0) and (3,4) give 5.
		if(event.getPointerCount()<2) return 0;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * 两点间角度
	 * @param event
	 * @return
	 */
	private float degree(MotionEvent event) {
		if(event.getPointerCount()<2) return 0;
		// atan yields -90 to 90 degrees.
		double tan = Math.atan((event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0)));
		double degrees = tan / Math.PI * 180;
		// Negative angles get 180 added, folding the range into 0 to 180; pointers at (0,0) and
		// (1,-1) give -45, then 135.
		if(!(degrees>=0)) {
			degrees += 180;
		}
		// This view's rotation is added and one 360 is removed above 360; 135 with rotation 300
		// gives 435, then 75.
		degrees += getRotation();
		if(degrees>360) {
			degrees -= 360;
		}
		return (float)degrees;
	}
}
