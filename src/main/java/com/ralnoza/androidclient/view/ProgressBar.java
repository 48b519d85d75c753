/*
 * Draws the track of a Progress view, either as one continuous bar or ring or as a row or ring of
 * separate ticks. The constructor finds the enclosing Progress, whose style sheet supplies child
 * sheets for the plain tick and for the main and secondary progress ticks. retrieveStyleSheet
 * copies the tick's shape and size onto the two progress sheets, so all three tick kinds share a
 * geometry and differ only in their remaining styles. onDraw works out tick width and height and
 * hands off to a horizontal or circular tick routine, or layers the whole, secondary and main
 * tracks in that order. The circular routine records the main progress angle, which
 * getProgressRotateDegrees exposes.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.shapes.Shape;

import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.CanvasUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

/**
 * 进度条，支持刻度进度，继承自<division>
 *
 */
public class ProgressBar extends Division {
	private StyleSheet tickStyleSheet;
	private Progress progress;
	private StyleSheet mainProgressTickStyleSheet;
	private StyleSheet secondaryProgressTickStyleSheet;
	/**
	 * Stays -1 until drawCircularTickProgress has run; ProgressThumb falls back to the raw
	 * progress angle while it is -1.
	 */
	private float progressRotateDegrees = -1f;
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public ProgressBar(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		// Looked up once here; retrieveStyleSheet and every draw read styles and progress values
		// through this reference.
		progress = (Progress)findParentView(Progress.class, true);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		tickStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(progress.getStyleSheet(), "progressTick");
		// An "auto" tick height becomes 100% so that a continuous track fills the bar's full
		// height.
		if("auto".equals(tickStyleSheet.getHeight())) { //高度为100%
			tickStyleSheet.setHeight("100%");
		}
		mainProgressTickStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(progress.getStyleSheet(), "mainProgressTick");
		secondaryProgressTickStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(progress.getStyleSheet(), "secondaryProgressTick");
		// Runs after tickStyleSheet is assigned, because inheritTickStyles reads from it.
		inheritTickStyles(mainProgressTickStyleSheet);
		inheritTickStyles(secondaryProgressTickStyleSheet);
		// For an oval progress the bar gets a blank sheet filling the parent, so its drawable
		// spans the whole ring; otherwise it is built from the tick sheet and stretched to full
		// width with no left margin.
		if("oval".equals(progress.getStyleSheet().getShape())) { //圆或者椭圆
			setStyleSheet(new StyleSheet());
			getStyleSheet().setWidth("100%");
			getStyleSheet().setHeight("100%");
		}
		else {
			setStyleSheet(tickStyleSheet.cloneStyleSheet());
			getStyleSheet().setWidth("100%");
			getStyleSheet().setMarginLeft(0);
		}
		getStyleSheet().setPosition("absolute");
	}
	
