package com.ralnoza.androidclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

public class CanvasUtils {
	
	/**
	 * 绘制矩形
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderLeftWidth
	 * @param borderTopWidth
	 * @param borderRightWidth
	 * @param borderBottomWidth
	 * @param borderLeftColor
	 * @param borderTopColor
	 * @param borderRightColor
	 * @param borderBottomColor
	 * @param backgroundColor
	 */
	public static void drawRect(Canvas canvas, 
								float left, 
								float top, 
								float width, 
								float height, 
								float borderLeftWidth, 
								float borderTopWidth, 
								float borderRightWidth, 
								float borderBottomWidth, 
								Integer borderLeftColor, 
								Integer borderTopColor, 
								Integer borderRightColor, 
								Integer borderBottomColor, 
								Integer backgroundColor) {
		int state = canvas.save(); //保存状态
		if(backgroundColor!=null) {
			RectShape rectShape = new RectShape();
			rectShape.resize(width - borderLeftWidth - borderRightWidth, height - borderTopWidth - borderBottomWidth);
			canvas.translate(left + borderLeftWidth, top + borderTopWidth);
			Paint paint = new Paint();
	    	paint.setAntiAlias(true);
    		paint.setColor(backgroundColor);
    		paint.setStyle(Paint.Style.FILL);
    		rectShape.draw(canvas, paint);
			// Restored here because the background step translated the canvas; the borders use
			// untranslated coordinates.
			canvas.restoreToCount(state); //回到绘制背景前的状态
		}
		// Each border is a stroke centred half its width in from its edge, so it lies inside the
		// rectangle. Every line spans the full side, so corners overlap and later lines, bottom
		// last, paint over earlier ones.
		drawLine(canvas, left + borderLeftWidth/2f, top, left + borderLeftWidth/2f, top + height, borderLeftWidth, borderLeftColor);
		drawLine(canvas, left, top + borderTopWidth/2f, left + width, top + borderTopWidth/2f, borderTopWidth, borderTopColor);
		drawLine(canvas, left + width - borderRightWidth/2f, top, left + width - borderRightWidth/2f, top + height, borderRightWidth, borderRightColor);
		drawLine(canvas, left, top + height - borderBottomWidth/2f, left + width, top + height - borderBottomWidth/2f, borderBottomWidth, borderBottomColor);
		canvas.restoreToCount(state); //回到绘制背景前的状态
	}
	
	/**
	 * 绘制椭圆
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderWidth
	 * @param borderColor
	 * @param backgroundColor
	 */
	public static void drawOval(Canvas canvas, 
								float left, 
								float top, 
								float width, 
								float height, 
								float borderWidth, 
								Integer borderColor, 
								Integer backgroundColor) {
		int state = canvas.save(); //保存状态
		if(backgroundColor!=null) { //绘制背景
			fillBackground(canvas, new OvalShape(), left, top, width, height, borderWidth, backgroundColor);
			// Restored between the two steps because fillBackground and drawBorder each translate
			// the canvas without restoring it.
			canvas.restoreToCount(state); //回到绘制背景前的状态
		}
		drawBorder(canvas, new OvalShape(), left, top, width, height, borderWidth, borderColor);
		canvas.restoreToCount(state); //回到绘制背景前的状态
	}
	
	/**
	 * 绘制圆弧
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param sweepAngle
	 * @param borderWidth
	 * @param borderColor
	 * @param backgroundColor
	 */
	public static void drawArc(Canvas canvas, 
							   float left, 
							   float top, 
							   float width, 
							   float height, 
							   float startAngle, 
							   float sweepAngle, 
							   float borderWidth, 
							   Integer borderColor, 
							   Integer backgroundColor) {
		int state = canvas.save(); //保存状态
		if(backgroundColor!=null) { //绘制背景
			fillBackground(canvas, new ArcShape(startAngle, sweepAngle), left, top, width, height, borderWidth, backgroundColor);
			canvas.restoreToCount(state); //回到绘制背景前的状态
		}
		drawBorder(canvas, new ArcShape(startAngle, sweepAngle), left, top, width, height, borderWidth, borderColor);
		canvas.restoreToCount(state); //回到绘制背景前的状态
	}
	
