/*
 * Progress element with two modes. In quantified mode progress is a fraction from 0 to 1, set by
 * setProgress (at once or through AnimatedProgress) or, for a seekable rect, by tapping the bar or
 * dragging the thumb; the listener's onSeek is called after a tap or drag. The bar is child 0 and
 * the thumb is child 1, and updateProgress redraws both. In nonQuantifiable mode a loop that posts
 * itself to Environment.handler either cycles switchImages as the background or advances progress
 * to rotate an oval. The loop stops itself when the view is invisible, initView and layout restart
 * it, and the scrolling flag keeps a second loop from starting.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.view.MotionEvent;

import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.MotionUtils;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

/**
 * 手机客户端定义的进度条,分定量和非定量两种类型，其中点击，移动仅针对定量有效
 */
public class Progress extends Division {
	
	/**
	 * Compared with "nonQuantifiable" and "seekable"; any other value behaves as a plain
	 * quantified bar.
	 */
	private String progressType;
	private String[] switchImages; //轮换图片序列，非定量进度条用
	private float progress = 0; //进度条位置，定量时：{0～1之间的小数}，轮换图片时：{0~images.length-1}
	private float secondaryProgress = 0; //次要进度条位置，0~1之间的小数
	private ProgressEventListener progressEventListener;
	/**
	 * True while the nonQuantifiable loop is posted; scroll clears it when the view turns
	 * invisible.
	 */
	private boolean scrolling = false;
	/**
	 * Set when a touch starts near the thumb, and blocks calls to setProgress(float, boolean)
	 * until the drag ends.
	 */
	private boolean touchOnThumb;
	/**
	 * The running animation runnable, removed from the handler before a new target is set.
	 */
	private Runnable animatedProgress;
	
	public Progress(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		progressType = JSONUtils.getString(elementDefinition, "progressType");
		if("nonQuantifiable".equals(progressType)) { //非定量进度条
			// images is a comma-separated list; with switchImage false the array stays null and
			// the bar rotates instead.
			switchImages = JSONUtils.getBoolean(elementDefinition, "switchImage") ? JSONUtils.getString(elementDefinition, "images").split(",") : null;
		}
	}
	
