/*
 * Runs one server-defined Page per activity instance. onCreate checks runtime permissions,
 * resolves the Page named by the launching intent, builds its PageView, and finds an optional
 * pageLoadProgress bar that later loads report into. Navigation works in two steps:
 * startActivity(String...) turns a URL into a downloaded Page, then startActivity(Page...)
 * launches a new Activity or TransparentActivity carrying the page id. Both steps share the static
 * Environment.histories list, where an entry with a null url marks an activity opened on top of
 * another; back() and finish() pop entries relative to those markers. onFinishListener and
 * newActivityLoading let only one navigation be pending at a time, and the orientation methods
 * combine a sensor listener with page or app orientation preferences.
 */
package com.ralnoza.androidclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.recordlists.SystemMessages;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.PageService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.util.WatermarkUtils;
import com.ralnoza.androidclient.view.Count;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.RecordList;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * Each instance owns exactly one Page and its PageView; other pages are reached by launching new
 * instances rather than swapping content in place.
 */
public class Activity extends FragmentActivity {
	/**
	 * Single-shot callback: onActivityResult calls it once with the page stored under
	 * page.openedPage and then drops it, so a new navigation can start.
	 */
	public interface FinishListener {
		public abstract void onFinish(Page page, int requestCode, int resultCode, Intent data) throws Exception;
	}
	
	/**
	 * Any status other than normal makes finish skip the unlock request, and lets a no-animation
	 * replacement still mark the new page as animatable.
	 */
	private final int STATUS_NORMAL = 0;
	private final int STATUS_REFRESHED = 1;
	private final int STATUS_SUBMITTED = 2;
	private int status = STATUS_NORMAL;
	/**
	 * True between onStop and the next onResume; while set, refreshActivity stores the page in
	 * pageToRefresh instead of launching it.
	 */
	private boolean stopping = false; //正在停止
	private Page pageToRefresh = null; //准备刷新的页面
	private FinishListener onFinishListener;
	private List<ActivityEventListener> activityEventListeners;
	private Page page;
	private PageView pageView;
	private Map<String, StyleSheet> cachedStyleSheets;
	private RecordList systemMessages;
	private List<Count> unreadMessagesCounts;
	/**
	 * Set by getScreenOrientation: true when the display is taller than wide at rotation 0 or 180,
	 * or wider than tall at 90 or 270.
	 */
	private boolean naturalPortrait;
	private int deviceOrientation;
	/**
	 * -1 means the page asked for nothing; setRequestedOrientation(boolean) stores 2 when the
	 * requested axis differs from the natural one and 1 otherwise, and 2 is passed on as the
	 * landscape flag.
	 */
	private int requestedOrientation = -1;
	private OrientationEventListener orientationEventListener; //方向监听
	/**
	 * Cleared by the first onResume, so only later resumes refresh the unread message counts.
	 */
	private boolean isNew = true;
	/**
	 * Latched to true by canBack(); once set, BACK calls back() even when this activity is the
	 * task root.
	 */
	private boolean canBack = false;
	private Progress pageLoadProgress;
	
