/*
 * Draws the text once, centred and turned 30 degrees anticlockwise, on a transparent bitmap whose
 * size and font size are given in dp. It then wraps that bitmap in a drawable that repeats it on
 * both axes, so the caller gets a tiled watermark for a background of any size.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * 水印工具
 *
 */
public class WatermarkUtils {
	
	/**
	 * 生成文字水印(平铺重复的文字, 背景透明)
	 * @param context
	 * @param text 水印文字
	 * @param color 文字颜色
	 * @param fontSize 字号(dp)
	 * @param alpha 文字透明度(0~255)
	 * @param width 每块水印的宽度(dp)
	 * @param height 每块水印的高度(dp)
	 * @return
	 */
	public static BitmapDrawable generateTextWatermarkDrawable(Context context, String text, int color, int fontSize, int alpha, int width, int height) {
		int bitmapWidth = DimensionUtils.dp2px(context, width);
		int bitmapHeight = DimensionUtils.dp2px(context, height);
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// setAlpha has to come after setColor, because setColor also sets the alpha from the
		// colour and would overwrite the alpha argument.
		paint.setAlpha(alpha);
		paint.setTextSize(DimensionUtils.dp2px(context, fontSize));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(1, 1, 1, Color.argb(alpha, 0, 0, 0)); //深色阴影, 使浅色文字在白色背景上也可见
		canvas.rotate(-30, bitmapWidth / 2f, bitmapHeight / 2f); //倾斜30度
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// far enough to centre the glyphs. With an ascent of -30 and a descent of 8, the baseline
		// lands 11 px below the centre.
		canvas.drawText(text, bitmapWidth / 2f, bitmapHeight / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}
}