	@Override
	public void initView(int index) throws Exception {
		super.initView(index);
		// Only a seekable rect gets touch actions, so for other bars onTouchesBegan never marks
		// the thumb as touched.
		if("seekable".equals(progressType) && "rect".equals(getStyleSheet().getShape())) { //可拖动的长方形进度条
			setSupportTouchActions(TOUCH_ACTION_CLICK | TOUCH_ACTION_HORIZONTAL_MOVE); //支持点击，左右移动，移动操作交给拖动的游标处理
		}
		startScroll();
		if(!"rect".equals(getStyleSheet().getShape()) || 
		   getChildViews()==null || 
		   getChildViews().isEmpty()) {
			return;
		}
		//调整游标尺寸
		ProgressThumb progressThumb = (ProgressThumb)getChildViews().get(1);
		// The thumb size is parsed as an int (default 0) and written back; width is a double, so
		// 12 is stored as "12.0".
		double width = StringUtils.parseInt(progressThumb.getStyleSheet().getWidth(), 0); //宽度
		progressThumb.getStyleSheet().setWidth(width + "");
		int height = StringUtils.parseInt(progressThumb.getStyleSheet().getHeight(), 0); //高度
		progressThumb.getStyleSheet().setHeight(height + "");
		//调整游标边距
		if(width>0) { //游标有宽度
			// The bar is inset by half the thumb width on each side, so the thumb's centre can
			// reach both ends: a 20 dp thumb gives margins of dp2px(20)/2 px.
			double size = DimensionUtils.dp2px(getActivity(), width); //游标的大小
			ProgressBar progressBar = (ProgressBar)getChildViews().get(0);
			progressBar.getStyleSheet().setMarginLeft(size/2);
			progressBar.getStyleSheet().setMarginRight(size/2);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#layout(int, int, int, int)
	 */
	@Override
	protected void layout(int l, int t, int r, int b) {
		super.layout(l, t, r, b);
		// Restarts the loop after scroll stopped it because the view was hidden.
		if("nonQuantifiable".equals(progressType) && isVisible()) { //可见的非定量进度条，检查滚动状态
			startScroll();
		}
	}
	
	/**
	 * 开始轮询
	 */
	private void startScroll() {
		//开始轮询，会引起进度刷新
		if(!scrolling &&
		   "nonQuantifiable".equals(progressType)) { //非定量进度条需要轮询
			// Delayed 10 ms, and checked again inside, because several starts can be queued before
			// the first one runs.
			Environment.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				if(!scrolling) { //没有开始轮询
					progress = 0;
					scroll(true);
				}
				}
			}, 10); //延后启动，以便让页面的渲染完成
		}
	}
	
	/**
	 * 轮询
	 * @param refreshStatus: 是否仅刷新状态，而不更新图片
	 */
	private void scroll(boolean refreshStatus) {
		// An invisible bar ends the loop without posting again.
		if(!isVisible()) { //进度条已不可见
			scrolling = false;
			return;
		}
		scrolling = true;
		double scrollInterval = JSONUtils.getInt(getElementDefinition(), "speed", 3000); //轮询间隔
		if(switchImages!=null) { //轮换图片
			// With 3 images the index goes 0→1→2→0; refreshStatus resets it to 0 without a redraw.
			progress = refreshStatus ? 0 : (progress==switchImages.length - 1 ? 0 : progress + 1);
			if(!refreshStatus) { //不仅仅刷新状态
				getView().invalidate();
			}
		}
		else { //转动
			float currentProgress = progress; //当前位置
			double step = 1.0 / 120; //步长
			boolean uniform = JSONUtils.getBoolean(getElementDefinition(), "uniform");
			if(uniform) { //匀速
				// With speed 3000, a uniform turn takes 120 steps of 25 ms. Otherwise one 600 ms
				// step leaves 0, about 19 steps of 46 ms cover up to 0.8 (0.3 of speed), and 24
				// steps of 62 ms cover the rest (0.5 of speed).
				scrollInterval *= step;
			}
			else if(currentProgress==0) { //在0点上
				scrollInterval *= 0.2;
			}
			else if(currentProgress<0.8) { //中间快
				step = 1.0 / 24;
				scrollInterval = 0.3 * scrollInterval * step / 0.8;
			}
			else { //末段慢
				scrollInterval = 0.5 * scrollInterval * step / 0.2;
			}
			currentProgress = (float)(currentProgress + step);
			// On the first (refresh) call the step is computed but not applied, so the call only
			// schedules the next tick; at 1 or more the value wraps to 0.
			if(!refreshStatus) { //不仅仅刷新状态
				if(currentProgress>=1) {
					currentProgress = 0;
				}
				updateProgress(currentProgress);
			}
		}
		//设置timer轮询
		Environment.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The next tick passes false, so the image or angle actually advances; the delay
				// is the interval cut to an int and at least 1 ms.
				scroll(false);
			}
		}, Math.max(1, (int)scrollInterval));
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View.onDraw(View.ViewDrawable, Canvas, StyleSheet, String)
	 */
	@Override
	protected void onDraw(ViewDrawable viewDrawable, Canvas canvas, StyleSheet styleSheet, String state) throws Exception {
		// Saved and restored, so the rotation does not affect later drawing.
		int save = canvas.save();
		if(switchImages!=null) { //轮换图片序列
			styleSheet.setBackgroundImage(new StyleSheet.StyleMap<>(switchImages[(int)progress]));
		}
		else if("nonQuantifiable".equals(progressType) && "oval".equals(getStyleSheet().getShape())) {
			// Rotates by 360×progress about the shape's centre: progress 0.25 turns it 90°.
			Shape shape = viewDrawable.getShape();
			//旋转
			canvas.rotate(360*progress, shape.getWidth()/2, shape.getHeight()/2);
		}
		super.onDraw(viewDrawable, canvas, styleSheet, state);
		canvas.restoreToCount(save);
	}
	
	/**
	 * 设置定量进度
	 * @param progress: {0~1之间的小数}
	 * @param animated
	 */
	public void setProgress(float progress, boolean animated) {
		if(touchOnThumb) { //正在拖动游标
			return;
		}
		if(animatedProgress!=null) { //正在进行进度动画
			Environment.handler.removeCallbacks(animatedProgress);
		}
		// Clamped, so 1.5 becomes 1 and -0.2 becomes 0.
		float currentProgress = Math.min(1, Math.max(0, progress));
		if(currentProgress!=this.progress) { //进度有变化
			if(animated) { //动画过渡
				// The constructor applies the first step at once and posts the rest.
				animatedProgress = new AnimatedProgress(this.progress, currentProgress);
			}
			else {
				updateProgress(currentProgress);
			}
		}
	}
	
	/**
	 * 更新进度
	 * @param progress
	 */
	private void updateProgress(float progress) {
		// Clamped again because touch positions can fall outside the bar.
		progress = Math.min(1, Math.max(0, progress));
		if(this.progress==progress) {
			return;
		}
		this.progress = progress;
		if("nonQuantifiable".equals(progressType)) getView().invalidate(); //重画自己, 圆形的非定量进度条转动自己
		if(getChildViews()==null || getChildViews().isEmpty()) return; //没有进度条和游标
		//有动画的情况下标记需要重新布局，游标才能正常支持动画过渡
		getChildViews().get(0).getView().invalidate();
		getChildViews().get(1).getView().invalidate();
		getChildViews().get(1).getView().requestLayout();
		getChildViews().get(1).setNeedRemeasure(true);
	}
	
	/**
	 * 设置辅助定量进度
	 * @param secondaryProgress: {0~1之间的小数}
	 */
	public void setSecondaryProgress(float secondaryProgress) {
		float currentProgress = Math.min(1, Math.max(0, secondaryProgress));
		if(currentProgress!=this.secondaryProgress) { //进度有变化
			this.secondaryProgress = currentProgress;
			getChildViews().get(0).getView().invalidate(); //更新进度
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onClick(android.view.MotionEvent)
	 */
	@Override
	public boolean onClick(MotionEvent event) throws Exception {
		if(super.onClick(event)) { //点击已被处理
			return true;
		}
		//点击进行跳转
		ProgressBar progressBar = (ProgressBar)getChildViews().get(0);
		// A tap that misses the bar is still consumed, but it does not seek.
		int[] origin = MotionUtils.isTouchOn(progressBar.getView(), -1, 16, event);
		if(origin==null) {
			return true;
		}
		setProgress(event);
		onSeek();
		return true;
	}
	
	@Override
	public void onTouchesBegan(MotionEvent event) throws Exception {
		// The thumb is counted as touched only when touch actions are enabled and the touch lands
		// on it within MotionUtils's 30/30 margins.
		touchOnThumb = getSupportTouchActions()!=0 && MotionUtils.isTouchOn(getChildViews().get(1).getView(), 30, 30, event)!=null;
		super.onTouchesBegan(event);
	}
	
	@Override
	public void onTouchesMoved(MotionEvent event, boolean horizontalMoved, boolean verticalMoved, float touchesBeganX, float touchesBeganY) throws Exception {
		if(touchOnThumb) { //正在拖动游标
			setProgress(event);
		}
		super.onTouchesMoved(event, horizontalMoved, verticalMoved, touchesBeganX, touchesBeganY);
	}
	
	@Override
	public void onTouchesEnded(MotionEvent event, boolean clicked, boolean cancelled, float touchesBeganX, float touchesBeganY) throws Exception {
		super.onTouchesEnded(event, clicked, cancelled, touchesBeganX, touchesBeganY);
		if(touchOnThumb) { //正在拖动游标
			// A drag reports a single seek, when the finger lifts.
			onSeek();
			touchOnThumb = false;
		}
	}
	
	/**
	 * 读取指定的坐标来更新进度
	 * @param event
	 */
	private void setProgress(MotionEvent event) {
		int[] progressBarOrigin = new int[2];
		ProgressBar progressBar = (ProgressBar)getChildViews().get(0);
		progressBar.getView().getLocationOnScreen(progressBarOrigin);
		// With the bar at screen x 100 and 400 px wide, a touch at 300 gives 0.5, and a touch at
		// 50 gives -0.125, which is clamped to 0.
		updateProgress((event.getRawX() - progressBarOrigin[0]) / progressBar.getView().getWidth()); //进度
	}

	/**
	 * 跳转
	 */
	private void onSeek() {
		try {
			if(progressEventListener!=null) { //定义了进度事件监听器
				progressEventListener.onSeek(progress);
			}
		} catch (Throwable e) {
			// Errors thrown by the listener are logged and do not reach the touch handling.
			Log.e("Progress", "onSeek", e);
		}
	}

	/**
	 * @return the progress
	 */
	public float getProgress() {
		return progress;
	}

	/**
	 * @return the secondaryProgress
	 */
	public float getSecondaryProgress() {
		return secondaryProgress;
	}

	/**
	 * @param progressEventListener the progressEventListener to set
	 */
	public void setProgressEventListener(ProgressEventListener progressEventListener) {
		this.progressEventListener = progressEventListener;
	}

	/**
	 * @return the progressType
	 */
	public String getProgressType() {
		return progressType;
	}
	
	/**
	 * 进度事件监听器
	 */
	public interface ProgressEventListener {
		public void onSeek(float progress) throws Exception;
	}
	
	/**
	 * 渐变的更新进度
	 */
	private class AnimatedProgress implements Runnable {
		
		private float currentProgress;
		private float progress;
		private float step;
		
		public AnimatedProgress(float currentProgress, float progress) {
			this.currentProgress = currentProgress;
			this.progress = progress;
			// Moves 0.01 per step toward the target, one step every 8 ms: going from 0.2 to 0.5
			// takes 30 steps, about 240 ms.
			step = progress>currentProgress ? 0.01F : -0.01F;
			setNextProgress();
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			setNextProgress();
		}
		
		private void setNextProgress() {
			currentProgress += step;
			// Clamping to the target makes the last step land exactly on it, so the inequality
			// below ends the reposting.
			currentProgress = step>0 ? 
					Math.min(currentProgress, progress) : 
					Math.max(currentProgress, progress);
			updateProgress(currentProgress);
			if(currentProgress!=progress) {
				Environment.handler.postDelayed(this, 8);
			}
		}
		
	}

}