	//动态申请权限
	protected String[] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE, //存储路径使用sd卡，需要动态申请读写权限
            Manifest.permission.INTERNET,  //应用联网
            Manifest.permission.CAMERA, //拍照	
    };
	
	/**
	 * Passed to requestPermissions; onRequestPermissionsResult rechecks the grants without looking
	 * at this code.
	 */
	protected int requestPermissionsCode = 1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The first check also asks the system for every permission. The user's answer comes to
		// onRequestPermissionsResult, which opens the activity again or ends the app.
		if(!checkPermissions(true)) {
			return;
		}
		try {
			long dateTime = System.currentTimeMillis();
			//根据屏幕方向设置页面方向
			deviceOrientation = getScreenOrientation();
			// getScreenOrientation above also sets naturalPortrait, which this call and the
			// listener's degree mapping rely on, so it has to run first.
			onOrientationChanged(deviceOrientation);
			orientationEventListener = new OrientationEventListener(this) {
				public void onOrientationChanged(int orientation) {
					// The listener reports raw sensor degrees; getDeviceOrientation turns them
					// into an ActivityInfo orientation constant before the shared handler applies
					// the page's preference.
					Activity.this.onOrientationChanged(getDeviceOrientation(orientation));
				}
			};
			orientationEventListener.enable(); //在onDestroy中停止
			page = ServiceFactory.getPageService().getPage(getIntent());
			// With no page, finish() falls straight through to the framework finish because the
			// page field is still null.
			if(page==null) {
				finish();
				return;
			}
			pageView = new PageView(this, page.getPageDefinition());
			page.init(this, pageView);
			pageView.initView(-1);
			//获取页面加载进度条
			pageView.traversalChildView(new View.TraversalViewCallback() {
				public boolean processView(View view) throws Exception {
					if(pageLoadProgress==null && view instanceof Progress && "pageLoadProgress".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) {
						pageLoadProgress = (Progress)view;
						pageLoadProgress.setVisibility(android.view.View.GONE);
					}
					return pageLoadProgress != null;
				}
			});
			setContentView(pageView.getView());
			// Runs after setContentView, so the page's hook sees a view already attached to the
			// window.
			page.onPageCreated(this, pageView);
			Log.i("Activity", "create activity use " + (System.currentTimeMillis() - dateTime) + "ms.");
			setPageWatermark();
		}
		catch(Throwable e) {
			Log.e("Activity", "onCreate", e);
		}
	}
	
	/**
	 * 权限申请的应答
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Rechecks without prompting: if any non-camera permission is still missing, the app
		// finishes and the process exits; otherwise the same intent is restarted so onCreate gets
		// past the check.
		if(!checkPermissions(false)) {
			finish();
			onDestroy();
			System.exit(0);
			return;
		}
		//已允许, 重新打开页面
		startActivity(getIntent());
		finish();
	}
	
	/**
	 * 检查应用忽略电池优化
	 */
	protected static void isIgnoreBatteryOption(Activity activity) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        PowerManager powerManager = null;
			try {
				Intent intent = new Intent();
				String packageName = activity.getPackageName();
				powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
				boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
				if (!isIgnoring) {
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					activity.startActivityForResult(intent, 0);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * 动态申请权限
	 */
	protected boolean checkPermissions(boolean needRequest){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int index = 0; permissions != null && index < permissions.length; index++) {
                if (checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                    //判断请求权限是否已有权限
                    //没有权限
                    if (needRequest) {
                        //申请权限
                        requestPermissions(permissions, requestPermissionsCode);
                    }
                    if (!Manifest.permission.CAMERA.equals(permissions[index])) {//摄像头权限的单独处理
                    	return false;
                    }
                }
            }
        }
        return true;
	}
	
	/**
	 * Sets a background watermark only for pages with a URL that are outside /mobile/, or that are
	 * the /mobile/app.shtml page, and only when a user name is known. The name is tiled in white
	 * as the window background.
	 */
	private void setPageWatermark() {
		if(page.getUrl()==null || page.getUrl().isEmpty()) {
			return;
		}
		if(page.getUrl().indexOf("/mobile/")!=-1 && page.getUrl().indexOf("/mobile/app.shtml")==-1) {
			return;
		}
		String userName = ServiceFactory.getSessionService().getUserName();
		if(userName==null || userName.isEmpty()) {
			return;
		}
		BitmapDrawable bitmapDrawable = WatermarkUtils.generateTextWatermarkDrawable(getApplicationContext(), userName, Color.WHITE, 40, 70, 350, 350);
		getWindow().setBackgroundDrawable(bitmapDrawable);
	}
	
	/**
	 * Hands the listener the page that startActivity(Page) recorded as page.openedPage, then
	 * clears that link.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(onFinishListener!=null) {
			try {
				onFinishListener.onFinish((Page)page.getParameter("page.openedPage"), requestCode, resultCode, data);
				page.setParameter("page.openedPage", null);
			}
			catch (Throwable e) {
				Log.e("Activity", "onFinish", e);
			}
			// Cleared even when onFinish throws, otherwise startActivity would ignore every later
			// navigation from this activity.
			onFinishListener = null;
		}
	}
	
	/**
	 * Set while a URL is being downloaded and turned into a page, so repeated taps don't open the
	 * page twice.
	 */
	private boolean newActivityLoading = false;
	/**
	 * 打开页面
	 */
	public void startActivity(String url, boolean replaceCurrentActivity, boolean noAnimation, boolean transparent, Map<String, Object> parameters, final FinishListener onFinishListener) throws Exception {
		// Only one page open may be in flight at a time. The flag is reset in onResume, in
		// onFailed, on an answer without a page, and when startActivity(Page) bails out.
		if(this.onFinishListener!=null || newActivityLoading) {
			return;
		}
		newActivityLoading = true;
		// Works on a copy so the url and fileName entries added below never change the caller's
		// map; a null parameters argument becomes an empty map.
		final Map<String, Object> map = parameters==null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(parameters);
		//外部URL支持
		int index = url.indexOf("://");
		if(index!=-1 && !url.toLowerCase().startsWith(Environment.serverURL.toLowerCase() + "/")) {
			map.put("url", url);
			url = Environment.contextPath + "/mobile/webBrowser.shtml";
		}
		else {
			if(index!=-1) {
				url = url.substring(url.indexOf('/', index + 3)); //去掉协议和主机
			}
			else if (!url.startsWith("/")) {
				url = page.getUrl().substring(0, page.getUrl().lastIndexOf('/') + 1) + url;
			}
			// A mobile.fileName query parameter turns the request into a file view. The resolved
			// URL and the file name travel as parameters, and the viewer page is chosen by
			// extension.
			String fileName = StringUtils.getQueryParameter(url, "mobile.fileName"); //下载文件名
			if(fileName!=null) {
				map.put("url", url);
				map.put("fileName", fileName);
				String extensionName = FileUtils.getExtensionName(fileName).toLowerCase();
				// The extension is wrapped in commas so only whole entries match: photo.PNG gives
				// ,png, and opens the image viewer, while jp would not match jpg.
				if(",jpg,jpeg,png,gif,jpe,bmp,".indexOf("," + extensionName + ",")!=-1) {
					url = Environment.contextPath + "/mobile/imageViewer.shtml";
				}
				else {
					url = Environment.contextPath + "/mobile/fileDownload.shtml";
				}
			}
		}
		
		// The progress bar goes through several stages: shown at 5% here, 20% when the response
		// starts, 99% just before the new activity launches, then hidden.
		updatePageLoadProgress(0.05f, true, false, 0);
		ServiceFactory.getPageService().openPage(url, true, new PageService.PageServiceCallback() {
			public void onPageDownload(Page page) throws Exception {
				// A null page means the server answered with only a prompt, so the flag and the
				// bar are reset here because no activity will start.
				if(page==null) { //只有提示(systemPrompt)
					newActivityLoading = false;
					updatePageLoadProgress(0, false, true, 0);
					return;
				}
				page.setParameters(map);
				//在主线程中调用
				Environment.handler.post(new Runnable() {
					public void run() {
						try {
							startActivity(page, replaceCurrentActivity, noAnimation, transparent, onFinishListener);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			public void onResponseStart(HttpUtils.HttpResponse httpResponse, int contentLength) throws Exception {
				super.onResponseStart(httpResponse, contentLength);
				updatePageLoadProgress(0.2f, false, false, 0);
			}
			
			public boolean onFailed(HttpUtils.HttpResponse httpResponse, String error) throws Exception {
				// Resets the flag so a failed download doesn't block later navigation.
				newActivityLoading = false;
				updatePageLoadProgress(0, false, true, 0);
				return super.onFailed(httpResponse, error);
			}
		});
	}
	
	/**
	 * 提交表单
	 */
	public void submit(final String url, final String httpMethod, final boolean externalFile, final JSONObject formInstance, List<NameValuePair> params, DataService.DataServiceCallback dataServiceCallback) throws Exception {
		updatePageLoadProgress(0.05f, true, false, 0);
		// Kept under a separate name because the callback's own url parameter shadows the outer
		// one and is compared against it.
		final String submitURL = url;
		ServiceFactory.getDataService().submit(url, httpMethod, externalFile, params, new DataService.DataServiceCallback(dataServiceCallback) {
			public void onResponseStart(HttpUtils.HttpResponse httpResponse, int contentLength) throws Exception {
				super.onResponseStart(httpResponse, contentLength);
				updatePageLoadProgress(0.2f, false, false, 0);
			}
			
			public void onDataDownloaded(String url, Object data, String owner, boolean isCache) throws Exception {
				super.onDataDownloaded(url, data, owner, isCache);
				// A POST whose result came back at the submitted URL is marked not refreshable; a
				// GET, or a POST that ended at another URL, stays refreshable.
				onSubmitted(url, owner, !"post".equalsIgnoreCase(httpMethod) || !url.equals(submitURL), formInstance, (JSONObject) data);
			}
			
			public void onFileDownloaded(String url, AssetFile file, String owner, boolean isCache, HttpUtils.HttpResponse httpResponse) throws Exception {
				super.onFileDownloaded(url, file, owner, isCache, httpResponse);
				// File results only hide the bar; no page is opened for them.
				updatePageLoadProgress(0, false, true, 0);
			}
			
			public void onExternalFileDownloaded(String url, String filePath, String owner, HttpUtils.HttpResponse httpResponse) throws Exception {
				super.onExternalFileDownloaded(url, filePath, owner, httpResponse);
				updatePageLoadProgress(0, false, true, 0);
			}
			
			public boolean onFailed(HttpUtils.HttpResponse httpResponse, String error) throws Exception {
				updatePageLoadProgress(0, false, true, 0);
				return super.onFailed(httpResponse, error);
			}
		});
	}
	
	/**
	 * Changes are posted to Environment.handler after delay milliseconds. Progress only moves
	 * forward unless hide is set: at 0.2, a later 0.05 is ignored, while a hide call with 0 resets
	 * the bar to 0 and hides it. show and hide only change visibility.
	 */
	public void updatePageLoadProgress(final float progress, final boolean show, final boolean hide, int delay) {
		if(pageLoadProgress==null) {
			return;
		}
		Environment.handler.postDelayed(new Runnable() {
			public void run() {
				if(show || hide) {
					pageLoadProgress.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
				}
				if(hide || pageLoadProgress.getProgress() < progress) {
					pageLoadProgress.setProgress(progress, true);
				}
			}
		}, delay);
	}
	
	/**
	 * Checks the result flags in order: mark the opener for refresh, toast any prompt, finish on
	 * deleted, reload through reloadURL, stop if only a prompt is wanted, and otherwise open the
	 * returned page instance.
	 */
	private void onSubmitted(String url, String owner, boolean isRefreshable, JSONObject formInstance, JSONObject resultPageInstance) throws Exception {
		if(JSONUtils.getBoolean(resultPageInstance, "refreshOpenerRequired")) { //刷新打开者
			Page openerPage = (Page)page.getParameter("page.openFromPage");
			if(openerPage!=null) {
				// The opener's onResume sees this flag and reloads its own URL.
				openerPage.setParameter("page.refreshRequired", true);
			}
		}
		String systemPrompt = JSONUtils.getString(resultPageInstance, "systemPrompt");
		if(systemPrompt!=null) {
			((AndroidClient)getApplication()).showToast(systemPrompt);
		}
		if(JSONUtils.getBoolean(resultPageInstance, "deleted")) { //删除成功
			finish();
			return;
		}
		String reloadURL = JSONUtils.getString(resultPageInstance, "reloadURL");
		if(reloadURL!=null) { //重新加载
			status = STATUS_SUBMITTED;
			// Keeps the current page out of history when startActivity(Page) replaces it with the
			// reloaded one.
			page.setParameter("page.addHistory", false);
			startActivity(reloadURL, true, true, false, page.getParameters(), null);
			return;
		}
		if(systemPrompt!=null && !JSONUtils.getBoolean(resultPageInstance, "reloadPage")) { //只显示提示信息
			updatePageLoadProgress(0, false, true, 0);
			return;
		}
		String target = JSONUtils.getString(formInstance, "target");
		// With no form target, the result replaces this activity; with a target, it opens on top
		// and this page stays.
		if(target==null) {
			status = STATUS_SUBMITTED;
		}
		page.setParameter("page.addHistory", false);
		// The result page is built from the JSON the submit returned, without another request.
		Page resultPage = ServiceFactory.getPageService().createPage(url, resultPageInstance, owner);
		if(!isRefreshable) {
			resultPage.setParameter("page.isRefreshable", false);
		}
		startActivity(resultPage, target==null, false, false, null);
	}
	
	/**
	 * 打开页面
	 */
	public void startActivity(Page page, boolean replaceCurrentActivity, boolean noAnimation, boolean transparent, FinishListener onFinishListener) throws Exception {
		// Any bail-out also clears newActivityLoading, because the URL path set it before handing
		// over to this method.
		if(page==null || this.onFinishListener!=null || isFinishing()) {
			newActivityLoading = false;
			return;
		}
		updatePageLoadProgress(0.99f, false, false, 0);
		Intent intent = new Intent(this, transparent ? TransparentActivity.class : Activity.class);
		intent.putExtra("pageId", page.getId());
		// Opening on top links both pages, so onActivityResult and onSubmitted can reach each
		// other. It also pushes a null-url marker that the new activity's finish pops back to.
		if(!replaceCurrentActivity) {
			this.page.setParameter("page.openedPage", page);
			page.setParameter("page.openFromPage", this.page);
			Environment.histories.add(new Environment.History(null, null));
		}
		else {
			// When replacing, the new page takes over this page's opener link, so results and
			// refresh flags still reach the original opener.
			Page openFromPage = (Page)this.page.getParameter("page.openFromPage");
			if(openFromPage!=null) {
				openFromPage.setParameter("page.openedPage", page);
				page.setParameter("page.openFromPage", openFromPage);
			}
			// History is added only if the current page isn't marked non-refreshable, isn't
			// excluded via page.addHistory, has a URL, and differs from the new one. A refresh to
			// the same URL adds nothing.
			if(this.page.getParameter("page.isRefreshable")==null && this.page.getParameter("page.addHistory")==null && this.page.getUrl()!=null && !this.page.getUrl().equals(page.getUrl())) {
				Environment.histories.add(new Environment.History(this.page.getOwner(), this.page.getUrl()));
			}
			this.page.setParameter("page.addHistory", null);
		}
		//启动新的activity
		if(onFinishListener==null) {
			startActivity(intent);
		}
		else {
			// Stored before the launch so onActivityResult can deliver the result; later
			// navigations are refused until then.
			this.onFinishListener = onFinishListener;
			startActivityForResult(intent, 0);
		}
    	if(noAnimation) {
    		//设置无动画
    		JSONUtils.setBoolean(page.getPageDefinition(), "noAnimation", status!=STATUS_SUBMITTED && status!=STATUS_REFRESHED && !Boolean.TRUE.equals(page.getParameter("page.keepAnimation")));
    		page.setParameter("page.keepAnimation", null);
    	}
    	else { //设置打开页面的动画
    		// Two resource ids are returned, for the entering and the exiting animation.
    		int[] anim = ServiceFactory.getPageService().getTransitionAnimation(page, false, transparent, false);
    		overridePendingTransition(anim[0], anim[1]);
    	}
    	if(replaceCurrentActivity) {
    		// The replaced activity closes without its own animation, and removeHistory=false
    		// stops finish from popping history, so the entry added above survives.
    		this.page.setParameter("finishWithoutAnimation", true); //当前Activity关闭时无动画
    		this.page.setParameter("removeHistory", false);
			finish();
    	}
    	else {
    		// The bar is hidden 500 ms later, giving the new activity time to cover this one.
    		updatePageLoadProgress(0, false, true, 500);
    	}
	}
	
	/**
	 * 打开新的Activity
	 */
	public void startActivityForResult(Intent intent, int requestCode, FinishListener onFinishListener) throws Exception {
		// Refused while another result listener is pending, so the earlier caller's listener is
		// never overwritten.
		if(this.onFinishListener!=null) {
			return;
		}
		this.onFinishListener = onFinishListener;
		startActivityForResult(intent, requestCode);
	}
	
	public void refreshActivity(final Page page) {
		// Marked before launching so the replaced page's finish skips the unlock request.
		status = STATUS_REFRESHED;
		if(stopping) {
			pageToRefresh = page;
		}
		else {
			Environment.handler.post(new Runnable() {
				public void run() {
					try { 
						Log.i("Activity", "refresh page");
						startActivity(page, true, true, false, null);
					}
					catch(Throwable e) {
						Log.e("Activity", "refreshActivity", e);
					}
				}
			});
		}
	}
	
	/**
	 * @see android.app.Activity#onStop()
	 */
	protected void onStop() {
		super.onStop();
		// onStop runs once this activity is no longer visible; refreshActivity then waits for
		// onResume.
		stopping = true;
	}
	
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(orientationEventListener!=null) {
			orientationEventListener.disable();
		}
	}
	
	private long lastPressReturn;
	
	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(activityEventListeners!=null) {
			for (ActivityEventListener activityEventListener : activityEventListeners) {
				try {
					if(activityEventListener.onKeyDown(keyCode, event)) {
						return true;
					}
				}
				catch (Throwable e) {
					Log.e("Activity", "onKeyDown", e);
				}
			}
		}
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(canBack || !isTaskRoot()) { //有后退
					back();
					handled = true;
				}
				else { //没有后退了
					if(getIntent().getStringExtra("url")!=null) { //启动时的URL
						try {
							startActivity(ServiceFactory.getPageService().openAppMainPage(), true, false, false, null);
						}
						catch(Throwable e) {
							Log.e("Activity", "openAppMainPage", e); 
						}
						handled = true;
					}
					else { //系统首页
						String appExitMode = ServiceFactory.getPageService().getAppExitMode();
						boolean isExitApp = true;
						if("pressReturnTwice".equals(appExitMode)) { //2秒内按2次
							// Two presses count as an exit only within 2000 ms: a press 1500 ms
							// after the recorded one exits, while a first press or one after a
							// longer gap only records the time and shows the toast.
							if(System.currentTimeMillis() - lastPressReturn > 2000) { //2秒
								isExitApp = false;
								lastPressReturn = System.currentTimeMillis();
								((AndroidClient)getApplication()).showToast("再按一次退出");
							}
						}
						else if("confirmDialog".equals(appExitMode)) { //显示确认对话框
							try {
								isExitApp = false;
								ServiceFactory.getDialogService().openConfirmDialog(this, "退出", "是否确定要退出？", null, new Dialog.DialogListener() {
									public void onOk(Map<String, Object> parameters) throws Exception {
										exit();
									}
								});
							}
							catch(Throwable e) {
								Log.e("Activity", "openConfrimDialog", e);
							}
						}
						if(isExitApp) {
							exit();
						}
						handled = true;
					}
				}
		}
		// Keys the listeners and the BACK handling didn't take go to the framework's default
		// handling.
		if(!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * 添加未读消息数量视图
	 */
	public void addUnreadMessagesCount(String type, Count count) {
		if(unreadMessagesCounts==null) {
			unreadMessagesCounts = new ArrayList<Count>();
		}
		unreadMessagesCounts.add(count);
	}
	
	/**
	 * 收到系统消息
	 */
	public void onSystemMessageReceived() throws Exception {
		if(systemMessages!=null) {
			((SystemMessages)systemMessages.getRecordList()).loadNewestMessages();
		}
		//等待后台更新完成后再更新消息数量
		Environment.handler.postDelayed(new Runnable() {
			public void run() {
				try {
					updateSystemMessageCount();
				}
				catch(Throwable e) {
					Log.e("Activity", "updateSystemMessageCount", e);
				}
			}
		}, systemMessages==null ? 1 : 200);
	}
	
	/**
	 * 更新未读消息数量
	 */
	public void updateSystemMessageCount() throws Exception {
		if(unreadMessagesCounts==null) {
			return;
		}
		for(Iterator<Count> iterator = unreadMessagesCounts.iterator(); iterator.hasNext();) {
			Count unreadMessagesCount = iterator.next();
			String type = JSONUtils.getString(unreadMessagesCount.getElementDefinition(), "recordListName");
			if("unreadSystemMessages".equals(type) || "unreadMessages".equals(type)) {
				unreadMessagesCount.updateCount();
			}
		}
	}
	
	/**
	 * 判断是否可以后退返回
	 */
	public boolean canBack() {
		if(getToBackHistory()!=null) {
			return canBack = true;
		}
		return false;
	}
	
	/**
	 * 获取准备后退的历史记录
	 */
	private Environment.History getToBackHistory() {
		for(int i = Environment.histories.size() - 1; i >= 0; i--) {
			Environment.History history = Environment.histories.get(i);
			if(history.url==null || ((history.owner==null || history.owner.equals(page.getOwner())) && !history.url.equals(page.getUrl()))) {
				return history;
			}
		}
		return null;
	}
	
	/**
	 * 后退
	 */
	public void back() {
		try {
			String closeAction = JSONUtils.getString(page.getPageInstance(), "closeAction");
			page.setParameter("page.addHistory", false); //返回时当前页不入历史, 脚本返回也是
			if(closeAction!=null && !closeAction.equals("") && !closeAction.startsWith("window.close()") && !closeAction.startsWith("DialogUtils.closeDialog()")) { //脚本返回
				page.onClick(pageView, closeAction);
			}
			else { //URL返回
				if(getIntent().getStringExtra("url")!=null) { //启动时的URL
					startActivity(ServiceFactory.getPageService().openAppMainPage(), true, false, false, null);
				}
				else {
					Environment.History history = getToBackHistory(); //获取准备后退的历史记录
					if(history!=null) {
						// A null url means this activity was opened on top of another, so
						// finishing it returns to that activity.
						if(history.url==null) {
							finish();
						}
						else {
							//移除之前的history
							for(int i = Environment.histories.size() - 1; i >= 0; i--) {
								if(Environment.histories.remove(i)==history) {
									break;
								}
							}
							// A history entry for the launch home page reopens the main page
							// rather than replaying its URL.
							if(history.url.indexOf("/mobile/app.shtml")!=-1 && history.url.indexOf("mobile.launch")!=-1) { //首页
								startActivity(ServiceFactory.getPageService().openAppMainPage(), true, false, false, null);
							}
							else {
								startActivity(history.url, true, false, false, null, null);
							}
						}
					}
				}
			}
		}
		catch(Throwable e) {
			Log.e("Activity", "back", e);
		}
	}
	
	/**
	 * After clearing the cache, a memory-resident app only finishes this activity and reports the
	 * exit; otherwise the process is ended.
	 */
	private void exit() {
		//清空缓存
		try {
			((AndroidClient)getApplication()).clearCache(true);
		}
		catch(Throwable e) {
			Log.e("Activity", "exit", e); 
		}
		if(ServiceFactory.getPageService().isAppMemoryResident()) { //退出到后台，保留在内存中 
			finish();
			//通知退到后台事件
			try {
				ServiceFactory.getPageService().onExitApp();
			}
			catch(Throwable e) {
				Log.e("Activity", "exit", e); 
			}
		}
		else { //完全退出
			onDestroy();
			System.exit(0);
		}
		((AndroidClient)getApplication()).onDesktop = false;
	}
	
	/**
	 * @see android.app.Activity#finish()
	 */
	public void finish() {
		if(page==null) {
			super.finish();
			return;
		}
		if(Boolean.TRUE.equals(page.getParameter("page.finished"))) {
			return;
		}
		try {
			if(!page.onPageFinished(this)) { //允许中断页面关闭
				return;
			}
		}
		catch(Throwable e) {
			Log.e("Activity", "onPageFinished", e);
		}
		page.setParameter("page.finished", Boolean.TRUE);
    	// Pops entries down to and including the nearest null-url marker, which removes history
    	// added while this activity was open and the marker its opener pushed. A replaced page
    	// sets removeHistory to false and skips this.
    	if(page.getParameter("removeHistory")==null) { //移除页面的历史记录
    		//移除该Activity打开的所有未被finish的Activity的历史
	    	while(!Environment.histories.isEmpty()) {
	    		if(Environment.histories.remove(Environment.histories.size() - 1).url==null) {
	    			break;
	    		}
			}
    	}
		super.finish();
		//解锁页面
		String unlockURL = status==STATUS_REFRESHED || status==STATUS_SUBMITTED ? null : JSONUtils.getString(page.getPageInstance(), "unlockURL");
		if(unlockURL!=null) {
			try {
				ServiceFactory.getDataService().openRequest(unlockURL, DataService.ResponseDataType.BINARY, true, true, false, 0, 0, null);
			}
			catch(Throwable e) {
				Log.e("Activity", "unlock page", e);
			}
		}
    	// The closing animation is skipped when this page was replaced or its definition carries
    	// noAnimation.
    	if(page!=null && page.getParameter("finishWithoutAnimation")==null && !JSONUtils.getBoolean(page.getPageDefinition(), "noAnimation")) { //设置关闭动画
        	int[] anim = ServiceFactory.getPageService().getTransitionAnimation(page, true, this instanceof TransparentActivity, isTaskRoot());
        	if(anim!=null) {
        		overridePendingTransition(anim[0], anim[1]);
        	}
    	}
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause() {
		// Cleared so the application has no active activity while this one is paused.
		super.onPause();
		((AndroidClient)getApplication()).activeActivity = null;
	}
   
	/**
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		((AndroidClient)getApplication()).activeActivity = this;
		((AndroidClient)getApplication()).onDesktop = true;
		// Cleared here because a successful launch never resets it; coming back to this activity
		// makes navigation possible again.
		newActivityLoading = false;
		try {
			if(!isNew) {
				onSystemMessageReceived(); //更新消息数量
			}
			ServiceFactory.getIMService().startService(); //启动IM服务
			ServiceFactory.getIMService().removeNotifications(); //删除通知
		}
		catch(Throwable e) {
			Log.e("Activity", "onResume", e);
		}
		isNew = false;
		stopping = false;
		//恢复刷新的页面
		if(pageToRefresh!=null) {
			Log.i("Activity", "refresh page");
			try {
				startActivity(pageToRefresh, true, true, false, null);
			}
			catch (Throwable e) {
				Log.e("Activity", "startActivity", e);
			}
			pageToRefresh = null;
		}
		else if(page!=null && Boolean.TRUE.equals(page.getParameter("page.refreshRequired"))) { //页面需要刷新
			page.setParameter("page.refreshRequired", null);
			// getParameters passes page.keepAnimation on to the reloaded page, so
			// startActivity(Page) doesn't mark it as non-animating.
			page.setParameter("page.keepAnimation", true);
			Environment.handler.postDelayed(new Runnable() {
				public void run() {
					Log.i("Activity", "refresh page");
					try {
						startActivity(page.getUrl(), true, true, false, page.getParameters(), null);
					}
					catch (Throwable e) {
						Log.e("Activity", "startActivity", e);
					}
					pageToRefresh = null;
				}
			}, 100);
		}
		if(activityEventListeners!=null) {
			// Iterates over a copy because a listener may remove itself while it runs.
			for (ActivityEventListener activityEventListener : new ArrayList<ActivityEventListener>(activityEventListeners)) { //监听器可能在onResume中移除自己
				try {
					activityEventListener.onResume();
				}
				catch (Throwable e) {
					Log.e("Activity", "onResume", e);
				}
			}
		}
	}
	
	/**
	 * The page's own request wins; otherwise the first screenSizes entry may fix the orientation
	 * through keepScreenOrientation; otherwise the system chooses.
	 */
	private void onOrientationChanged(int deviceOrientation) {
		this.deviceOrientation = deviceOrientation;
		if(requestedOrientation!=-1) {
			setRequestedOrientation(deviceOrientation, requestedOrientation==2);
		}
		else {
			List<JSONObject> screenSizes = ((AndroidClient)getApplication()).screenSizes;
			if(screenSizes!=null && !screenSizes.isEmpty() && JSONUtils.getBoolean(screenSizes.get(0), "keepScreenOrientation")) {
				boolean landscape = JSONUtils.getBoolean(screenSizes.get(0), "landscape");
				setRequestedOrientation(deviceOrientation, landscape && naturalPortrait || !landscape && !naturalPortrait);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}
	
	/**
	 * 设置当前方向
	 */
	private void setRequestedOrientation(int deviceOrientation, boolean landscape) {
		int currentRequestedOrientation = getRequestedOrientation();
		if(landscape) {
			if(deviceOrientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || deviceOrientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				setRequestedOrientation(deviceOrientation);
			}
			else if(currentRequestedOrientation!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && currentRequestedOrientation!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				//横向
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else {
			if(deviceOrientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || deviceOrientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				setRequestedOrientation(deviceOrientation);
			}
			else if(currentRequestedOrientation!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && currentRequestedOrientation!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				//纵向
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	/**
	 * 获取当前物理方向
	 */
	private int getScreenOrientation() {
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		int rotation = getWindowManager().getDefaultDisplay().getRotation(); //获取屏幕旋转角度
		DisplayMetrics dm = new DisplayMetrics();    
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        //判断是横屏设备还是竖屏设备
        naturalPortrait = ((rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180) && height>width) || ((rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) && width>height);
		if (rotation == Surface.ROTATION_0) {
		    screenOrientation = naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		} else if (rotation == Surface.ROTATION_90) {
			screenOrientation = naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (rotation == Surface.ROTATION_180) {
		    screenOrientation = naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; 
		} else if (rotation == Surface.ROTATION_270) {
			screenOrientation = naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else {
		    screenOrientation = naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return screenOrientation;
	}
	
	/**
	 * 获取当前方向
	 */
	private int getDeviceOrientation(int orientation) {
	    if((orientation >= 315 || orientation < 45)) {
	    	return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    }
	    else if (orientation >= 45 && orientation < 135) {
	    	return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;     
	    }
	    else if (orientation >= 135 && orientation < 225) {
	    	return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;     
	    }
	    else if (orientation >= 225 && orientation < 315) {
	    	return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;    
	    }
	    else {
	    	return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    }
	}
	
	/**
	 * 设置当前页面方向
	 */
	public void setRequestedOrientation(boolean landscape) {
		if((landscape && naturalPortrait) || (!landscape && !naturalPortrait)) { //横向
			requestedOrientation = 2;
		}
		else {
			requestedOrientation = 1;
		}
		onOrientationChanged(deviceOrientation);
	}
	
	/**
	 * 恢复当前页面方向
	 */
	public void restoreRequestedOrientation() {
		requestedOrientation = -1;
		onOrientationChanged(deviceOrientation);
	}
	
	/**
	 * 获取组件元件
	 */
	public JSONObject getElementInstance(View view) {
		return getElementInstance(view, page.getPageInstance());
	}
	
	/**
	 * 获取组件元件
	 */
	public JSONObject getElementInstance(String elementId) {
		return JSONUtils.findElement(page.getPageInstance(), "elementInstances", "id", elementId);
	}
	
	/**
	 * 获取组件元件
	 */
	public JSONObject getElementInstance(View view, JSONObject formInstance) {
		String elementId = JSONUtils.getString(view.getElementDefinition(), "id");
		if(elementId==null) {
			return null;
		}
		return JSONUtils.findElement(formInstance, "elementInstances", "id", elementId);
	}
	
	/**
	 * 添加ActivityEventListener
	 */
	public void addActivityEventListener(ActivityEventListener activityEventListener) {
		if(activityEventListeners==null) {
			activityEventListeners = new ArrayList<ActivityEventListener>();
		}
		activityEventListeners.add(activityEventListener);
	}
	
	/**
	 * 删除ActivityEventListener
	 */
	public void removeActivityEventListener(ActivityEventListener activityEventListener) {
		activityEventListeners.remove(activityEventListener);
	}
	
	/**
	 * Default methods do nothing; returning true from onKeyDown stops the activity's own key
	 * handling.
	 */
	public static abstract class ActivityEventListener {
		/**
		 * Activity每次回到前台时触发
		 */
		public void onResume() throws Exception {
			
		}
		
		/**
		 * onKeyDown
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
			return false;
		}
	}

	/**
	 * @return the page
	 */
	public Page getPage() {
		return page;
	}
	
	public AndroidClient getAndroidClient() {
		return (AndroidClient)getApplication();
	}

	/**
	 * @return the cachedStyleSheets
	 */
	public Map<String, StyleSheet> getCachedStyleSheets() {
		// Created on first use, so callers always get a map.
		if(cachedStyleSheets==null) {
			cachedStyleSheets = new HashMap<String, StyleSheet>();
		}
		return cachedStyleSheets;
	}

	/**
	 * @param cachedStyleSheets the cachedStyleSheets to set
	 */
	public void setCachedStyleSheets(Map<String, StyleSheet> cachedStyleSheets) {
		this.cachedStyleSheets = cachedStyleSheets;
	}

	/**
	 * @return the pageView
	 */
	public PageView getPageView() {
		return pageView;
	}

	/**
	 * @param systemMessages the systemMessages to set
	 */
	public void setSystemMessages(RecordList systemMessages) {
		// Once set, onSystemMessageReceived reloads this list before updating the counts.
		this.systemMessages = systemMessages;
	}
}