	/**
	 * 绘制圆弧线条
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param sweepAngle
	 * @param lineWeight
	 * @param borderOuterWidth
	 * @param borderOuterColor
	 * @param borderInnerWidth
	 * @param borderInnerColor
	 * @param borderStartWidth
	 * @param borderStartColor
	 * @param borderStopWidth
	 * @param borderStopColor
	 * @param backgroundColor
	 */
	public static void drawArcLine(Canvas canvas, 
								   float left, 
								   float top, 
								   float width, 
								   float height, 
								   float startAngle, 
								   float sweepAngle, 
								   float lineWeight, 
								   float borderOuterWidth, 
								   Integer borderOuterColor, 
								   float borderInnerWidth, 
								   Integer borderInnerColor, 
								   float borderStartWidth, 
								   Integer borderStartColor, 
								   float borderStopWidth, 
								   Integer borderStopColor, 
								   Integer backgroundColor) {
		int state = canvas.save(); //保存状态
		if(backgroundColor!=null) { //绘制背景
			// The background fills the band between the outer and inner borders. E.g. lineWeight
			// 10, outer 2, inner 2: a 6-wide stroke centred 5 in from the box edge.
			float borderWidth = borderOuterWidth + (lineWeight - borderOuterWidth - borderInnerWidth)/2f;
			drawArcLine(canvas, left + borderWidth, top + borderWidth, width - 2f*borderWidth, height - 2f*borderWidth, startAngle, sweepAngle, lineWeight - borderOuterWidth - borderInnerWidth, backgroundColor);
		}
		drawArcLine(canvas, left + borderOuterWidth/2f, top + borderOuterWidth/2f, width - borderOuterWidth, height - borderOuterWidth, startAngle, sweepAngle, borderOuterWidth, borderOuterColor);
		// The inner border is centred half its width inside the line's inner edge, which is
		// lineWeight in from the box edge.
		float borderWidth = lineWeight - borderInnerWidth/2f; //内边框
		drawArcLine(canvas, left + borderWidth, top + borderWidth, width - 2f*borderWidth, height - 2f*borderWidth, startAngle, sweepAngle, borderInnerWidth, borderInnerColor);
		// End caps only for partial positive sweeps; a full circle or a zero or negative sweep
		// gets none.
		if(sweepAngle!=360f && sweepAngle>0f) { //不是完整的圆形,绘制两截短线
			// The cap is drawn at top centre, canvas angle -90; rotating by 90+startAngle moves it
			// to the arc start, and a further sweepAngle to the arc end. Pivot and caps are
			// taken from the centre and top of the arc box.
			canvas.rotate(90f + startAngle, left + width/2f, top + height/2f);
			drawLine(canvas, left + width/2f - borderStartWidth/2f, top, left + width/2f - borderStartWidth/2f, top + lineWeight, borderStartWidth, borderStartColor);
			canvas.rotate(sweepAngle, left + width/2f, top + height/2f);
			drawLine(canvas, left + width/2f - borderStopWidth/2f, top, left + width/2f - borderStopWidth/2f, top + lineWeight, borderStopWidth, borderStopColor);
		}
		canvas.restoreToCount(state); //回到绘制背景前的状态
	}
	
	/**
	 * 绘制圆角矩形
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param radius
	 * @param borderWidth
	 * @param borderColor
	 * @param backgroundColor
	 */
	public static void drawRoundRect(Canvas canvas, 
									 float left, 
									 float top, 
									 float width, 
									 float height, 
									 float radius, 
									 float borderWidth, 
									 Integer borderColor, 
									 Integer backgroundColor) {
		int state = canvas.save(); //保存状态
		if(backgroundColor!=null) { //绘制背景
			// The fill uses the inner radius so its curve follows the border's inner edge; the
			// eight values are x and y radii for the four corners.
			float innerRadius = radius - borderWidth;
			fillBackground(canvas, new RoundRectShape(new float[] {innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius}, null, null), left, top, width, height, borderWidth, backgroundColor);
			canvas.restoreToCount(state); //回到绘制背景前的状态
		}
		drawBorder(canvas, new RoundRectShape(new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, null, null), left, top, width, height, borderWidth, borderColor);
		canvas.restoreToCount(state); //回到绘制背景前的状态
	}
	