	/**
	 * 将刻度样式的属性应用到另一个样式
	 * @param styleSheet
	 */
	protected void inheritTickStyles(StyleSheet styleSheet) {
		// Only shape, corner radius, width, height and left margin are copied; colours and borders
		// stay those of the target sheet, which is how main and secondary ticks are told apart.
		styleSheet.setShape(tickStyleSheet.getShape());
		styleSheet.setRoundRectRadius(tickStyleSheet.getRoundRectRadius());
		styleSheet.setWidth(tickStyleSheet.getWidth());
		styleSheet.setHeight(tickStyleSheet.getHeight());
		styleSheet.setMarginLeft(tickStyleSheet.getMarginLeft());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onDraw(com.ralnoza.androidclient.view.View.ViewDrawable, android.graphics.Canvas, com.ralnoza.androidclient.model.StyleSheet, java.lang.String)
	 */
	@Override
	protected void onDraw(ViewDrawable drawable, Canvas canvas, StyleSheet styleSheet, String pseudoClass) throws Exception {
		int saveCount = canvas.save();
		Shape shape = drawable.getShape();
		float progressValue = progress.getProgress();
		float secondaryProgressValue = progress.getSecondaryProgress();
		// The gap between neighbouring ticks, the sum of a tick's left and right margins.
		float tickMargin = (float)(tickStyleSheet.getMarginLeft() + tickStyleSheet.getMarginRight());
		int tickHeight = (int)shape.getHeight();
		// A fixed height is converted from dp, with 6 used when it cannot be parsed; a percentage
		// height keeps the drawable's own height.
		if(tickStyleSheet.getHeight().indexOf("%")==-1) { //刻度记号高度默认为6dp
			tickHeight = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(tickStyleSheet.getHeight(), 6));
		}
		// A tickWidth of 0 selects the continuous track further down.
		int tickWidth = 0; //不限制长度
		if(tickStyleSheet.getWidth().indexOf("%")==-1) { //非百分比
			tickWidth = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(tickStyleSheet.getWidth(), 0)); //刻度记号宽度
		}
		else if(!"100%".equals(tickStyleSheet.getWidth())) {
			// A percentage width sizes each tick so that the given share of the track length holds
			// one tick plus its gap; for an oval that length is π times the sum of the half-axes
			// less twice the tick height.
			double girth = "oval".equals(progress.getStyleSheet().getShape()) ? 
						Math.PI * (shape.getWidth() / 2f + shape.getHeight() / 2f - tickHeight * 2) : //周长
						shape.getWidth(); //总长
			double factor = 100d / StringUtils.parseDouble(tickStyleSheet.getWidth().replace("%", ""), 100); //倍数
			// Example for a bar 300 px wide, margin 4 and width "10%": factor 10, totalWidth 304,
			// tickWidth 304/10 − 4 = 26; the added margin matches the tick count in
			// drawHorizontalTickProgress, where 304/30 floors to exactly 10 ticks.
			double totalWidth = ("oval".equals(progress.getStyleSheet().getShape()) ? 0 : tickMargin) + girth; //总长
			tickWidth = (int)(totalWidth / factor - tickMargin); //刻度记号宽度
		}
		// Width "100%", or a fixed width that parses to 0, leaves tickWidth at 0 and draws the
		// continuous track.
		if(tickWidth!=0) { //非基本型
			if("oval".equals(progress.getStyleSheet().getShape())) { //圆或者椭圆
				drawCircularTickProgress(drawable, 
										 canvas, 
										 shape.getWidth(), 
										 shape.getHeight(), 
										 tickWidth, 
										 tickHeight, 
										 tickMargin, 
										 progressValue, 
										 secondaryProgressValue);
			}
			else {
				drawHorizontalTickProgress(drawable, 
										   canvas, 
										   shape.getWidth(), 
										   shape.getHeight(), 
										   tickWidth, 
										   tickHeight, 
										   tickMargin, 
										   progressValue, 
										   secondaryProgressValue);
			}
		}
		else { //基本型，画轨道
			if("oval".equals(progress.getStyleSheet().getShape())) { //圆或者椭圆
				// Three arcs start at 12 o'clock (−90 degrees) and are painted in order: the full
				// ring, then secondary, then main on top; progress values act as fractions of 360,
				// so 0.25 sweeps 90 degrees.
				drawArcLine(canvas, 
							shape.getWidth(), 
							shape.getHeight(), 
							-90, 
							360, 
							tickHeight, 
							tickStyleSheet); //画整轨道
				drawArcLine(canvas, 
							shape.getWidth(), 
							shape.getHeight(), 
							-90, 
							360f * secondaryProgressValue, 
							tickHeight, 
							secondaryProgressTickStyleSheet); //画第2进度轨道
				drawArcLine(canvas, 
							shape.getWidth(), 
							shape.getHeight(), 
							-90, 
							360f * progressValue, 
							tickHeight, 
							mainProgressTickStyleSheet); //画第1进度轨道
			}
			else {
				// The bar's own sheet paints the full track, then the secondary and main widths,
				// each scaled by its progress fraction, are drawn over it from the left edge.
				super.onDraw(drawable, canvas, styleSheet, pseudoClass); //画整轨道
				draw(drawable, canvas, 0, 0, shape.getWidth() * secondaryProgressValue, tickHeight, secondaryProgressTickStyleSheet, null); //画第2进度轨道
				draw(drawable, canvas, 0, 0, shape.getWidth() * progressValue, tickHeight, mainProgressTickStyleSheet, null); //画第1进度轨道
			}
		}
		// Also undoes the canvas rotations made by drawCircularTickProgress.
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * 画弧形轨道
	 * @param canvas
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param sweepAngle
	 * @param lineWeight
	 * @param tickStyleSheet
	 */
	private void drawArcLine(Canvas canvas, float width, float height, float startAngle, float sweepAngle, float lineWeight, StyleSheet tickStyleSheet) {
		// Passes each side's border width and colour plus the background colour, with a null
		// pseudo class, to CanvasUtils; lineWeight is the thickness of the ring.
		CanvasUtils.drawArcLine(canvas, 
								0, 
								0, 
								width, 
								height, 
								startAngle, 
								sweepAngle, 
								lineWeight, 
								tickStyleSheet.getBorderTopWidth(), 
								tickStyleSheet.getBorderTopColor(null), 
								tickStyleSheet.getBorderBottomWidth(), 
								tickStyleSheet.getBorderBottomColor(null), 
								tickStyleSheet.getBorderLeftWidth(), 
								tickStyleSheet.getBorderLeftColor(null), 
								tickStyleSheet.getBorderRightWidth(), 
								tickStyleSheet.getBorderRightColor(null), 
								tickStyleSheet.getBackgroundColor(null));
	}
	
