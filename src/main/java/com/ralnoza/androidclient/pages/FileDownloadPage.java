/*
 * Shows a file's name, size and icon and lets the user download it, cancel the download, or open
 * the cached copy. init reads fileName and url from the page parameters and asks the data service
 * whether a cached file already exists for the url. As child views initialise, it fills their text
 * or icon, keeps references to the buttons and progress views, and sets each one's starting
 * visibility. onClick dispatches by link name: downloadFile opens a binary request whose callback
 * posts progress to Environment.handler, showDownloadViews switches the controls between idle,
 * downloading and finished states, and cancelDownloadFile sets the flag that the running callback
 * checks.
 */
package com.ralnoza.androidclient.pages;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import org.json.JSONObject;

/**
 * 文件下载面板
 *
 */
public class FileDownloadPage extends Page {

	private String url;
	/**
	 * downloadFile installs a fresh array here for each download, and cancelDownloadFile sets
	 * element 0 of whichever array was installed last.
	 */
	private boolean[] cancelDownload = new boolean[1]; //当前下载的取消标志,每次下载一个
	private View downloadButton; //"下载"按钮
	private View cancelDownloadButton; //"取消下载"按钮
	private View openButton; //"打开"按钮
	private Progress downloadProgress; //下载进度条
	private TextView downloadProgressText; //下载进度文本
	private TextView downloadSpeed; //下载速度
	
