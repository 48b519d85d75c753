/*
 * Sets up the whole client when the process starts: it fills the shared Environment with resource
 * settings, storage paths and a device id, starts the page and IM services, and picks a screen
 * width from a list of screen sizes. It also runs self-update through the system DownloadManager.
 * downloadNewVersionApp queues the APK and stores its id in preferences, and checkDownloadTask
 * re-attaches the completion receiver after a restart. afterNewApkDownload launches the installer
 * and ends the process. The remaining helpers read string resources by name, store preferences,
 * show styled toasts, and prune the media and temporary cache folders.
 */
package com.ralnoza.androidclient;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.Md5Utils;
import com.ralnoza.androidclient.view.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用类,应用程序启动后的配置
 *
 */
public class AndroidClient extends Application {
	public final static String DIRECTORY_TEMPORARY = "temporary"; //临时文件夹名称
	public final static String DIRECTORY_ASSEMBLY = "assembly"; //应用组件文件夹名称
	
	public final static int CACHE_DEFAULT_LIMIT = 10000000; //缓存默认限制大小
	
	/**
	 * Holds the screen size definitions sorted by how close each one's width is to this device, so
	 * index 0 is the best match; it stays null if no list has been loaded.
	 */
	public List<JSONObject> screenSizes;
	public Activity activeActivity = null;
	public boolean onDesktop = false;
	public boolean newAppDownloading = false;
	/**
	 * A value of -1 means no update download is being tracked; the id is also persisted under
	 * "appDownloadId" so it survives a restart.
	 */
	public long appDownloadId = -1; //新版本下载任务id
	public String appDownloadUrl; //新版本下载地址
	public String newAppVersion; //新安装包版本号
	private APPDownloadBroadcastReceiver receiver; //下载完成广播接收器
	private static Toast toast;
	