	/**
	 * 画水平刻度进度
	 * @param drawable
	 * @param canvas
	 * @param width
	 * @param height
	 * @param tickWidth
	 * @param tickHeight
	 * @param tickMargin
	 * @param progressValue
	 * @param secondaryProgressValue
	 * @throws Exception
	 */
	private void drawHorizontalTickProgress(ViewDrawable drawable, Canvas canvas, float width, float height, int tickWidth, int tickHeight, float tickMargin, float progressValue, float secondaryProgressValue) throws Exception {
		// Counts whole ticks that fit at a pitch of tickWidth + tickMargin, with one extra margin
		// added to the width for a non-oval shape.
		int tickCount = (int)Math.floor(((("oval".equals(progress.getStyleSheet().getShape()) ? 0 : tickMargin) + width) / (tickWidth + tickMargin))); //显示完整的刻度数量
		// For an indeterminate progress every tick uses the plain style and the progress value
		// only shifts where the row starts.
		if("nonQuantifiable".equals(progress.getProgressType())) { //不可量化
			float progressWidth = width * progress.getProgress();
			// Subtracts the smallest whole number of pitches not less than progressWidth, so the
			// start lands in (−pitch, 0]; with width 300, pitch 30 and progress 0.15, 45 − 60
			// gives −15, and the row slides and wraps as progress grows.
			progressWidth -= Math.ceil(progressWidth / (tickWidth + tickMargin)) * (tickWidth + tickMargin);
			for(float x = progressWidth; x < width; x += (tickWidth + tickMargin)) {
				draw(drawable, canvas, x, 0, tickWidth, tickHeight, tickStyleSheet, null);
			}
			return;
		}
		// Counts are rounded, so with 10 ticks a progress of 0.34 colours 3 ticks.
		int mainProgressTickCount = Math.round(tickCount * progressValue); //显示第一进度刻度数量
		int secondaryProgressTickCount = Math.round(tickCount * secondaryProgressValue); //显示第二进度刻度数量
		// A tick takes the main style below the main count, else the secondary style below the
		// secondary count, else the plain style, so secondary colour shows only where it runs past
		// main.
		for(int i = 0; i < tickCount; i++) {
			draw(drawable,
				 canvas,
				 (i * (tickWidth + tickMargin)),
				 0, 
				 tickWidth, 
				 tickHeight, 
				 (i < mainProgressTickCount ? mainProgressTickStyleSheet : (i < secondaryProgressTickCount ? secondaryProgressTickStyleSheet : tickStyleSheet)), 
				 null); //画一个刻度
		}
	}
	
	/**
	 * 画圆形刻度进度
	 * @param drawable
	 * @param canvas
	 * @param width
	 * @param height
	 * @param tickWidth
	 * @param tickHeight
	 * @param tickMargin
	 * @param progressValue
	 * @param secondaryProgressValue
	 * @throws Exception
	 */
	private void drawCircularTickProgress(ViewDrawable drawable, Canvas canvas, float width, float height, int tickWidth, int tickHeight, float tickMargin, float progressValue, float secondaryProgressValue) throws Exception {
		float cx = width / 2f;
		float cy = height / 2f;
		//不可量化
		if("nonQuantifiable".equals(progress.getProgressType())) {
			// Spins the whole ring by the progress fraction of a full turn; the rotation stays in
			// effect until onDraw restores the canvas.
			canvas.rotate(progress.getProgress() * 360, cx, cy);
		}
		// For a circle of radius r this is 2π(r − tickHeight); e.g. 200×200 with tickHeight 10
		// gives π·180 ≈ 565.5, and with tickWidth 20 and margin 5 that rounds to 23 ticks of about
		// 15.65 degrees.
		double girth = Math.PI * (cx + cy - tickHeight * 2); //周长
		int tickCount = (int)Math.round(girth / (tickWidth + tickMargin)); //显示完整的刻度数量
		float rotateDegrees = 360f / tickCount; //下一个刻度的度数差
		int mainProgressTickCount = Math.round(tickCount * progressValue); //显示第一进度刻度数量
		int secondaryProgressTickCount = Math.round(tickCount * secondaryProgressValue); //显示第二进度刻度数量
		// The angle of the last main tick, which ProgressThumb rotates to; in the example a
		// progress of 0.5 gives 12 main ticks and 11 × 15.65 ≈ 172 degrees, and no main ticks give
		// 0.
		progressRotateDegrees = (mainProgressTickCount==0 ? 0 : (mainProgressTickCount - 1)) * rotateDegrees; //记录主进度轨道的旋转度数
		for(int i = 0; i < tickCount; i++) {
			// Each tick is drawn centred at the top of the ring, then the canvas turns one step
			// about the centre so the next tick lands beside it.
			draw(drawable, canvas, cx - tickWidth / 2f, 0, tickWidth, tickHeight, (i < mainProgressTickCount ? mainProgressTickStyleSheet : (i < secondaryProgressTickCount ? secondaryProgressTickStyleSheet : tickStyleSheet)), null); //画一个刻度
			canvas.rotate(rotateDegrees, cx, cy);
		}
	}
	
	/**
	 * 返回进度条的旋转度数
	 * @return
	 */
	public float getProgressRotateDegrees() {
		// Returns the last angle from drawCircularTickProgress, or -1 if that routine has not run.
		return progressRotateDegrees;
	}
}
