/*
 * Helpers for working with files: looking up icon URLs, opening files in an outside app and
 * starting the file, folder and image selection pages. getFileIconURL matches a name against an
 * icon list that is loaded once and cached. openFile copies an AssetFile into the external temp
 * directory and then starts an ACTION_VIEW intent for the copy, first checking that some app can
 * handle it. The select and save methods all go through openFileSelectPage, which starts a page
 * with the given parameters. When that page returns RESULT_OK, the selected files string goes to
 * the listener.
 */
package com.ralnoza.androidclient.services;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileSystemService {
	protected AndroidClient androidClient;
	/**
	 * Loaded on first use and kept for the life of this object; an empty array stands in if the
	 * listing returns null.
	 */
	private JSONArray fileIcons = null;
	
	/**
	 * @param androidClient
	 */
	public FileSystemService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 获取文件图标URL
	 * @param fileName
	 * @param isFolder
	 * @return
	 * @throws Exception
	 */
	public String getFileIconURL(String fileName, boolean isFolder) throws Exception {
		if(fileIcons==null) {
			fileIcons = ServiceFactory.getPageService().listFiles("fileIcons");
		}
		// Because the empty array replaces null, listFiles is not called again after a null
		// result.
		if(fileIcons==null) {
			fileIcons = new JSONArray();
		}
		// Folders are matched by their own name and files by their extension; a missing or empty
		// value becomes "file".
		String iconExtensionName = isFolder ? fileName : FileUtils.getExtensionName(fileName); //文件扩展名
		if(iconExtensionName==null || iconExtensionName.equals("")) {
			iconExtensionName = "file";
		}
		// Lower-cased and ending in '.', so "Report.PDF" becomes "pdf." and matches an icon named
		// "pdf.png" but not "pdfx.png".
		iconExtensionName = iconExtensionName.toLowerCase() + ".";
		String defaultURL = null; //默认URL
		for(int i=0; i<fileIcons.length(); i++) {
			JSONObject fileIcon = JSONUtils.getJSONObject(fileIcons, i);
			String extensionName = JSONUtils.getString(fileIcon, "name");
			if(extensionName.startsWith(iconExtensionName)) {
				// The first match in array order wins.
				return JSONUtils.getString(fileIcon, "url");
			}
			// The first "file." icon seen is kept as a fallback; the method returns null if the
			// list has no match and no such entry.
			if(defaultURL==null && extensionName.startsWith("file.")) { //file.*为默认图标
				defaultURL = JSONUtils.getString(fileIcon, "url");
			}
		}
		return defaultURL;
	}
	
	/**
	 * 打开文件
	 * @param activity
	 * @param assetFile
	 */
	public void openFile(Activity activity, AssetFile assetFile) {
		File file = new File(Environment.externalFilePath);
		// Stops early if the temp directory is missing and cannot be created.
		if(!file.exists() && !file.mkdirs()) {
			androidClient.showToast("无法创建对外临时目录");
			return;
		}
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		String tempURL = null; 
		try {
			// Path and file name are joined directly; FileOutputStream replaces any earlier copy
			// with the same name.
			tempURL = Environment.externalFilePath + assetFile.getFileName();
			inputStream = assetFile.getInputStream();
			outputStream = new FileOutputStream(tempURL);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1.
			while((len = inputStream.read(buffer, 0, buffer.length))!=-1) {
				outputStream.write(buffer, 0, len);
			}
			// Both streams are closed before the viewer starts, so the copy is fully written.
			inputStream.close();
			outputStream.close();
			openFile(activity, tempURL, assetFile.getMimeType(), null);
		}
		catch (Throwable th) {
			Log.e("FileSystemService", "openFile", th);
			androidClient.showToast("打开文件时出错");
			// On failure both streams are closed quietly; the partial copy is deleted only if its
			// output stream was opened.
			if(inputStream!=null) {
				try {
					inputStream.close();
				}
				catch(Throwable e){
				}
			}
			if(outputStream!=null) {
				try {
					outputStream.close();
					FileUtils.deleteFile(tempURL);
				}
				catch(Throwable e){
				}
			}
		}
	}
	
	/**
	 * 打开文件
	 * @param activity
	 * @param fileURL
	 * @param mime
	 * @param parameters
	 */
	public void openFile(Activity activity, String fileURL, String mime, Bundle parameters) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(fileURL));
		intent.setDataAndType(uri, mime);
		if(parameters!=null) {
			intent.putExtras(parameters);
		}
		// Checks that some app can handle the intent before calling startActivity; if none can, a
		// toast is shown instead.
		List<ResolveInfo> activities = androidClient.getPackageManager().queryIntentActivities(intent, 0);
		if(activities==null || activities.size()==0) {
			androidClient.showToast("找不到打开文件的应用程序");
			return;
		}
		activity.startActivity(intent);
	}
	
	/**
	 * 选择文件
	 * @param activity
	 * @param path
	 * @param multiSelect
	 * @param fileExtension
	 * @param fileSelectListener
	 * @throws Exception
	 */
	public void selectFile(Activity activity, String path, boolean multiSelect, String fileExtension, FileSelectListener fileSelectListener) throws Exception {
		openFileSelectPage(activity, path, multiSelect, "fileSelect", fileExtension, 0, fileSelectListener);
	}
	
	/**
	 * 保存文件
	 * @param activity
	 * @param path
	 * @param fileSize
	 * @param fileExtension
	 * @param fileSelectListener
	 * @throws Exception
	 */
	public void saveFile(Activity activity, String path, long fileSize, String fileExtension, FileSelectListener fileSelectListener) throws Exception {
		// Saving always uses single selection and passes the expected file size.
		openFileSelectPage(activity, path, false, "fileSave", fileExtension, fileSize, fileSelectListener);		
	}
	
	/**
	 * 选择文件夹
	 * @param activity
	 * @param path
	 * @param multiSelect
	 * @param fileSelectListener
	 * @throws Exception
	 */
	public void selectFolder(Activity activity, String path, boolean multiSelect, FileSelectListener fileSelectListener) throws Exception {
		openFileSelectPage(activity, path, multiSelect, "folderSelect", null, 0, fileSelectListener);
	}
	
	/**
	 * 选择图片
	 * @param activity
	 * @param path
	 * @param multiSelect
	 * @param fileSelectListener
	 * @throws Exception
	 */
	public void selectImage(Activity activity, String path, boolean multiSelect, FileSelectListener fileSelectListener) throws Exception {
		// The filter string has the form label|patterns|, with patterns separated by ';'.
		openFileSelectPage(activity, path, multiSelect, "imageSelect", "所有图片|*.jpg;*.jpeg;*.jpe;*.bmp;*.gif;*.png|", 0, fileSelectListener);
	}
	
	/**
	 * 打开文件选择界面
	 * @param activity
	 * @param path
	 * @param multiSelect
	 * @param type
	 * @param fileExtension
	 * @param fileSize
	 * @param fileSelectListener
	 * @throws Exception
	 */
	private void openFileSelectPage(Activity activity, String path, boolean multiSelect, String type, String fileExtension, long fileSize, final FileSelectListener fileSelectListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("path", path);
		parameters.put("multiSelect", multiSelect);
		parameters.put("type", type);
		parameters.put("fileExtension", fileExtension);
		parameters.put("fileSize", fileSize);
		// Folder selection reuses the fileSelect page; other types open a page of their own name,
		// e.g. "fileSave" opens mobile/fileSave.shtml.
		activity.startActivity(Environment.contextPath + "/mobile/" + (("folderSelect".equals(type) ? "fileSelect" : type)) + ".shtml", false, false, false, parameters, new Activity.FinishListener() {
			public void onFinish(final Page finishedPage, int requestCode, int resultCode, Intent data) throws Exception {
				// Only RESULT_OK reaches the listener; a cancelled page calls nothing.
				if(resultCode==android.app.Activity.RESULT_OK) {
					Environment.handler.postDelayed(new Runnable() {
						public void run() {
							try {
								// The selection comes back as one string from the page's
								// "selectedFiles" parameter and is passed on as is.
								fileSelectListener.onSelect((String)finishedPage.getParameter("selectedFiles"));
							}
							catch (Throwable th) {
								Log.e("FileSystemService", "openFileSelectPage", th);
							}
						}
					}, 20);
				}
			}
		});
	}
	
	public interface FileSelectListener {
		public void onSelect(String selectedFiles) throws Exception;
	}
}
