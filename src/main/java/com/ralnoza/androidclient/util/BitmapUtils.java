/*
 * Reads image sizes and decoded bitmaps from an AssetFile, and looks up MediaStore thumbnails by
 * file path. readBitmap first decodes only the bounds and picks a sample size with
 * calculateInSampleSize. For large reductions it tries getThumbnail, which resolves the media row
 * through getThumbnailId before asking MediaStore. Failures are logged or swallowed and reported
 * as null.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ralnoza.androidclient.model.Size;

import java.io.InputStream;

public class BitmapUtils {

	/**
	 * 获取位图尺寸
	 * @param context
	 * @param file
	 * @return
	 */
	public static Size getBitmapSize(Context context, AssetFile file) {
		// Stays null if getInputStream fails; the close in finally then throws, and that exception
		// is ignored.
		InputStream inputStream = null;
		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); 
			// Only outWidth and outHeight are filled in; no pixels are allocated.
			bitmapOptions.inJustDecodeBounds = true; //为了读到图片高度宽度等参数,但是最记住设回false
			
			inputStream = file.getInputStream();
			BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
			return new Size(bitmapOptions.outWidth, bitmapOptions.outHeight);
		}
		catch (Throwable e) {
			Log.e("BitmapUtils", "getBitmapSize", e);
		}
		finally {
			try {
				inputStream.close();
			}
			catch (Throwable e) {
			}
		}
		return null;
	}
	
	/**
	 * 读取位图
	 * @param context
	 * @param file
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
    public static Bitmap readBitmap(Context context, AssetFile file, int maxWidth, int maxHeight) {
		InputStream inputStream = null;
		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); 
			bitmapOptions.inJustDecodeBounds = true; //为了读到图片高度宽度等参数,但是最记住设回false
			
			inputStream = file.getInputStream();
			BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
			// The bounds pass has consumed this stream, so the full decode below opens a fresh
			// one.
			inputStream.close();
			
			bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions.outWidth, bitmapOptions.outHeight, maxWidth, maxHeight);
			Bitmap bitmap;
			// A reduction of 4 or more on a file with an extension first tries the smaller
			// MediaStore thumbnail. It falls through to a full decode when that returns null.
			if (bitmapOptions.inSampleSize >= 4 && !"".equals(FileUtils.getExtensionName(file.getRealPath()))) {
				bitmap = getThumbnail(context, file.getRealPath(), false, maxWidth, maxHeight);
				if (bitmap != null) {
					return bitmap;
				}
			}
			bitmapOptions.inJustDecodeBounds = false;	//读out而不是in
			inputStream = file.getInputStream();
            return BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
		}
		catch (Throwable e) {
			Log.e("BitmapUtils", "readBitmap", e);
		}
		finally {
			try {
				inputStream.close();
			}
			catch (Throwable e) {
			}
		}
		return null;
    }
    
    /**
     * Returns 1 if the image already fits. Otherwise it returns the larger axis ratio, rounded up
     * when its fraction is at least 0.4. For example, 4000x3000 into 1000x1000 gives max(4, 3) = 4
     * and (int)4.6 = 4, while 1500x800 gives 1.5 and (int)2.1 = 2.
     */
    private static int calculateInSampleSize(int realWidth, int realHeight, int maxWidth, int maxHeight) {
		if (realWidth <= maxWidth && realHeight <= maxHeight) {
			return 1;
		}
		float widthScale = ((float)realWidth) / maxWidth;
		float heightScale = ((float)realHeight) / maxHeight;
		float scale = Math.max(widthScale, heightScale);
		return (int)(scale + 0.6);
    }
	
	/**
	 * 判断图片或视频是否有缩略图
	 * @param context
	 * @param realFilePath
	 * @param isVideo
	 * @return
	 */
	public static boolean hasThumbnail(Context context, String realFilePath, boolean isVideo) {
		return getThumbnailId(context, realFilePath, isVideo)!=null;
	}
	
	/**
	 * 获取图片或视频缩略图
	 * @param context
	 * @param realFilePath
	 * @param isVideo
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static Bitmap getThumbnail(Context context, String realFilePath, boolean isVideo, int maxWidth, int maxHeight) {
		Long thumbnailId = getThumbnailId(context, realFilePath, isVideo);
		if (thumbnailId==null) {
			return null;
		}
		// The larger bound picks the thumbnail kind: 48dp or less selects MICRO_KIND, and anything
		// larger selects MINI_KIND.
		int width = Math.max(maxWidth, maxHeight);
		try {
			if (isVideo) {
				int kind = width<=DimensionUtils.dp2px(context, 48) ? MediaStore.Video.Thumbnails.MICRO_KIND : MediaStore.Video.Thumbnails.MINI_KIND;
				Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId.longValue(), kind, null);
				int inSampleSize = calculateInSampleSize(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
				// Only a reduction greater than 2 is worth recycling the first thumbnail and
				// fetching it again with inSampleSize set.
				if (inSampleSize > 2) {
					bitmap.recycle();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = inSampleSize;
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId.longValue(), kind, options);
				}
				return bitmap;
			}
			else {
				int kind = width<=DimensionUtils.dp2px(context, 48) ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId.longValue(), kind, null);
				int inSampleSize = calculateInSampleSize(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
				if (inSampleSize > 2) {
					bitmap.recycle();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = inSampleSize;
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId.longValue(), kind, options);
				}
				return bitmap;
			}
		}
		catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Finds the MediaStore _id of the first row whose _data column equals the path. That id is
	 * what getThumbnail takes. With no match, getLong on the empty cursor throws, and the method
	 * returns null.
	 */
	private static Long getThumbnailId(Context context, String realFilePath, boolean isVideo) {
		Cursor cursor = null;
		try {
			Uri url = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver()
        			.query(url, null, "_data=?", new String[] {realFilePath}, null);
	        cursor.moveToFirst();
	        return cursor.getLong(cursor.getColumnIndex("_id"));
		}
		catch (Throwable e) {
			return null;
		}
		finally {
			// The cursor is null if the query threw, so this close may fail, and that failure is
			// ignored.
			try {
				cursor.close();
			}
			catch (Throwable e) {
			}
		}
	}
}