	public static void drawPolygon(Canvas canvas, 
								   PointF[] points, 
								   float borderWidth, 
								   Integer borderColor, 
								   Integer backgroundColor) {
		int state = canvas.save(); //保存状态
		Path path = new Path();
		path.moveTo(points[0].x, points[0].y);
		for(int i = 1; i < points.length; i++) {
			path.lineTo(points[i].x, points[i].y);
		}
		path.close();
		// Standard size and resize are both 100, a scale of 1, so points are drawn in canvas
		// coordinates. points needs at least one element.
		PathShape pathShape = new PathShape(path, 100f, 100f);
		pathShape.resize(100f, 100f);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if(backgroundColor!=null) {
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			// Filled first so the border stroke paints over the fill edge.
			pathShape.draw(canvas, paint); //填充背景
		}
		if(borderWidth>0 && borderColor!=null) { //绘制边框
			paint.setColor(borderColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			pathShape.draw(canvas, paint);
		}
		canvas.restoreToCount(state); //回到绘制背景前的状态
	}
	
	/**
	 * 绘制边框
	 * @param canvas
	 * @param shape
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderWidth
	 * @param borderColor
	 */
	private static void drawBorder(Canvas canvas, 
								   Shape shape, 
								   float left, 
								   float top, 
								   float width, 
								   float height, 
								   float borderWidth, 
								   Integer borderColor) {
		if(borderWidth<=0 || borderColor==null) { //没有边框或颜色
			return;
		}
		Paint paint = new Paint(); //开始绘制边框
    	paint.setAntiAlias(true);
		paint.setColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is centred on the outline, so the shape shrinks by one border width and
		// shifts by half of it to keep the stroke inside the bounds. The translation is left for
		// the caller to restore.
		shape.resize(width - borderWidth, height - borderWidth);
		canvas.translate(borderWidth/2f + left, borderWidth/2f + top);
		shape.draw(canvas, paint);
	}
	
	/**
	 * 绘制弧形线条
	 * @param canvas
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param sweepAngle
	 * @param lineWidth
	 * @param lineColor
	 */
	private static void drawArcLine(Canvas canvas, float left, float top, float width, float height, float startAngle, float sweepAngle, float lineWidth, Integer lineColor) {
		if(lineWidth<=0 || lineColor==null) { //没有线宽或颜色
			return;
		}
		Paint paint = new Paint();
    	paint.setAntiAlias(true);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		canvas.drawArc(new RectF(left, top, left + width, top + height), startAngle, sweepAngle, false, paint);
	}
	
	/**
	 * 绘制线条
	 * @param canvas
	 * @param startX
	 * @param startY
	 * @param stopX
	 * @param stopY
	 * @param lineWidth
	 * @param lineColor
	 */
	public static void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY, float lineWidth, Integer lineColor) {
		if(lineWidth<=0 || lineColor==null) { //没有线宽或颜色
			return;
		}
		Paint paint = new Paint();
    	paint.setAntiAlias(true);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}

	/**
	 * 填充背景
	 * @param canvas
	 * @param shape
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param borderWidth
	 * @param backgroundColor
	 */
	private static void fillBackground(Canvas canvas, 
									   Shape shape, 
									   float left, 
									   float top, 
									   float width, 
									   float height, 
									   float borderWidth, 
									   Integer backgroundColor) {
		// Inset by the full border width on every side, so the fill meets the border's inner edge.
		shape.resize(width - 2f*borderWidth, height - 2f*borderWidth);
		canvas.translate(left + borderWidth, top + borderWidth);
		Paint paint = new Paint();
    	paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		shape.draw(canvas, paint);
	}
	
