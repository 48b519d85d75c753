/*
 * Draws the thumb that marks the current value of the enclosing Progress view, styled from the
 * parent's "progressThumb" child sheet. For a straight bar the thumb is an ordinary box that
 * layout places at a left offset proportional to progress. For an oval the thumb's own area covers
 * the whole ring, and onDraw rotates the canvas to the progress angle and paints the thumb at the
 * top, either as the styled shape or, for "rect", as a short arc. That angle is taken from the
 * Progress's first child, read as a ProgressBar, once the bar has drawn its circular ticks.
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
 * 进度条的缩略头<division>
 *
 */
public class ProgressThumb extends Division {
	/**
	 * Kept apart from the view's own sheet so that the oval drawing can still read thumb size and
	 * colours after the own sheet has been replaced by a blank one.
	 */
	private StyleSheet thumbStyleSheet;
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public ProgressThumb(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		thumbStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getParentView().getStyleSheet(), "progressThumb");
		if("oval".equals(getParentView().getStyleSheet().getShape())) { //圆或者椭圆
			setStyleSheet(new StyleSheet());
			getStyleSheet().setWidth("100%");
			getStyleSheet().setHeight("100%");
		}
		else {
			setStyleSheet(thumbStyleSheet);
			// The left margin is cleared because layout sets the thumb's left position itself.
			getStyleSheet().setMarginLeft(0);
		}
		getStyleSheet().setPosition("absolute");
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#layout(int, int, int, int)
	 */
	@Override
	protected void layout(int l, int t, int r, int b) {
		if("oval".equals(getParentView().getStyleSheet().getShape())) { //圆或者椭圆
			super.layout(l, t, r, b);
			return;
		}
		//普通进度条
		Progress progress = (Progress)getParentView();
		// Left = (track width − thumb width) × progress, so 0 puts the thumb at the left edge and
		// 1 flush with the right; a 300 px track, a 20 px thumb and progress 0.5 give 140.
		int progressLeft = Math.round((progress.getView().getWidth() - (r - l)) * progress.getProgress()); //缩略头的左边坐标
		super.layout(progressLeft, t, progressLeft + (r - l), b); //设置缩略头的位置
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onDraw(com.ralnoza.androidclient.view.View.ViewDrawable, android.graphics.Canvas, com.ralnoza.androidclient.model.StyleSheet, java.lang.String)
	 */
	@Override
	protected void onDraw(ViewDrawable drawable, Canvas canvas, StyleSheet styleSheet, String pseudoClass) throws Exception {
		if(!"oval".equals(getParentView().getStyleSheet().getShape())) { //普通进度条
			super.onDraw(drawable, canvas, styleSheet, pseudoClass);
			return;
		}
		//圆或者椭圆进度条
		int thumbWidth = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(thumbStyleSheet.getWidth(), 0)); //缩略头宽度
		int thumbHeight = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(thumbStyleSheet.getHeight(), 0)); //缩略头高度
		if(thumbWidth<=0 || thumbHeight<=0) {
			return;
		}
		int saveCount = canvas.save();
		Shape shape = drawable.getShape();
		float cx = shape.getWidth() / 2f;
		float cy = shape.getHeight() / 2f;
		Progress progress = (Progress)getParentView();
		ProgressBar progressBar = (ProgressBar)progress.getChildViews().get(0);
		// Uses progress × 360 for an indeterminate progress or before the bar has computed its
		// tick angle, otherwise the bar's main tick angle, so the thumb sits on the last main
		// tick.
		canvas.rotate("nonQuantifiable".equals(progress.getProgressType()) || progressBar.getProgressRotateDegrees()==-1 ? 
							progress.getProgress() * 360 : 
							progressBar.getProgressRotateDegrees(), cx, cy); //旋转到当前进度
		if(!"rect".equals(thumbStyleSheet.getShape())) { //非矩形缩略头
			// A non-rectangular thumb is centred horizontally at the top of the ring, lowered by
			// its top margin.
			draw(drawable, canvas, cx - thumbWidth / 2f, (float)thumbStyleSheet.getMarginTop(), thumbWidth, thumbHeight, thumbStyleSheet, null); //画缩略头
		}
		else { //矩形缩略头
			// A rectangular thumb becomes an arc whose length along π(cx + cy) equals thumbWidth;
			// on a 200×200 ring a 20 px thumb sweeps 360·20/628.3 ≈ 11.5 degrees from the top.
			double girth = Math.PI * (cx + cy); //周长
			CanvasUtils.drawArcLine(canvas, 
									0, 
									0, 
									shape.getWidth(), 
									shape.getHeight(), 
									-90, 
									(float)(360 * thumbWidth / girth), 
									thumbHeight, 
									thumbStyleSheet.getBorderTopWidth(), 
									thumbStyleSheet.getBorderTopColor(pseudoClass), 
									thumbStyleSheet.getBorderBottomWidth(), 
									thumbStyleSheet.getBorderBottomColor(pseudoClass), 
									thumbStyleSheet.getBorderLeftWidth(), 
									thumbStyleSheet.getBorderLeftColor(pseudoClass), 
									thumbStyleSheet.getBorderRightWidth(), 
									thumbStyleSheet.getBorderRightColor(pseudoClass), 
									thumbStyleSheet.getBackgroundColor(pseudoClass)); //画缩略头
		}
		canvas.restoreToCount(saveCount);
	}
}
