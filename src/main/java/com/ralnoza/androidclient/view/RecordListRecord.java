/*
 * Shows the records of a parent RecordList in one of two ways: as a strip that scrolls by itself
 * or switches one record per swipe, or as a plain list whose later records load lazily as an
 * enclosing ScrollView scrolls. In the scroll modes, the constructor rewrites the element
 * definition into a scroll body that holds record bodies, with extra copies for looping.
 * resetChildView sizes each child as it initialises. doLayout then builds ScrollRange rules and
 * starts a cycle: a postDelayed task runs a shared ObjectAnimator, and onScrollAnimationEnd moves
 * the cycle on; the touch handlers stop, drag and resume it. In list mode, loadChildViews sets the
 * parent's record index before loading each record, onMeasure reserves height for records not yet
 * loaded, and writeLazyLoadRecords places new records absolutely by copying the size and position
 * of views already laid out.
 */
package com.ralnoza.androidclient.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListRecord extends Division {
	/**
	 * Set in resetChildView when the child flagged scrollBody initialises; every touch, scroll and
	 * animation step moves this view's scroll offset.
	 */
	private View scrollBody; //滚动主体
	/**
	 * Null when the parent definition has no scrollMode or has "none"; the constructor then stops
	 * early and loadChildViews takes the list path.
	 */
	private String scrollMode; //滚动方式
	private boolean horizontalScroll; //是否为水平滚动
	/**
	 * When true in a continuous mode, the records are generated twice, so the strip can wrap by
	 * jumping back one copy's length.
	 */
	private boolean scrollJoin; //滚动是否首尾相连
	/**
	 * Created once in startupAnimator and reused for every leg; each run animates from the current
	 * offset to a new target.
	 */
	private ObjectAnimator scrollAnimator;
	private List<ScrollRange> scrollRanges; //滚动区间规则
	/**
	 * Index into scrollRanges; -1 marks a manual switch after a swipe, which onScrollAnimationEnd
	 * turns back into switchRecordIndex.
	 */
	private int scrollRangeIndex; //当前滚动区间序号
	/**
	 * Record count read once from the parent at construction; all switch-mode slot arithmetic
	 * divides by recordDataSize + 2.
	 */
	private int recordDataSize;
	/**
	 * Record shown in switch mode, from 0 to recordDataSize-1; record i sits in slot i+1 of the
	 * scroll body because slot 0 is padding.
	 */
	private int switchRecordIndex; //当前记录序号，用于切换
	/**
	 * Pending postDelayed task that starts the next animation; stopScroll removes it only in
	 * switch mode.
	 */
	private Runnable switchRunnableTask;
	
	/**
	 * Cleared on the first doLayout in which the scroll body has children, so scroll rules are
	 * built only once, from real sizes.
	 */
	private boolean firstLayout = true; //是否为第一次layout
	/**
	 * Scroll offset at touch start, compared in onTouchesEnded to decide whether a swipe changes
	 * the record.
	 */
	private float scrollStartX; //开始滚动的位置
	/**
	 * Raw screen coordinate on the scroll axis from the previous touch event, so that each move
	 * applies only the change since that event.
	 */
	private float previousTouch; //上一次滑动的触点位置

	/**
	 * 构造器
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public RecordListRecord(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		scrollMode = JSONUtils.getString(getParentView().getElementDefinition(), "scrollMode");
		// "none" is treated like a missing value, so both skip the scroll setup below.
		if("none".equals(scrollMode)) {
			scrollMode = null;
		}
		if(scrollMode==null) {
			return;
		}
		// Only "bottom" and "up" scroll vertically; every other mode, "switch" included, uses the
		// horizontal axis.
		horizontalScroll  = !"bottom".equals(scrollMode) && !"up".equals(scrollMode);
		boolean switchRecord = "switch".equals(scrollMode); //是否为切换模式
		scrollJoin = JSONUtils.getBoolean(getParentView().getElementDefinition(), "scrollJoin");
		// The backups let a later construction from the same definition get back the original
		// record elements and control bar, because the "elements" array itself is replaced below.
		JSONObject controlBar = JSONUtils.getJSONObject(elementDefinition, "controlBar.backup");
		JSONArray recordElements = JSONUtils.getJSONArray(elementDefinition, "elements.backup");
		if(recordElements==null) { //首次调用
			recordElements = JSONUtils.getJSONArray(elementDefinition, "elements");
			// The control bar is taken out so that it is not repeated inside every record body; it
			// is added back outside the scroll body afterwards.
			controlBar = JSONUtils.removeObjectByProperty(recordElements, "type", "recordList.ControlBar"); //转移控制条
			JSONUtils.setJSONArray(elementDefinition, "elements.backup", recordElements);
			if(controlBar!=null) { //存在控制条
				JSONUtils.setJSONObject(elementDefinition, "controlBar.backup", controlBar);
			}
		}
		// From here the record content lives only in recordElements, which is handed to each
		// generated record body below.
		JSONUtils.setJSONArray(elementDefinition, "elements", null);
		JSONObject scrollBodyElement = ServiceFactory.getPageService().generatePageElement(elementDefinition, "division"); //滚动主体定义
		JSONUtils.setBoolean(scrollBodyElement, "scrollBody", true);
		// Horizontal modes keep all record bodies on one line; vertical modes let each wrap onto
		// its own line.
		JSONUtils.setString(scrollBodyElement, "wrap", (switchRecord || "left".equals(scrollMode) || "right".equals(scrollMode)) ? "no" : "always");
		RecordList parent = (RecordList)parentView;
		recordDataSize = parent.getRecordDataSize();
		// Switch mode adds one padding slot at each end for wrap-around, and joined scrolling
		// doubles the records so that a second copy follows the first: 3 records give 5 views in
		// switch mode, 6 when joined and 3 otherwise.
		int recordViewCount = switchRecord ? (recordDataSize + 2) : (scrollJoin ? recordDataSize*2 : recordDataSize);
		//创建子对象定义
		for(int i=0; i<recordViewCount; i++) {
			// Every record body shares the same recordElements array; only recordIndex differs
			// between them.
			JSONObject recordBodyElement = ServiceFactory.getPageService().generatePageElement(scrollBodyElement, "division"); //记录主体定义
			JSONUtils.setString(recordBodyElement, "wrap", getWrap());
			JSONUtils.setJSONArray(recordBodyElement, "elements", recordElements);
			// In switch mode slot 0 shows the last record and the final slot shows record 0, so 3
			// records map to 2, 0, 1, 2, 0; otherwise the copies repeat as i % recordDataSize.
			JSONUtils.setInt(recordBodyElement, "recordIndex", 
					switchRecord ? (i==0 ? (recordDataSize-1) : (i==recordDataSize+1 ? 0 : (i-1))) : (i % recordDataSize));
		}
		if(controlBar!=null) { //存在控制条
			JSONUtils.getJSONArray(elementDefinition, "elements").put(controlBar); //移入控制条
		}
		// Each child is passed to resetChildView as it initialises, which also finds the scroll
		// body and sets the parent's record index.
		setViewEventListener(new ViewEventListener(null) {
			public boolean onInitChildView(View childView) throws Exception {
				super.onInitChildView(childView);
				resetChildView(childView);
				return true;
			}
		});
		// Claims only the drag axis that matches the scroll direction.
		setSupportTouchActions(horizontalScroll ? TOUCH_ACTION_HORIZONTAL_MOVE : TOUCH_ACTION_VERTICAL_MOVE);
	}
	
	/**
	 * Stops any running animation or pending switch, then records the start offset and touch
	 * coordinate for the drag.
	 */
	public void onTouchesBegan(MotionEvent ev) throws Exception {
		super.onTouchesBegan(ev);
		stopScroll();
		if("switch".equals(scrollMode)) {
			// Snaps to the exact slot of the current record, because a cancelled animation may
			// have left the body between slots; a 500 px body with 3 records gives 100 px slots,
			// so record 0 sits at 100.
			scrollBody.getView().setScrollX((scrollBody.getView().getWidth() * (switchRecordIndex + 1)) / (recordDataSize + 2));
		}
		scrollStartX = scrollBody.getView().getScrollX();
		previousTouch = horizontalScroll ? ev.getRawX() : ev.getRawY();
	}
	
	public void onTouchesMoved(MotionEvent ev, boolean horizontalMoved, boolean verticalMoved, float touchStartX, float touchStartY) throws Exception {
		super.onTouchesMoved(ev, horizontalMoved, verticalMoved, touchStartX, touchStartY);
		// Movement off the scroll axis is ignored.
		if((horizontalScroll && !horizontalMoved) || (!horizontalScroll && !verticalMoved)) {
			return;
		}
		// Moving the finger left or up raises the offset, so the content follows the finger.
		int scrollX = horizontalScroll ? (scrollBody.getView().getScrollX() + (int)(previousTouch - ev.getRawX())) : 0;
		int scrollY = !horizontalScroll ? (scrollBody.getView().getScrollY() + (int)(previousTouch - ev.getRawY())) : 0;
		// Switch mode lets the drag run freely; the release handler snaps it to a slot.
		if(!"switch".equals(scrollMode)) {
			ScrollRange scrollRange = scrollRanges.get(scrollRangeIndex); //当前区间
			// min and max let the bounds work whether the range runs forward or backward.
			int start = Math.min(scrollRange.start, scrollRange.end);
			int end = Math.max(scrollRange.start, scrollRange.end);
			if(scrollJoin) {
				// Joined scrolling wraps within one copy's length: with a span of 300, an offset
				// of -20 becomes 280 and 310 becomes 10.
				scrollX = (end - start + scrollX) % (end - start);
				scrollY = (end - start + scrollY) % (end - start);
			}
			else {
				// Non-joined modes clamp the offset to the range instead.
				if(scrollX<start) {
					scrollX = start;
				}
				if(scrollX>end) {
					scrollX = end;
				}
				if(scrollY<start) {
					scrollY = start;
				}
				if(scrollY>end) {
					scrollY = end;
				}
			}
		}
		scrollBody.getView().scrollTo(scrollX, scrollY);
		previousTouch = horizontalScroll ? ev.getRawX() : ev.getRawY();
	}

	public void onTouchesEnded(MotionEvent ev, boolean clicked, boolean cancelled, float touchStartX, float touchStartY) throws Exception {
		super.onTouchesEnded(ev, clicked, cancelled, touchStartX, touchStartY);
		// Continuous modes resume from the current offset without jumping back to the range start.
		if(!"switch".equals(scrollMode)) {
			startupScroll(true); //开始滚动
			return;
		}
		double scrollOffX = (scrollBody.getView().getScrollX() - scrollStartX);
		// Converts the drag into slot units: a 30 px drag on a 500 px body with 3 records is
		// 30/500*5 = 0.3 of a slot.
		scrollOffX = (scrollOffX / scrollBody.getView().getWidth()) * (recordDataSize + 2);
		// A drag of more than a fifth of a slot moves one record in that direction; smaller drags
		// snap back.
		switchRecordIndex += (scrollOffX<-0.2 ? -1 : (scrollOffX>0.2 ? 1 : 0));
		// The target is computed before wrapping, so the animation can land in a padding slot:
		// moving past the last of 3 records targets slot 4, which shows record 0.
		int scrollX = (scrollBody.getView().getWidth() * (switchRecordIndex + 1)) / (recordDataSize + 2); //滚动主体坐标
		// The index then wraps into 0..recordDataSize-1; the jump from the padding slot to the
		// real slot happens in startupScroll once the animation ends.
		switchRecordIndex = (switchRecordIndex==-1 ? (recordDataSize - 1) : (switchRecordIndex==recordDataSize ? 0 : switchRecordIndex));
		scrollRangeIndex = -1; //切换滚动
		startupAnimator(scrollX, 500);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		int recordDataSize = ((RecordList)getParentView()).getRecordDataSize();
		// Hides this view entirely when the parent has no records.
		getStyleSheet().setVisibility(recordDataSize==0 ? "gone" : "visible");
		//处理自动宽度和百分比宽度
		if(scrollMode!=null && "switch".equals(scrollMode) && ("auto".equals(getStyleSheet().getWidth()) || getStyleSheet().getWidth().indexOf("%")!=-1)) {
			JSONObject imageNameElement = JSONUtils.findElement(getElementDefinition(), "elements", "fieldType", "imageName");
			if(imageNameElement!=null) {
				if("auto".equals(getStyleSheet().getWidth())) {
					getStyleSheet().setWidth("" + JSONUtils.getInt(imageNameElement, "imageWidth", 0));
				}
				else if(getStyleSheet().getWidth().indexOf("%")!=-1) {
					JSONUtils.setBoolean(imageNameElement, "autoSize", true);
				}
			}
		}
	}
	
	/**
	 * 重设子视图
	 * @param childView
	 * @throws Exception
	 */
	private void resetChildView(View childView) throws Exception {
		RecordList parent = (RecordList)getParentView();
		boolean switchRecord = "switch".equals(scrollMode);
		// The padding slots are counted only in switch mode, which is the only mode that uses this
		// count.
		int recordViewCount = parent.getRecordDataSize() + (switchRecord ? 2 : 0);
		// -1 means the child is not a record body.
		int recordIndex = JSONUtils.getInt(childView.getElementDefinition(), "recordIndex", -1);
		if(recordIndex!=-1) { //是记录主体
			// Setting the parent's current record as each record body initialises means the body
			// is built with its own record selected.
			parent.setRecordIndex(recordIndex);
			if(switchRecord) {
				// Each slot takes an equal share of the scroll body, rounded to two decimals: 5
				// slots give 20.0% and 3 slots give 33.33%.
				childView.getStyleSheet().setWidth(Double.toString(Math.round((1d / recordViewCount) * 10000) / 100.0).concat("%")); //宽为父视图宽度/记录数
			}
		}
		else if(JSONUtils.getBoolean(childView.getElementDefinition(), "scrollBody")) { //是滚动主体
			// In switch mode the body is recordViewCount times this view's width, so each slot is
			// as wide as the view; 5 slots give 500%.
			childView.getStyleSheet().setWidth(switchRecord ? (Integer.toString(recordViewCount * 100).concat("%")) : "auto"); //宽为记录数的100%
			scrollBody = childView;
		}
		else if(switchRecord && childView instanceof Image && JSONUtils.getBoolean(childView.getElementDefinition(), "autoSize")) {
			//计算图片初始的宽高比
			childView.getStyleSheet().setWidth("100%");
			int imageWidth = JSONUtils.getInt(childView.getElementDefinition(), "width", 0);
			int imageHeight = JSONUtils.getInt(childView.getElementDefinition(), "height", 0);
			// The height is written as a height:width ratio from the image's definition, so it
			// scales with the 100% width.
			childView.getStyleSheet().setHeight(imageHeight + ":" + imageWidth);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doLayout(boolean, int, int, int, int)
	 */
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		super.doLayout(changed, l, t, r, b);
		// Sizes are known only after layout, so the rules and the first scroll start here, and
		// only once.
		if(firstLayout && scrollBody!=null && scrollBody.getChildViews()!=null) { //第一次layout
			firstLayout = false;
			switchRecordIndex = 0; //默认显示第一条记录
			setControlBarRecordIndex(); //设置控制条记录序号
			scrollRanges = generateScrollRules(); //生成滚动规则
			scrollRangeIndex = 0;
			startupScroll(false); //开始滚动
		}
	}
	
	/**
	 * 生成滚动规则
	 */
	private List<ScrollRange> generateScrollRules() {
		// A scrollSpeed of 0 gives zero durations, which startupScroll treats as no automatic
		// movement.
		int scrollSpeed = JSONUtils.getInt(getParentView().getElementDefinition(), "scrollSpeed", 0);
		List<ScrollRange> scrollRanges = new ArrayList<>();
		int recordViewWidth = getView().getWidth();
		int recordViewHeight = getView().getHeight();
		int scrollBodyWidth = scrollBody.getView().getWidth();
		int scrollBodyHeight = scrollBody.getView().getHeight();
		if("switch".equals(scrollMode)) { //单条循环切换
			// Slot width in pixels: rule i animates from record i's slot i+1 to slot i+2, running
			// 500 ms after a delay of scrollSpeed or 1000 ms, whichever is larger.
			double recordViewOffWidth = (scrollBodyWidth + 0d)/(recordDataSize + 2);
			for(int i=0; i<recordDataSize; i++) {
				scrollRanges.add(new ScrollRange((int)((i+1) * recordViewOffWidth), (int)((i+2) * recordViewOffWidth), scrollSpeed==0 ? 0 : 500, scrollSpeed==0 ? 0 : Math.max(1000, scrollSpeed)));
			}
			return scrollRanges;
		}
		// Non-joined modes travel from fully off one edge to fully off the other, so "right" goes
		// from offset scrollBodyWidth down to -recordViewWidth. The duration scales
		// recordDataSize*scrollSpeed by the travel distance over the body length: 4 records, speed
		// 1000, an 800 body and a 400 view give 4*1000*1200/800 = 6000 ms.
		if(!scrollJoin && "right".equals(scrollMode)) { //循环向右
			scrollRanges.add(new ScrollRange(scrollBodyWidth, -recordViewWidth, (recordDataSize * scrollSpeed * (scrollBodyWidth + recordViewWidth)) / scrollBodyWidth, 0));
		}
		else if(!scrollJoin && "left".equals(scrollMode)) { //循环向左
			scrollRanges.add(new ScrollRange(-recordViewWidth, scrollBodyWidth, (recordDataSize * scrollSpeed * (scrollBodyWidth + recordViewWidth)) / scrollBodyWidth, 0));
		}
		else if(!scrollJoin && "bottom".equals(scrollMode)) { //循环向下
			scrollRanges.add(new ScrollRange(scrollBodyHeight, -recordViewHeight, (recordDataSize * scrollSpeed * (scrollBodyHeight + recordViewHeight)) / scrollBodyHeight, 0));
		}
		else if(!scrollJoin && "up".equals(scrollMode)) { //循环向上
			scrollRanges.add(new ScrollRange(-recordViewHeight, scrollBodyHeight, (recordDataSize * scrollSpeed * (scrollBodyHeight + recordViewHeight)) / scrollBodyHeight, 0));
		}
		else if(scrollJoin && "right".equals(scrollMode)) { //首尾相连，向右
			// Joined modes travel one copy's length, half the doubled body, then restart at the
			// start offset, where the other copy looks the same; the duration is scrollSpeed per
			// record.
			scrollRanges.add(new ScrollRange(scrollBodyWidth / 2, 0, scrollSpeed * recordDataSize, 0));
		}
		else if(scrollJoin && "left".equals(scrollMode)) { //首尾相连，向左
			scrollRanges.add(new ScrollRange(0, scrollBodyWidth / 2, scrollSpeed * recordDataSize, 0));
		}
		else if(scrollJoin && "bottom".equals(scrollMode)) { //首尾相连，向下
			scrollRanges.add(new ScrollRange(scrollBodyHeight / 2, 0, scrollSpeed * recordDataSize, 0));
		}
		else if(scrollJoin && "up".equals(scrollMode)) { //首尾相连，向上
			scrollRanges.add(new ScrollRange(0, scrollBodyHeight / 2, scrollSpeed * recordDataSize, 0));
		}
		return scrollRanges;
	}
	
	/**
	 * 设置控制条记录序号
	 */
	private void setControlBarRecordIndex() {
		// The control bar was moved out of the record bodies, so it is looked up among this view's
		// own children; nothing happens if there is none.
		RecordListControlBar recordListControlBar = (RecordListControlBar)ListUtils.findObjectByType(getChildViews(), RecordListControlBar.class, false);
		if(recordListControlBar!=null) {
			recordListControlBar.setCurrentRecordIndex(switchRecordIndex);
		}
	}
	
	/**
	 * 开始滚动
	 * @param afterTouchEnd
	 */
	private void startupScroll(boolean afterTouchEnd) {
		// Runs the current rule: unless resuming after a touch, jump to the rule's start, then
		// animate to its end once the rule's delay has passed.
		final ScrollRange scrollRange = scrollRanges.get(scrollRangeIndex); //当前区间
		final boolean horizontalScroll = !"bottom".equals(scrollMode) && !"up".equals(scrollMode);
		// After a touch, the offset stays where the finger left it.
		if(!afterTouchEnd) {
			if(horizontalScroll) {
				scrollBody.getView().setScrollX(scrollRange.start);
			}
			else {
				scrollBody.getView().setScrollY(scrollRange.start);
			}
		}
		// A zero duration means automatic movement is off; no task is posted, so the cycle stops
		// here.
		if(scrollRange.duration==0) { //不滚动
			return;
		}
		//启动切换任务
		switchRunnableTask = new Runnable() {
			public void run() {
				if(scrollRange.end==scrollRange.start) { //不滚动
					return;
				}
				int scrollValue = horizontalScroll ? scrollBody.getView().getScrollX() : scrollBody.getView().getScrollY();
				// The duration is proportional to the distance left: a 0-to-300 rule of 3000 ms
				// resumed at 100 animates for 3000*200/300 = 2000 ms.
				startupAnimator(scrollRange.end, Math.abs((scrollRange.duration * (scrollRange.end - scrollValue)) / (scrollRange.end - scrollRange.start)));
			}
		};
		Environment.handler.postDelayed(switchRunnableTask, scrollRange.delay);
	}
	
	/**
	 * One automatic scroll leg: start and end offsets on the scroll axis (start may be larger than
	 * end), the animation length in ms, and the delay before it begins.
	 */
	private class ScrollRange {
		private int start;
		private int end;
		private int duration;
		private int delay;
		public ScrollRange(int start, int end, int duration, int delay) {
			super();
			this.start = start;
			this.end = end;
			this.duration = duration;
			this.delay = delay;
		}
	}
	
	private void stopScroll() {
		if(scrollAnimator!=null) {
			// Cancelling sets the listener's flag, so onScrollAnimationEnd is not called for the
			// cancelled run.
			scrollAnimator.cancel();
		}
		if("switch".equals(scrollMode)) {
			Environment.handler.removeCallbacks(switchRunnableTask);
		}
	}
	
	private void startupAnimator(int end, int duration) {
		if(scrollAnimator==null) {
			// Given a single value, ObjectAnimator starts from the property's current value, so
			// one animator serves every leg.
			scrollAnimator = ObjectAnimator.ofInt(scrollBody.getView(), (!"bottom".equals(scrollMode) && !"up".equals(scrollMode)) ? "scrollX" : "scrollY", 0);
			scrollAnimator.addListener(new Animator.AnimatorListener() {
				// Android calls onAnimationEnd after onAnimationCancel as well; this flag stops a
				// cancelled run from moving the cycle on.
				private boolean canceled = false;
				public void onAnimationStart(Animator animation) {
					canceled = false;
				}
				public void onAnimationRepeat(Animator animation) {
				}
				public void onAnimationEnd(Animator animation) {
					if(!canceled) {
						onScrollAnimationEnd();
					}
				}
				public void onAnimationCancel(Animator animation) {
					canceled = true;
				}
			});
		}
		scrollAnimator.setIntValues(end);
		scrollAnimator.setDuration(duration);
		scrollAnimator.start();
	}
	
	/**
	 * 动画滚动完成
	 */
	public void onScrollAnimationEnd() {
		// After a swipe, the rule for the record now shown takes over, and startupScroll jumps
		// from a padding slot to the real slot that shows the same record.
		if(scrollRangeIndex==-1) { //切换滚动
			scrollRangeIndex = switchRecordIndex;
			setControlBarRecordIndex(); //设置控制条记录序号
		}
		else {
			// Moves to the next rule in turn; continuous modes have a single rule, so they restart
			// at index 0 and jump back to the start offset.
			scrollRangeIndex = scrollRangeIndex<scrollRanges.size()-1 ? (scrollRangeIndex + 1) : 0;
			if("switch".equals(scrollMode)) {
				// In switch mode, rule i ends on record i+1, so the shown record advances along
				// with the rule.
				switchRecordIndex = switchRecordIndex<recordDataSize-1 ? (switchRecordIndex+1) : 0;
				setControlBarRecordIndex(); //设置控制条记录序号
			}
		}
		startupScroll(false);
	}
	
	/**
	 * 延迟加载记录参数
	 *
	 */
	private class LazyLoadParameters {
		public int unlazyLoadRecordHeight; //非延迟加载的记录列表高度，即延迟加载时有效的记录列表上端位置
		public int unlazyLoadChildViewCount; //非延迟加载的子记录数
		public int recordElementCount; //一条记录占用的子记录数
		public int rowRecordCount; //一行记录数
		public int recordListHeight; //全部记录列表高度
		public int recordHeight; //一行记录占用的高度
		public Map<Integer, Boolean> loadedRecordIndexes; //已加载的记录序号
		/**
		 * Measuring for views added lazily: it returns the size copied from a sample view instead
		 * of measuring.
		 */
		public ViewEventListener viewEventListener;
		/**
		 * Set by layout; after that, onMeasure reuses recordListHeight.
		 */
		public boolean layouted;
		
		/**
		 * 构造器
		 */
		public LazyLoadParameters() {
			super();
			this.layouted = false;
			this.loadedRecordIndexes = new HashMap<>();
			this.viewEventListener = new ViewEventListener(null) {
				public Size onMeasure(View view,int parentWidth, int parentHeight) {
					return (Size)view.getParameter("size");
				}
			};
		}
	}
	
	/**
	 * Records loaded since the last clearRecordData, lazy ones included; a value of 1 triggers the
	 * separator insertion.
	 */
	private int loadedRecordCount = 0;
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onMeasure(int, int)
	 */
	protected Size onMeasure(int parentWidth, int parentHeight) {
		Size size = super.onMeasure(parentWidth, parentHeight);
		RecordList recordList = (RecordList)getParentView();
		// Lazy loading applies only when an unlazy count is set, there are more records than that,
		// and the wrapped layout has at least one row.
		if(recordList.getUnlazyLoadRecordCount()>0 && recordList.getRecordDataSize()>recordList.getUnlazyLoadRecordCount() && getWrapResult()!=null && getWrapResult().rows.size()>0) { //启动延迟加载
			LazyLoadParameters lazyLoadParameters = (LazyLoadParameters)getParameter("lazyLoadParameters");
			if(lazyLoadParameters==null) { //初始化
				lazyLoadParameters = new LazyLoadParameters();
				setParameter("lazyLoadParameters", lazyLoadParameters);
			}
			else if(lazyLoadParameters.layouted) { //已经完成layout
				size.setHeight(lazyLoadParameters.recordListHeight); //恢复记录列表的高度
				return size;
			}
			lazyLoadParameters.unlazyLoadRecordHeight = size.getHeight(); //非延迟加载的记录行高
			lazyLoadParameters.unlazyLoadChildViewCount = getChildViews().size(); //非延迟加载的子记录数
			// Includes the separator definition if one was inserted at index 0.
			lazyLoadParameters.recordElementCount = JSONUtils.getJSONArray(getElementDefinition(), "elements").length(); //一条记录占用的子记录数
			lazyLoadParameters.recordHeight = 0;
			// The widest row's cells divided by elements per record gives records per row; the last
			// row may be only partly filled. For example, 6 cells and 3 elements give 2.
			int rowCellCount = 0; //最宽一行的子视图数
			for(Row row : getWrapResult().rows) rowCellCount = Math.max(rowCellCount, row.cells.size());
			lazyLoadParameters.rowRecordCount = rowCellCount / lazyLoadParameters.recordElementCount; //一行记录数
			if(lazyLoadParameters.rowRecordCount>1) { //一行多条记录
				// With several records per row, the height of one row is taken from the last row.
				lazyLoadParameters.recordHeight = getWrapResult().rows.get(getWrapResult().rows.size()-1).height; //一行记录占用的高度
			}
			else { //一条记录占多行，累加
				lazyLoadParameters.rowRecordCount = 1;
				// Otherwise the heights are summed from the bottom row upward until the rows cover
				// one record's elements: 3 elements on rows of 2 and 1 cells add up two rows.
				for(int i=getWrapResult().rows.size()-1, count=0; i>=0 && count<lazyLoadParameters.recordElementCount; count+=getWrapResult().rows.get(i).cells.size(), i--) {
					lazyLoadParameters.recordHeight += getWrapResult().rows.get(i).height;
				}
			}
			//设置全部记录的高度, 延迟加载的记录先补满非延迟加载记录的最后一行
			size.setHeight(size.getHeight() + ((recordList.getRecordDataSize() + lazyLoadParameters.rowRecordCount - 1) / lazyLoadParameters.rowRecordCount - (recordList.getUnlazyLoadRecordCount() + lazyLoadParameters.rowRecordCount - 1) / lazyLoadParameters.rowRecordCount) * lazyLoadParameters.recordHeight);
			lazyLoadParameters.recordListHeight = size.getHeight();
		}
		return size;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#layout(int, int, int, int)
	 */
	protected void layout(int l, int t, int r, int b) {
		super.layout(l, t, r, b);
		LazyLoadParameters lazyLoadParameters = (LazyLoadParameters)getParameter("lazyLoadParameters");
		if(lazyLoadParameters!=null) {
			// Marks the measured total as final for later onMeasure calls.
			lazyLoadParameters.layouted = true;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#loadChildViews(int)
	 */
	public List<View> loadChildViews(int childViewIndex) throws Exception {
		// Scroll modes load the record bodies built by the constructor.
		if(scrollMode!=null) {
			return super.loadChildViews(childViewIndex); //滚动视图需要动态记录数据
		}
		RecordList recordList = (RecordList)getParentView();
		int recordDataSize = recordList.getRecordDataSize();
		// Otherwise only the first unlazy records load now; the scroll listener loads the rest.
		if(recordList.getUnlazyLoadRecordCount()>0 && recordDataSize>recordList.getUnlazyLoadRecordCount()) { //启动延迟加载
			loadRecordDataViews(0, recordList.getUnlazyLoadRecordCount(), childViewIndex, recordList); //装入非延迟加载的记录序号
			// Flags every element definition with lazyLoad, which covers the records loaded after
			// this point.
			setElementsLazyLoad(true); //启动延迟加载
			ScrollView.ScrollEventListener scrollEventListener = new ScrollView.ScrollEventListener() {
				public void onScrolling(int scrollX, int scrollY, int viewWidth, int viewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
					writeLazyLoadRecords(scrollY, viewHeight, recordDataSize); //写入延迟加载的记录
				}
			};
			// The listener is attached only when the parent RecordList sits directly in a
			// ScrollView; otherwise scrolling loads no further records.
			if(recordList.getParentView() instanceof ScrollView) {
				((ScrollView)recordList.getParentView()).setScrollEventListener(scrollEventListener);
			}
			return null;
		}
		// Loads all records; only the last record's views are returned.
		return loadRecordDataViews(0, recordDataSize, childViewIndex, recordList);
	}
	
	/**
	 * 装入记录数据
	 * @param recordIndexBegin
	 * @param recordIndexEnd
	 * @param childViewIndex
	 * @param recordList
	 * @throws Exception
	 */
	private List<View> loadRecordDataViews(int recordIndexBegin, int recordIndexEnd, int childViewIndex, RecordList recordList) throws Exception {
		List<View> childViews = null;
		for(int i=recordIndexBegin; i<recordIndexEnd; i++) {
			recordList.setRecordIndex(i);
			// Before the second record, the separator is put at the front of the element list, so
			// it comes before every record except the first.
			if(loadedRecordCount==1 && recordList.getSeparatorDefinition()!=null) {
				JSONUtils.addJSONArrayElement(getElementDefinition(), "elements", recordList.getSeparatorDefinition(), 0); //向recordElements添加首条分割线
			}
			childViews = super.loadChildViews(childViewIndex);
			// -1 is passed through unchanged; any other insert position moves past the views just
			// added, so the records stay in order.
			if(childViewIndex!=-1) {
				childViewIndex += childViews.size();
			}
			if(recordList.getRecordList().isInverted()) { //上下倒置时子视图旋转180度
				for(View childView : childViews) {
					childView.getView().setRotation(180);
				}
			}
			loadedRecordCount++;
		}
		return childViews;
	}
	
	/**
	 * 写入延迟加载记录
	 * @param scrollY
	 * @param scrollHeight
	 * @param recordDataSize
	 */
	private void writeLazyLoadRecords(int scrollY, int scrollHeight, int recordDataSize) {
		LazyLoadParameters lazyLoadParameters = (LazyLoadParameters)getParameter("lazyLoadParameters");
		// Does nothing until onMeasure has set up lazy loading.
		if(lazyLoadParameters!=null) {
			RecordList recordList = (RecordList)getParentView();
			int recordListListTop = recordList.getView().getTop(); //记录列表上端的相对于父视图的偏移量
			// Counts the rows of lazy records down to the visible bottom, measured past the list
			// top and the loaded part. With scroll 0, viewport 1000, top 100, loaded height 600,
			// rows of 100 and 2 per row, this gives (int)(2.99999+1)*2 = 6. The tiny subtraction
			// keeps an exact row boundary from counting the next row.
			int displayRecordIndexEnd = (int)((scrollY + scrollHeight - recordListListTop - lazyLoadParameters.unlazyLoadRecordHeight - 0.00001) / lazyLoadParameters.recordHeight + 1) * lazyLoadParameters.rowRecordCount; //应该显示的记录结束序号
			if(displayRecordIndexEnd>0) {
				// The start uses the row at the visible top, clamped at 0.
				int displayRecordIndexBegin = Math.max(0, (int)((scrollY - recordListListTop - lazyLoadParameters.unlazyLoadRecordHeight - 0.00001) / lazyLoadParameters.recordHeight) * lazyLoadParameters.rowRecordCount); //应该显示的记录开始序号
				// These indexes count from the first lazy record and stop at the last record.
				for(int i=displayRecordIndexBegin; i<Math.min(displayRecordIndexEnd, recordDataSize - recordList.getUnlazyLoadRecordCount()); i++) {
					if(lazyLoadParameters.loadedRecordIndexes.get(i)!=null) {
						continue; //已经装入
					}
					// Marked before loading, so a record whose load fails is not tried again.
					lazyLoadParameters.loadedRecordIndexes.put(i, true); //写入已加载标记
					List<View> childViews;
					try {
						childViews = loadRecordDataViews(recordList.getUnlazyLoadRecordCount() + i, recordList.getUnlazyLoadRecordCount() + i + 1, -1, recordList); //装入记录
					}
					catch(Throwable e) {
						Log.e("RecordListRecord", "writeLazyLoadRecords", e);
						continue;
					}
					for(int j=0; j<childViews.size(); j++) {
						View childView = childViews.get(j);
						// Sample views come from the last full row of loaded children, matched by
						// column and element. With 9 loaded views, 2 per row and 3 elements, the
						// base is 3, so column 1, element 2 uses child 3+3+2 = 8.
						int sampleViewIndex = (lazyLoadParameters.unlazyLoadChildViewCount - lazyLoadParameters.rowRecordCount * lazyLoadParameters.recordElementCount) + (i % lazyLoadParameters.rowRecordCount) * lazyLoadParameters.recordElementCount + j; //参照组件序号
						android.view.View sampleView = getChildViews().get(sampleViewIndex).getView();
						Size size = new Size(sampleView.getWidth(), sampleView.getHeight());
						childView.setParameter("size", size);
						childView.getStyleSheet().setPosition("absolute"); //绝对定位
						childView.getStyleSheet().setMarginLeft(sampleView.getLeft());
						// Placed (row+1) record heights below its sample, where row = i /
						// rowRecordCount.
						childView.getStyleSheet().setMarginTop(sampleView.getTop() + ((i / lazyLoadParameters.rowRecordCount) + 1) * lazyLoadParameters.recordHeight);
						childView.setViewEventListener(lazyLoadParameters.viewEventListener);
						// Laid out at once in that box; the size listener keeps later measures at
						// the sample's size.
						childView.getView().layout((int)childView.getStyleSheet().getMarginLeft(), (int)childView.getStyleSheet().getMarginTop(), (int)childView.getStyleSheet().getMarginLeft() + size.getWidth(), (int)childView.getStyleSheet().getMarginTop() + size.getHeight());
						final int recordIndex = i + recordList.getUnlazyLoadRecordCount();
						// Loading the child's own content waits 10 ms and sets the record index
						// again, since the parent's current index may have changed in the
						// meantime.
						Environment.handler.postDelayed(new Runnable() {
							public void run() {
								recordList.setRecordIndex(recordIndex);
								try {
									childView.loadChildViews(-1); //装入子元素
									childView.setNeedRemeasure(true); //需要对子元素重新测量
								}
								catch(Throwable e) {
									Log.e("RecordListRecord", "writeLazyLoadRecords", e);
								}
							}
						}, 10);
					}
				}
			}
		}
	}
	
	/**
	 * 设置延迟加载标记
	 * @param lazyLoad
	 */
	private void setElementsLazyLoad(boolean lazyLoad) {
		JSONArray elements = JSONUtils.getJSONArray(getElementDefinition(), "elements");
		// A missing elements array means no iterations.
		for(int i=0; i<(elements==null ? 0 : elements.length()); i++) {
			JSONUtils.setBoolean(JSONUtils.getJSONObject(elements, i), "lazyLoad", lazyLoad);
		}
	}


    /**
	 * 清除记录数据
	 */
	public void clearRecordData() {
		setParameter("lazyLoadParameters", null);
		setElementsLazyLoad(false);
		RecordList recordList = (RecordList)getParentView();
		removeAllViews();
		loadedRecordCount = 0;
		if(recordList.getSeparatorDefinition()!=null) {
			JSONArray elements = JSONUtils.getJSONArray(getElementDefinition(), "elements");
			// The separator is removed only if the first element is that same object, so the next
			// load can insert it again without a duplicate.
			if(elements!=null && elements.length()>0 && JSONUtils.getJSONObject(elements, 0)==recordList.getSeparatorDefinition()) {
				elements.remove(0);
			}
		}
	}
	
	/**
	 * @return the loadedRecordCount
	 */
	public int getLoadedRecordCount() {
		// Reset to 0 by clearRecordData.
		return loadedRecordCount;
	}

	/**
	 * @return the scrollMode
	 */
	public String getScrollMode() {
		return scrollMode;
	}
}