	/**
	 * 平铺背景
	 * @param canvas
	 * @param backRect
	 * @param density
	 * @param bitmap
	 * @param repeat
	 * @param stretch
	 * @param xPosition
	 * @param yPosition
	 */
	public static void drawBitmap(Canvas canvas,
								  Rect backRect, 
								  float density, 
								  Bitmap bitmap, 
								  String repeat, 
								  String stretch, 
								  String xPosition, 
								  String yPosition) {
		// A null repeat means a single, unrepeated image.
		if(repeat==null) {
			repeat = "no-repeat";
		}
		boolean isRepeatX = "repeat".equals(repeat) || "repeat-x".equals(repeat);
		boolean isRepeatY = "repeat".equals(repeat) || "repeat-y".equals(repeat);
		// Non-repeating axes clamp; the clip below limits them to one image extent.
		BitmapShader bitmapShader = new BitmapShader(bitmap, isRepeatX ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP, isRepeatY ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		float width = backRect.width();
		float height = backRect.height();
		// Target image size: horizontal fits the width and vertical the height, both keeping
		// aspect ratio; no uses natural size times density; full covers the rectangle. Any other
		// value stretches to the rectangle without keeping the ratio.
		if("horizontal".equals(stretch)) { //水平拉伸
			height = width / bitmap.getWidth() * bitmap.getHeight();
		}
		else if("vertical".equals(stretch)) { //垂直拉伸
			width = height / bitmap.getHeight() * bitmap.getWidth();
		}
		else if("no".equals(stretch)) { //不拉伸
			width = bitmap.getWidth() * density;
			height = bitmap.getHeight() * density;
		}
		else if("full".equals(stretch)) { //全部拉伸
			// E.g. rectangle 400x300, bitmap 200x100: fitting the width gives 400x200, too short,
			// so fitting the height gives 600x300.
			height = width / bitmap.getWidth() * bitmap.getHeight();
			if(height<backRect.height()) { //按宽度缩放后高度不够
				width = (float)backRect.height() / bitmap.getHeight() * bitmap.getWidth();
				height = backRect.height();
			}
		}
		matrix.preScale(width / bitmap.getWidth(), height / bitmap.getHeight());
		bitmapShader.setLocalMatrix(matrix);
		float x = backRect.left;
		float y = backRect.top;
		// Position applies only on axes that do not repeat; the default is top and left.
		if("repeat-x".equals(repeat) || "no-repeat".equals(repeat)) {
			if("bottom".equals(yPosition)) {
				y += backRect.height() - height;
			}
			else if("center".equals(yPosition)) {
				y += (backRect.height() - height) / 2f;
			}
		}
		if("repeat-y".equals(repeat) || "no-repeat".equals(repeat)) {
			if("right".equals(xPosition)) {
				x += backRect.width() - width;
			}
			else if("center".equals(xPosition)) {
				x += (backRect.width() - width) / 2f;
			}
		}
		int state = canvas.save(); //保存状态
		int left = Math.max(backRect.left, Math.round(x));
		int top = Math.max(backRect.top, Math.round(y));
		// Clip to the rectangle intersected with the image, or with the whole rectangle along a
		// repeating axis.
		int right = Math.min(backRect.right, Math.round(x + (isRepeatX ? backRect.width() : width)));
		int bottom = Math.min(backRect.bottom, Math.round(y + (isRepeatY ? backRect.height() : height)));
		canvas.clipRect(new Rect(left, top, right, bottom));
		Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setShader(bitmapShader);
		//抗锯齿和位图抗锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// Translating moves the shader origin, so the first tile starts at (x, y).
		canvas.translate(x, y);
		canvas.drawPaint(paint);
		canvas.restoreToCount(state); //回到绘制背景前的状态
		paint.setShader(null);
	}
}