	@Override
	public void onCreate() {
		// The previous default handler is captured so the replacement can log the crash and then
		// still hand it on, keeping the normal process termination.
		final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler(); //系统的处理: 结束进程
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e("AndroidClientApplication", "uncaughtException", ex);
				if(systemHandler!=null) {
					systemHandler.uncaughtException(thread, ex);
				}
			}
		});
		super.onCreate();
		try {
			// A failure anywhere in init is only logged, so the app keeps running with whatever
			// Environment fields were set before the failing step.
			init();
		}
		catch (Throwable e) {
			Log.e("AndroidClient", "onCreate", e);
		}
	}
	
	private void init() throws Exception {
		//设置环境信息
		Environment.resources = getResources();
		Environment.context = this;
		Environment.handler = new Handler();
		// Order matters here: serverURL must be set before getCacheFilePath, which derives the
		// folder name from it, and cachePath must exist before the two subfolders below and before
		// the screen size file is read.
		Environment.serverURL = getResourceString("serverURL"); //取应用服务器地址
		Environment.contextPath = getResourceString("contextPath"); //取应用服务器context
		Environment.appId = Long.parseLong(getResourceString("appId")); //取appId
		Environment.siteId = Long.parseLong(getResourceString("siteId")); //取siteId
		Environment.appType = getResourceString("appType"); //取应用类型
		Environment.cachePath = getCacheFilePath(); //取缓存路径
		Environment.mediaCachePath = FileUtils.createDirectory(Environment.cachePath + "/" + DIRECTORY_TEMPORARY + "/" + Md5Utils.md5Encrypt("mediaCache") + "/"); //初始化媒体缓存文件夹
		Environment.externalFilePath = FileUtils.createDirectory(Environment.cachePath + "/" + DIRECTORY_TEMPORARY + "/" + Md5Utils.md5Encrypt("external") + "/"); //初始化外部文件临时下载文件夹
		Environment.deviceId = getClientDeviceId(); //取设备ID
		Environment.appVersion = getResourceString("appVersion"); //取应用版本
		
		//初始化服务
		ServiceFactory.init(this);
		ServiceFactory.getPageService().loadApp(); //载入应用
		loadScreenSizes(); //装载屏幕尺寸
		
		clearCache(false); //启动应用时,清除超时的媒体缓存
		ServiceFactory.getIMService().startService(); //启动IM服务
		checkDownloadTask(); //重新获取下载完成后的广播监听
	}
	
	//重新获取下载完成后的广播监听
	private void checkDownloadTask() {
		//重新注册广播监听
		String lastAppDownloadId = getPreference("appDownloadId", "-1");
		// The status comes back as a string and is parsed here. -100 is the value
		// getNewAppDownloadStatus returns when the DownloadManager has no row for the id or the
		// query failed, so a stale id is then cleared like a finished one.
		if(lastAppDownloadId != null && !lastAppDownloadId.equals("-1")) {
			appDownloadId = Long.parseLong(lastAppDownloadId);
			String[] downloadStatus = getNewAppDownloadStatus(appDownloadId);
			switch(Integer.parseInt(downloadStatus[0])) {
				case DownloadManager.STATUS_PAUSED:
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					newAppDownloading = true;
					//注册下载成功广播
					receiver = new APPDownloadBroadcastReceiver();
					IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
					registerReceiver(receiver, filter);
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
				case DownloadManager.STATUS_FAILED:
				case -100:
					appDownloadId = -1;
					setPreference("appDownloadId", null);
					break;
			}
		}
		//删除本版本APK文件
		if(Environment.appVersion!=null && !Environment.appVersion.isEmpty()) {
			// After an update, the APK named after the now-running version is no longer needed, so
			// it is removed from the public Downloads folder.
			String savePath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			String downloadAppPath = savePath + "/" + Environment.appVersion + ".apk";
			if(FileUtils.isExists(downloadAppPath))
				FileUtils.deleteFile(downloadAppPath); //删除当前版本下载文件
		}
	}
	
	/**
	 * 下载新版本APP
	 */
	public void downloadNewVersionApp() {
		// Runs only when an update version and URL have been set and no download is already in
		// progress, so repeated calls do not queue duplicates.
		if(newAppVersion!=null && appDownloadUrl!=null && !newAppDownloading) {
			final String savePath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + newAppVersion + ".apk";
			//检查是否已下载
			if(FileUtils.isExists(savePath)) {
				// An APK already saved for this version is installed directly without downloading
				// again.
				afterNewApkDownload(savePath, true);
				return;
			}
			// Example: a relative "/dl/app.apk" becomes serverURL + contextPath + "/dl/app.apk",
			// and the next step appends "?mobile.appId=<appId>", or "&mobile.appId=..." if the URL
			// already has a query.
			if(appDownloadUrl.indexOf("://")==-1) {
				//不完整的地址,补齐
				appDownloadUrl = Environment.serverURL + Environment.contextPath + appDownloadUrl;
			}
			if(appDownloadUrl.indexOf("mobile.appId")==-1) {
				//增加mobile.appId=
				appDownloadUrl += (appDownloadUrl.indexOf("?")==-1 ? "?" : "&") + "mobile.appId=" + Environment.appId;
			}
			//检查下载管理器特否可用
			if(!isDownloadManagerEnabled()) {
				//构建intent去管理下载列表
				Intent intent = null;
				// If the app details screen for the download provider cannot be opened, the catch
				// falls back to the general app list. Both intents need FLAG_ACTIVITY_NEW_TASK
				// because they start from an Application context.
				try {   //打开下载管理器的应用信息
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				    intent.setData(Uri.parse("package:com.android.providers.downloads"));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //从应用启动
				    startActivity(intent);
				} 
				catch(Exception e) { //直接进入所有应用管理
					e.printStackTrace();
				    intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    startActivity(intent);
				}
				showToast("下载器不可用，请确认是否被禁用");
				return;
			}
					
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appDownloadUrl));
			request.setDestinationUri(Uri.fromFile(new File(savePath))); //设置下载后文件存放的位置
			request.setTitle(getResourceString("app_name")); //设置通知栏标题
			request.setDescription("下载新版本"); //设置描述
			request.setVisibleInDownloadsUi(true); //显示在下载列表
			request.allowScanningByMediaScanner();
			request.setMimeType("application/vnd.android.package-archive");
			//下载任务入队
			DownloadManager downloadManager = (DownloadManager)getSystemService(Service.DOWNLOAD_SERVICE);
			appDownloadId = downloadManager.enqueue(request);
			
			// Any earlier receiver is unregistered first, so only one completion receiver is
			// registered at a time.
			if(receiver != null) unregisterReceiver(receiver);
			//注册下载成功广播
			receiver = new APPDownloadBroadcastReceiver();
			IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			registerReceiver(receiver, filter);
			
			// Persisting the id lets checkDownloadTask find this download again if the process is
			// restarted before it completes.
			setPreference("appDownloadId", ""+appDownloadId);
			newAppDownloading = true;
			showToast("正在下载新版本...");
		}
	}
	
	/**
	 * 新版本APK下载完成后调用
	 */
	public void afterNewApkDownload(String downloadApkPath, boolean downloadSuccessfull) {
		// Any outcome clears the in-progress flag. On failure the stored id and the receiver are
		// also dropped, so a later downloadNewVersionApp can start over.
		newAppDownloading = false;
		if(!downloadSuccessfull) {
			//下载任务失败或取消
			appDownloadId = -1;
			setPreference("appDownloadId", null);
			if(receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			return;
		}
		//下载任务成功
		Uri downloadFileUri = null;
		// An explicit path, used for an already-present APK, wins over the DownloadManager lookup,
		// and in that case the tracked id and receiver are left untouched.
		if(downloadApkPath!=null) {
			downloadFileUri = Uri.fromFile(new File(downloadApkPath));
		}
		else if(appDownloadId > 0){
			String filePath = getNewAppDownloadStatus(appDownloadId)[1];
			if(filePath != null && filePath.startsWith("file:///")) {
				filePath = filePath.substring("file://".length());
			}
			if(filePath==null || filePath.isEmpty()) downloadFileUri = null;
			else downloadFileUri = Uri.fromFile(new File(filePath));
			appDownloadId = -1;
			setPreference("appDownloadId", null);
			if(receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
		}
		if(downloadFileUri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
			startActivity(intent);
			// The process is killed right after the installer is started, so nothing after this
			// call runs.
			android.os.Process.killProcess(android.os.Process.myPid());//退出原有进程
		}
	}
	
	/**
	 * 检查下载器是否可用
	 * @return
	 */
	private boolean isDownloadManagerEnabled() {
		boolean enable = true;
		PackageManager pm = getPackageManager();
		// Only an explicitly disabled state counts as unavailable, so the default state and the
		// enabled state both return true.
		int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { //Android 4.3
			// From Android 4.3 on, DISABLED_UNTIL_USED also counts as unavailable; older releases
			// only check the two other disabled states.
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
				enable = false;
			}
		} else {
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
				enable = false;
			}
		}
		return enable;
	}
	
	/**
	 * 查询新安装包下载状态
	 * @param downloadId
	 * @return 状态和文件的下载路径,[0]:STATUS_PAUSED,STATUS_PENDING,STATUS_RUNNING,STATUS_SUCCESSFUL,STATUS_FAILED
	 * 							   [1]:下载文件的路径(只有下载成功时才能取到)
	 */
	public String[] getNewAppDownloadStatus(long downloadId) {
		Cursor c = null;
		String[] result = new String[2];
		// -100 is returned in result[0] when no row matches or the query throws. result[1] stays
		// null unless the provider reports a local URI.
		int status = -100;
		String downloadFileUri = null;
		try {
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			DownloadManager downloadManager = (DownloadManager)getSystemService(Service.DOWNLOAD_SERVICE);
			c = downloadManager.query(query);
			if (c!= null && c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (columnIndex >= 0) { //溢错处理
					status = c.getInt(columnIndex);
				}
				columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				if (columnIndex >= 0) { //溢错处理
					downloadFileUri = c.getString(columnIndex);
				}
			}
		}
		catch (Exception e) {
			Log.e("AndroidClient init ", "check app download task fail", e);
		}
		finally {
			// The cursor is closed on every path, including after an exception.
			if (c != null) {
				c.close();
			}
		}
		result[0] = "" + status;
		result[1] = downloadFileUri;
		return result;
    }
	
	/**
	 * 获取缓存文件路径
	 * @return
	 */
	private String getCacheFilePath() {
		List<String> externalStoragePaths = FileUtils.getVolumePaths(this); //获得所有可用存储路径
		if(externalStoragePaths==null) externalStoragePaths = new ArrayList<String>();
		// Internal app storage is appended last, so it is used only when no volume directory can
		// be found or created.
		externalStoragePaths.add(getApplicationContext().getFilesDir().getAbsolutePath());
		int pos = Environment.serverURL.indexOf("://") + 3;
		String serverName = Environment.serverURL.substring(pos).split(":")[0];
		for(String externalStoragePath : externalStoragePaths) {
			String cachePath = externalStoragePath + "/" + serverName;
			File file = new File(cachePath);
			if(file.exists() || file.mkdirs()) return cachePath;
		}
		// A null result here leaves Environment.cachePath null, and the later cache folder paths
		// are then built from the text "null".
		return null;
	}
	
	/**
	 * 取设备标识号
	 * @return
	 */
	public String getClientDeviceId() {
		String deviceId = getPreference("deviceId", null);
		if(deviceId==null || deviceId.equals("")) {
			// The id is built once from the current time and a random long and then stored, so
			// later starts return the saved value.
			UUID uuid = new UUID(System.currentTimeMillis(), new Random().nextLong());
			deviceId = uuid.toString();
			setPreference("deviceId", deviceId);
		}
		return deviceId;
	}
	
	/**
	 * 从文件载入屏幕尺寸
	 * @throws Exception
	 */
	private void loadScreenSizes() throws Exception {
		JSONArray screenSizes = JSONUtils.parseJSONArray(getScreenSizesFile());
		retrieveScreenSizes(screenSizes);
	}
	
	/**
	 * 保存屏幕尺寸列表
	 * @param screenSizes
	 * @throws Exception
	 */
	public void saveScreenSizes(JSONArray screenSizes) throws Exception {
		getScreenSizesFile().saveString(screenSizes.toString(), "utf-8", Long.MAX_VALUE);
		retrieveScreenSizes(screenSizes);
	}
	
	/**
	 * 从屏幕尺寸列表中初始化
	 * @param screenSizes
	 */
	private void retrieveScreenSizes(JSONArray screenSizes) {
		String screenWidth = getResourceString("screenWidth");
		// A height of 0 marks fixed-width mode. Then shortSide and longSide below both equal the
		// configured width, so orientation no longer affects the choice.
		int screenHeight = 0; //固定尺寸时为0
		if(!"auto".equals(screenWidth)) {
			//固定尺寸
			Environment.density = Float.parseFloat(getResourceString("density")); //取每寸像素数
			Environment.screenWidth = Integer.parseInt(screenWidth);
		}
		else {
			//自动检测
			DisplayMetrics dm = getResources().getDisplayMetrics();
			Environment.density = dm.density; //取每寸像素数
			// Widths are in dp. For example, 1080x1920 pixels at density 3.0 gives a width of 360
			// and a height of 640.
			Environment.screenWidth = Math.round(dm.widthPixels / dm.density); //像素换成dp
			screenHeight = Math.round(dm.heightPixels / dm.density); //像素换成dp;
		}
		//屏幕尺寸列表
		if(screenSizes!=null) {
			this.screenSizes = new ArrayList<JSONObject>();
			for(int i=0; i<screenSizes.length(); i++) {
				this.screenSizes.add(JSONUtils.getJSONObject(screenSizes, i)); //加入对象
			}
			// With the 360x640 example, shortSide is 360 and longSide is 640. Each entry is
			// compared against longSide when it is marked landscape and against shortSide
			// otherwise.
			final int shortSide = screenHeight==0 ? Environment.screenWidth : Math.min(Environment.screenWidth, screenHeight); //短边
			final int longSide = Math.max(Environment.screenWidth, screenHeight); //长边
			//按照最小偏移原则排序
			Collections.sort(this.screenSizes, new Comparator<JSONObject>(){
			    @Override
			    public int compare(JSONObject jsonObject0, JSONObject jsonObject1) {
			    	// Example: {width:375} has offset |375-360| = 15, while {width:640,
			    	// landscape:true} has offset 0, so the landscape entry sorts first.
			    	int offset0 = Math.abs(JSONUtils.getInt(jsonObject0, "width", 0) - (JSONUtils.getBoolean(jsonObject0, "landscape") ? longSide : shortSide));
			    	int offset1 = Math.abs(JSONUtils.getInt(jsonObject1, "width", 0) - (JSONUtils.getBoolean(jsonObject1, "landscape") ? longSide : shortSide));
			    	return offset0==offset1 ? 0 : (offset0 < offset1 ? -1 : 1);
			    }
			});
			//取出第一个
			JSONObject screenSize = this.screenSizes.get(0);
			// The final screen width becomes the side matching the orientation of the best entry,
			// not that entry's own width.
			Environment.screenWidth = JSONUtils.getBoolean(screenSize, "landscape") ? longSide : shortSide;
		}
	}
	
	/**
	 * 取屏幕尺寸列表文件
	 * @return
	 * @throws Exception
	 */
	private AssetFile getScreenSizesFile() throws Exception {
		return new AssetFile(DIRECTORY_ASSEMBLY + "/" + Md5Utils.md5Encrypt("screenSizes"), getResources(), Environment.cachePath);
	}
	
	/**
	 * 取资源id
	 * @param resourceClass
	 * @param resourceName
	 * @return
	 */
	public int getResourceId(String resourceClass, String resourceName) {
		try {
			// String resources are looked up by reflection through the app's generated R class and
			// its nested class with the given simple name. If no nested class matches, objclass
			// stays null and the lookup fails.
			Object c = Class.forName(getPackageName() + ".R").newInstance();
			Class[] classArray = c.getClass().getDeclaredClasses();
			Class<?> objclass = null;
			for(int i=0; i<classArray.length; i++) {
				if(!resourceClass.equals(classArray[i].getSimpleName())) continue;
				objclass = classArray[i];
				break;
			}
			Field field = objclass.getDeclaredField(resourceName);
			return (Integer) field.get(c);
		}
		catch (Throwable e) {
			Log.e("Activity", null, e);
			// Every failure is rethrown as an Error, so callers that catch only Exception do not
			// catch it; onCreate catches Throwable.
			throw new Error(e);
		}
	}
	
	/**
	 * 取字符串资源内容
	 * @param resourceName
	 * @return
	 */
	public String getResourceString(String resourceName) {
		try {
			return getResources().getString(getResourceId("string", resourceName));
		}
		catch (Throwable e) {
			Log.e("Activity", null, e);
			throw new Error(e);
		}
	}
	
	/**
	 * 显示提示信息
	 * @param message
	 */
	public void showToast(final String message) {
		// Without an active activity the message is dropped. Otherwise the work is posted to the
		// handler created in init on the main thread.
		if(activeActivity==null) return;
		Environment.handler.post(new Runnable() {
			@Override
			public void run() {
				//显示主页时
				if(ServiceFactory.getPageService().getMainPage()!=null) { 
					// The previous toast is cancelled so messages replace each other instead of
					// queueing.
					if(toast != null) toast.cancel();
					toast = new Toast(AndroidClient.this);
		            JSONObject elementDefinition = ServiceFactory.getPageService().generatePageElement(null, "textView");
		            JSONUtils.setString(elementDefinition, "text", message);
		            JSONUtils.setString(elementDefinition, "styleClassName", "toast");
		            TextView textView = new TextView(AndroidClient.this, elementDefinition, null);
		            try {
						textView.initView(ViewGroup.LayoutParams.FILL_PARENT);
						textView.setNeedRemeasure(true);
					} 
		            catch (Throwable e) {
						Log.e("Android", "init text view failed", e);
						return;
					}
		            // Double.MIN_VALUE marks an unset margin. A bottom margin takes precedence
		            // over a top margin, and with neither set the toast keeps its default
		            // position.
		            if(textView.getStyleSheet().getMarginBottom()!=Double.MIN_VALUE) {
		            	toast.setGravity(Gravity.BOTTOM, 0, (int)textView.getStyleSheet().getMarginBottom());
		            }
		            else if(textView.getStyleSheet().getMarginTop()!=Double.MIN_VALUE) {
		            	toast.setGravity(Gravity.TOP, 0, (int)textView.getStyleSheet().getMarginTop());
		            }
		            toast.setView(textView.getView());
					toast.show();
				}
			}
		});
	}
	
	/**
	 * 读选项
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public String getPreference(String name, String defaultValue) {
		SharedPreferences settings = getSharedPreferences("MobilePreferences", MODE_PRIVATE);
		return settings.getString(name, defaultValue);
	}
	
	/**
	 * 写选项
	 * @param name
	 * @param value
	 */
	public void setPreference(String name, String value) {
		// commit writes synchronously. Passing a null value removes the key, which is how the
		// download id is cleared.
		SharedPreferences settings = getSharedPreferences("MobilePreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	/**
	 * 清除缓存文件
	 * @param forceClear
	 * @throws Exception
	 */
	public void clearCache(boolean forceClear) throws Exception {
		//清除媒体缓存
		FileUtils.deleteFilesInDirectory(Environment.mediaCachePath);
		//清除外部文件临时下载目录
		if(forceClear) {
			// A forced clear empties the external download folder and then prunes the whole
			// temporary tree. 24*60*60*1000*10 = 864,000,000 ms (ten days), which still fits in an
			// int.
			FileUtils.deleteFilesInDirectory(Environment.externalFilePath);
			//清除临时目录
			clearTimeoutFiles(new File(Environment.cachePath + "/" + DIRECTORY_TEMPORARY), System.currentTimeMillis() - 24*60*60*1000*10); //清除10天以前的文件
		}
		else {
			//启动应用时,清除一个小时以前的文件
			FileUtils.deleteFilesInDirectory(Environment.externalFilePath, new Timestamp(System.currentTimeMillis() - 60*60*1000)); //一个小时以前的文件
		}
	}
	
	/**
	 * 清除超时文件
	 * @param directory
	 * @param timeout
	 */
	private void clearTimeoutFiles(File directory, long timeout) {
	    // 遍历目录下的所有文件
	    File[] files = directory.listFiles(); // 返回目录下的所有文件或者目录
	    // A null from listFiles, for example for a missing directory, is treated as empty.
	    for(int i=0; i<(files==null ? 0 : files.length); i++) {
	        if(files[i].isDirectory()) {// 如果是文件夹，递归清除
	            clearTimeoutFiles(files[i], timeout);
	        }
	        else if(!files[i].getName().endsWith(".#p")){// 如果是文件，直接比较修改时间
	            if(files[i].lastModified() < timeout) {
	            	Log.i("AndroidClient", "clear timeout file " + files[i].getPath());
	                files[i].delete(); //删除文件
	                //删除.#p文件
	                new File(files[i].getPath() + ".#p").delete();
	            }
	        }
	    }
	    // File.delete fails on a non-empty directory, so only folders left empty by the pruning
	    // are removed, including the top directory itself.
	    if(directory.delete()) {
	    	Log.i("AndroidClient", "clear timeout folder " + directory.getPath());
	    }
	}
}
