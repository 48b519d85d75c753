/*
 * Launches the device camera to take a photo into a given file path and reports success through a
 * callback. takePhoto registers a media-store image entry for the path, hands its URI to the
 * camera and calls the callback only on RESULT_OK.
 */
package com.ralnoza.androidclient.services;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.pages.Page;

public class HardwareService {
	protected AndroidClient androidClient;
	
	public interface TakePhotoCallback {
		void onPhotoCaptured(String filePath) throws Exception;	
	}
	
	public HardwareService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 拍照
	 * @param activity
	 * @param filePath
	 * @param callback
	 * @throws Exception
	 */
	public void takePhoto(Activity activity, final String filePath, final TakePhotoCallback callback) throws Exception  {
		final Intent startCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// No activity can handle the capture intent, so the user gets a toast and the callback
		// never fires.
		if(startCameraIntent.resolveActivity(activity.getPackageManager())==null ){
			//操作失败
			androidClient.showToast("操作失败");
			return;
		}
		ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The camera app writes into the inserted row's URI, not into the raw path.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        startCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(startCameraIntent, 0, new Activity.FinishListener(){
			@Override
			public void onFinish(Page finishedPage, int requestCode, int resultCode, Intent data) throws Exception {
				if(resultCode==Activity.RESULT_OK) {
					callback.onPhotoCaptured(filePath);
				}
			}			
		});
	}
}