	public FileDownloadPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}
	
	public void init(Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		final String fileName = (String)getParameters().get("fileName");
		url = (String)getParameters().get("url");
		final boolean cached = ServiceFactory.getDataService().getCachedFile(url)!=null; //文件是否已缓存
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			public boolean onInitChildView(View view) throws Exception {
				super.onInitChildView(view);
				String linkName = JSONUtils.getString(view.getElementDefinition(), "linkName");
				String fieldName = JSONUtils.getString(view.getElementDefinition(), "fieldName");
				if("name".equals(fieldName)) {
					JSONUtils.setString(view.getElementDefinition(), "text", fileName);
				}
				else if("size".equals(fieldName)) {
					// The size text comes from the url's mobile.fileSize query parameter; if the
					// parameter is absent it is 0.
					JSONUtils.setString(view.getElementDefinition(), "text", StringUtils.getFileSize(StringUtils.getQueryParameterLongValue(FileDownloadPage.this.url, "mobile.fileSize", 0)));
				}
				else if("icon".equals(fieldName)) {
					JSONUtils.setString(view.getElementDefinition(), "src", ServiceFactory.getFileSystemService().getFileIconURL(fileName, false));
				}
				else if("downloadSpeed".equals(fieldName)) {
					downloadSpeed = (TextView)view;
					view.getStyleSheet().setVisibility("gone");
				}
				else if("downloadProgress".equals(fieldName)) {
					view.getStyleSheet().setVisibility("gone");
					// A downloadProgress field may be either a progress bar or a text view, so
					// both references can be filled from separate elements.
					if(view instanceof Progress) {
						downloadProgress = (Progress)view;
					}
					else {
						downloadProgressText = (TextView)view;
					}
				}
				else if("下载".equals(linkName)) {
					downloadButton = view;
					view.getStyleSheet().setVisibility(!cached ? "visible" : "gone"); //没有缓存的文件才显示,已缓存的文件显示"打开"按钮
				}
				else if("取消下载".equals(linkName)) {
					cancelDownloadButton = view;
					view.getStyleSheet().setVisibility("gone");
				}
				else if("打开".equals(linkName)) {
					openButton = view;
					view.getStyleSheet().setVisibility(cached ? "visible" : "gone"); //文件已缓存,显示"打开"按钮
				}
				return true;
			}
		});
	}
	
	/**
	 * 响应按钮点击
	 * @param view
	 * @param execute
	 * @throws Exception
	 */
	public void onClick(View view, String execute) throws Exception {
		// Only the three download link names are handled here; any other link goes to the
		// superclass.
		String linkName = JSONUtils.getString(view.getElementDefinition(), "linkName");
		if("下载".equals(linkName)) {
			downloadFile();
		}
		else if("取消下载".equals(linkName)) {
			cancelDownloadFile();
		}
		else if("打开".equals(linkName)) {
			openFile();
		}
		else {
			super.onClick(view, execute);
		}
	}
	
	/**
	 * 下载文件
	 */
	private void downloadFile() throws Exception {
		// Each download has its own flag, so a new download neither is stopped by an earlier cancel
		// nor lets the cancelled request resume.
		final boolean[] cancelled = cancelDownload = new boolean[1];
		// Hides the download button and shows the progress, speed and cancel views before the
		// request starts.
		showDownloadViews(false, true);
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.BINARY, true, false, true, 0, 0, new DataService.DataServiceCallback() {
			public boolean onResponsing(final HttpUtils.HttpResponse httpResponse, final byte[] data, final int dataLen, final int fileSize, final int completed, final int speed) throws Exception {
				// The cancel flag is checked before anything else, so a cancelled download returns
				// false on its next chunk and shows no further progress.
				if(cancelled[0] || !super.onResponsing(httpResponse, data, dataLen, fileSize, completed, speed)) {
					return false;
				}
				// The view updates are posted to Environment.handler rather than made directly
				// inside the response callback.
				Environment.handler.post(new Runnable() {
					public void run() {
						if(downloadProgress!=null) {
							downloadProgress.setProgress(1f * completed / fileSize, false);
						}
						if(downloadProgressText!=null) {
							// Percentage with one decimal: completed 1 of fileSize 3 gives 1000/3
							// = 333.3, rounded to 333, divided by 10 gives "33.3%".
							downloadProgressText.setText(Math.round(1f * completed * 1000 / fileSize) / 10f + "%", true);
						}
						if(downloadSpeed!=null) {
							downloadSpeed.setText(StringUtils.getFileSize(speed) + "/s", true);
						}
					}
				});
				return true;
			}
			public void onResponseComplete(HttpUtils.HttpResponse httpResponse) throws Exception{
				super.onResponseComplete(httpResponse);
				// (success, not downloading) leaves only the open button visible.
				showDownloadViews(true, false);
			}
			public boolean onFailed(HttpUtils.HttpResponse httpResponse, String error) throws Exception{
				// On failure the download button comes back so the user can retry.
				showDownloadViews(false, false);
				return super.onFailed(httpResponse, error);
			}
		});
	}
	
	/**
	 * The download button shows only when neither flag is set; progress, speed and cancel show
	 * only while downloading; open shows only on success. Each call also resets the progress bar
	 * to 0.
	 */
	private void showDownloadViews(final boolean success, final boolean downloading) {
		Environment.handler.post(new Runnable() {
			public void run() {
				downloadButton.getView().setVisibility(success || downloading ? android.view.View.GONE : android.view.View.VISIBLE);
				if(downloadProgress!=null) {
					downloadProgress.setVisibility(!downloading ? android.view.View.GONE : android.view.View.VISIBLE);
					downloadProgress.setProgress(0f, false);
				}
				if(downloadProgressText!=null) {
					downloadProgressText.setVisibility(!downloading ? android.view.View.GONE : android.view.View.VISIBLE);
				}
				if(downloadSpeed!=null) {
					downloadSpeed.setVisibility(!downloading ? android.view.View.GONE : android.view.View.VISIBLE);
				}
				if(cancelDownloadButton!=null) {
					cancelDownloadButton.setVisibility(!downloading ? android.view.View.GONE : android.view.View.VISIBLE);
				}
				if(openButton!=null) {
					openButton.setVisibility(!success ? android.view.View.GONE : android.view.View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * 取消下载文件
	 * @throws Exception
	 */
	private void cancelDownloadFile() throws Exception {
		// Only the flag and the views change here; the request itself sees the flag when its next
		// chunk arrives.
		cancelDownload[0] = true;
		showDownloadViews(false, false);
	}
	
	/**
	 * 打开文件
	 * @throws Exception
	 */
	private void openFile() throws Exception {
		// Opens the file that the data service has cached for this url.
		ServiceFactory.getFileSystemService().openFile(getActivity(), ServiceFactory.getDataService().getCachedFile(url));
	}
}
