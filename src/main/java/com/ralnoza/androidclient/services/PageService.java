/*
 * Turns server-supplied JSON into Page objects and holds the app's page state. loadApp fetches the
 * app instance, whose pageInstances list is ordered. The launch page is built from entry 0, and
 * onLaunched, onPiloted and openAppMainPage later ask for entries 1, 2 and 3, clamped to the list
 * length. Every page is created by createPage, which loads a page definition through DataService,
 * picks a Page subclass from pageClassMapping and instantiates it reflectively. Ids below 10 mark
 * preset app pages held in mainPage; other pages get increasing ids and wait in openingPages until
 * getPage takes them.
 */
package com.ralnoza.androidclient.services;

import android.content.Intent;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.pages.ActionPage;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.pages.FileDownloadPage;
import com.ralnoza.androidclient.pages.FileSelectPage;
import com.ralnoza.androidclient.pages.ImageViewerPage;
import com.ralnoza.androidclient.pages.LaunchPage;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.pages.SelectPage;
import com.ralnoza.androidclient.pages.WebBrowserPage;
import com.ralnoza.androidclient.pages.workflow.SelectExitPage;
import com.ralnoza.androidclient.pages.workflow.SelectParticipantPage;
import com.ralnoza.androidclient.pages.workflow.SelectReverseInstancePage;
import com.ralnoza.androidclient.pages.workflow.SelectWorkflowUndoPage;
import com.ralnoza.androidclient.pages.workflow.WriteOpinionPage;
import com.ralnoza.androidclient.services.DataService.DataServiceCallback;
import com.ralnoza.androidclient.services.DataService.ResponseDataType;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils.HttpResponse;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.util.SystemUtils;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageService {
	private AndroidClient androidClient;
	/**
	 * Last id handed out to a non-preset page. Ids are pre-incremented, so the first such page
	 * gets 11, leaving 0 to 9 for the preset app pages tested in createPage and getPage.
	 */
	private int pageIndex = 10;
	/**
	 * Pages created with a fresh id that have not been claimed yet. getPage removes an entry when
	 * it returns it, so each id resolves once.
	 */
	private Map<Integer, Page> openingPages = new HashMap<Integer, Page>();
	/**
	 * Key is applicationName_pageName, an applicationName alone, or an actionForm.innerDialog
	 * value; the value is a Page subclass name loaded with Class.forName.
	 */
	private Map<String, String> pageClassMapping = new HashMap<String, String>();
	/**
	 * App instance JSON from the last app response; the getters below read it and onExitApp clears
	 * it.
	 */
	private JSONObject appInstance;
	/**
	 * The preset page currently shown. getPage treats null as an exited app and reloads.
	 */
	private Page mainPage;
	/**
	 * Taken from the launch page definition; getTransitionAnimation uses it when a page sets no
	 * animation of its own.
	 */
	private String defaultTransitionAnimation;
	
	public PageService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
		initPageClassMapping();
	}
	
	private void initPageClassMapping() {
		pageClassMapping.put("mobile_launch", LaunchPage.class.getName());
		pageClassMapping.put("mobile_dialog", DialogPage.class.getName());
		pageClassMapping.put("mobile_fileDownload", FileDownloadPage.class.getName());
		pageClassMapping.put("mobile_imageViewer", ImageViewerPage.class.getName());
		pageClassMapping.put("mobile_webBrowser", WebBrowserPage.class.getName());
		pageClassMapping.put("mobile_fileSelect", FileSelectPage.class.getName());
		pageClassMapping.put("mobile_fileSave", FileSelectPage.class.getName());
		pageClassMapping.put("mobile_imageSelect", FileSelectPage.class.getName());
		pageClassMapping.put("mobile_select", SelectPage.class.getName());
		pageClassMapping.put("mobile_multiSelect", SelectPage.class.getName());
		pageClassMapping.put("jeaf/workflow/selectExit", SelectExitPage.class.getName());
		pageClassMapping.put("jeaf/workflow/selectParticipant", SelectParticipantPage.class.getName());
		pageClassMapping.put("jeaf/workflow/writeOpinion", WriteOpinionPage.class.getName());
		pageClassMapping.put("jeaf/workflow/selectReverseInstance", SelectReverseInstancePage.class.getName());
		pageClassMapping.put("jeaf/workflow/selectWorkflowUndo", SelectWorkflowUndoPage.class.getName());
		// Resource entries are added after the built-ins, so a key present in both ends up with
		// the resource's class. A "page" value such as "a_b, c_d" is split on commas, and each
		// trimmed name maps to the same class. A missing resource parses to null, and the loop
		// then runs zero times.
		JSONArray mappings = JSONUtils.parseJSONArray(androidClient.getResourceString("pageClassMapping"));
		for(int i = 0; i<(mappings==null ? 0 : mappings.length()); i++){
			JSONObject mapping = JSONUtils.getJSONObject(mappings, i);
			String[] pages = JSONUtils.getString(mapping, "page").split(",");
			for(int j=0; j<pages.length; j++){
				pageClassMapping.put(pages[j].trim(), JSONUtils.getString(mapping, "class"));
			}
		}
	}
	
	/**
	 * The request is made with async false, so when it returns the download callback has normally
	 * set appInstance, mainPage and defaultTransitionAnimation already, which openAppPage and
	 * getPage rely on.
	 */
	public void loadApp() throws Exception {
		DataService dataService = ServiceFactory.getDataService();
		dataService.openRequest(generateAppPageURL(), ResponseDataType.JSON, false, false, true, 0, 0, new DataServiceCallback(){
			public void onDataUpdated(String url, Object data, final String owner) throws Exception {
				super.onDataUpdated(url, data, owner);
				// refreshAppPage replaces appInstance, so the version check after it reads the new
				// values.
				refreshAppPage((JSONObject)data, owner);
				//更新自己应用版本
				checkVersionUpdate(JSONUtils.getString(appInstance,"appVersion"),JSONUtils.getString(appInstance,"androidAppDownLoadUrl"));
			}
			
			public void onDataDownloaded(final String url, Object data, final String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				appInstance = (JSONObject)data;
				//更新自己应用版本
				checkVersionUpdate(JSONUtils.getString(appInstance,"appVersion"),JSONUtils.getString(appInstance,"androidAppDownLoadUrl"));
				// true forces style sheets and screen sizes to be stored on the first download;
				// later updates pass true only when styleSheetModified grew.
				updateAppResource(true);
				JSONArray pageInstances = JSONUtils.getJSONArray(appInstance, "pageInstances");
				JSONObject launchPageInstance = JSONUtils.getJSONObject(pageInstances, 0);
				// The first page instance becomes the launch page with preset id 0, and createPage
				// may follow its redirect.
				mainPage = createPage(0, url, launchPageInstance, owner);
				defaultTransitionAnimation = JSONUtils.getString(mainPage.getPageDefinition(), "transitionAnimation");
			}
		});
	}
	/**
	 * Acts only when both values are non-empty; otherwise newAppVersion and appDownloadUrl keep
	 * what they held. Any server version unequal to Environment.appVersion, not only a higher one,
	 * is recorded as new, and an equal one clears both fields.
	 */
	private void checkVersionUpdate(String appVersion,String androidAppDownLoadUrl){
		if( (appVersion!=null && !appVersion.isEmpty()) && (androidAppDownLoadUrl!=null && !androidAppDownLoadUrl.isEmpty())){
			if(!appVersion.equals(Environment.appVersion)){//有新的应用版本
				androidClient.newAppVersion = appVersion;
				androidClient.appDownloadUrl =androidAppDownLoadUrl;
			}else{
				androidClient.newAppVersion=null;
				androidClient.appDownloadUrl=null;
			}
		}
	}
	/**
	 * 生成应用修饰页URL
	 * @return
	 * @throws Exception
	 */
	private String generateAppPageURL() throws Exception {
		// Install time and version code are joined as "installTime/versionCode" and compared with
		// the firstRun preference written by onPiloted. Until they match, the URL carries
		// mobile.pilot=true, so a reinstall or upgrade changes the string and asks for the pilot
		// pages again.
		String installTimeVersion = SystemUtils.getInstallTime(androidClient) + "/" + SystemUtils.getApplicationVersionCode(androidClient);
		String firstRun = installTimeVersion.equals(androidClient.getPreference("firstRun", "")) ? "" : "&mobile.pilot=true";
		return Environment.contextPath + "/mobile/app.shtml" + 
			   "?siteId=" + Environment.siteId +
			   "&mobile.launch=true" +
			   firstRun;
	}

	/**
	 * 创建页面
	 * @param pageId
	 * @param url
	 * @param pageInstance
	 * @return
	 * @throws Exception
	 */
	private Page createPage(int pageId, String url, final JSONObject pageInstance, final String owner) throws Exception {
		// The three resolved values start as the arguments and are replaced only when a preset
		// page (id 0 to 9) has a redirect. Id -1 means a new page that takes the next pageIndex.
		JSONObject resolvedPageInstance = pageInstance;
		String resolvedUrl = url;
		String resolvedOwner = owner;
		if(pageId>=0 && pageId<10){ //系统预设页面
			String pageInstanceUrl = JSONUtils.getString(pageInstance, "redirect");
			if(pageInstanceUrl!=null){
				final JSONObject[] mainPageInstance = new JSONObject[1];
				final String[] urls = new String[]{url};
				final String[] owners = new String[]{owner};
				DataService dataService = ServiceFactory.getDataService();
				// The request is synchronous, and the arrays are read right after it returns. If
				// no data arrives, resolvedPageInstance is null and reading "pages" below throws. Later
				// updates rebuild mainPage through onDataUpdated.
				dataService.openRequest(pageInstanceUrl, ResponseDataType.JSON, false, false, true, 0, 0, new DataServiceCallback(){
					public void onDataUpdated(String url, Object data, final String owner) throws Exception {
						super.onDataUpdated(url, data, owner);
						mainPageInstance[0] = (JSONObject)data;
						urls[0] = url;
						owners[0] = owner;
						mainPage = refreshPage(mainPage, url, mainPageInstance[0], owner);
					}
					
					public void onDataDownloaded(final String url, Object data, final String owner, boolean isCached) throws Exception {
						super.onDataDownloaded(url, data, owner, isCached);
						mainPageInstance[0] = (JSONObject)data;
						urls[0] = url;
						owners[0] = owner;
					}
				});
				resolvedPageInstance = mainPageInstance[0];
				resolvedUrl = urls[0];
				resolvedOwner = owners[0];
			}
		}
		//创建页面
		JSONObject pageDefinition = loadPageDefinition(resolvedPageInstance.getJSONArray("pages").getJSONObject(0));
		
		// Names from the actionForm win over those in the page definition. A present formName also
		// marks the page as an action form for the fallback class below.
		String applicationName = JSONUtils.getString(resolvedPageInstance, "actionForm.applicationName");
		if(applicationName==null){
			applicationName = JSONUtils.getString(pageDefinition, "applicationName");
		}
		String pageName = JSONUtils.getString(resolvedPageInstance, "actionForm.formName");
		boolean actionForm = (pageName!=null);
		if(!actionForm){
			pageName = JSONUtils.getString(pageDefinition, "pageName");
		}
		//先尝试获取页面实例内附属表单类名，然后直接取应用对象类
		String className = JSONUtils.getString(resolvedPageInstance, "actionForm.innerDialog");
		// innerDialog, when present, is used as a mapping key, not as a class name. Otherwise the
		// key is applicationName_pageName: applicationName "mobile" with pageName "select" gives
		// "mobile_select", which maps to SelectPage. Failing that, applicationName alone is tried,
		// then ActionPage or Page.
		className = pageClassMapping.get(className==null ? (applicationName + "_" + pageName) : className);
		if(className==null){
			className = pageClassMapping.get(applicationName);
		}
		if(className==null){
			className = (actionForm ? ActionPage.class.getName() : Page.class.getName());
		}
		// Takes the first public constructor, so every mapped class must expose one accepting id,
		// url, page definition and page instance in that order.
		Constructor<?> constructor = Class.forName(className).getConstructors()[0];
		Page page = (Page)constructor.newInstance(pageId!=-1 ? pageId : (++pageIndex), resolvedUrl, pageDefinition, resolvedPageInstance);
		page.setOwner(resolvedOwner);
		// Only pages with a newly assigned id are registered for getPage; preset pages are reached
		// through mainPage instead.
		if(pageId==-1){
			openingPages.put(page.getId(), page);
		}
		return page;
	}
	
	/**
	 * 更新应用资源
	 * @param updateStyleSheets
	 * @throws Exception
	 */
	private void updateAppResource(boolean updateStyleSheets) throws Exception {
		// Style sheets and screen sizes are both read from appInstance, so the field must already
		// hold the instance being applied.
		if(updateStyleSheets){
			//保存应用样式
			ServiceFactory.getStyleService().loadStyleSheets(appInstance);
			//保存屏幕分辨率
			androidClient.saveScreenSizes(JSONUtils.getJSONArray(appInstance, "screenSizes"));
		}
	}
	
	/**
	 * 获取退出方式
	 * @return
	 */
	public String getAppExitMode() {
		return JSONUtils.getString(appInstance, "exitMode");
	}
	
	/**
	 * 是否支持后台常驻内存方式
	 * @return
	 */
	public boolean isAppMemoryResident() {
		return JSONUtils.getBoolean(appInstance, "memoryResident");
	}
	/**
	 * 用户手机是否支持华为推送
	 * @return
	 */
	public boolean isHuaweiPushSupport(){
		return JSONUtils.getBoolean(appInstance, "huaweiPush");
	}
	/**
	 * 获取小米推送AppId
	 */
	public String getMiPushAppId(){
		return  JSONUtils.getString(appInstance,"miPushAppId");
	}
	/**
	 * 获取小米推送AppKey
	 */
	public String getMiPushAppKey(){
		return  JSONUtils.getString(appInstance,"miPushAppKey");
	}
	/**
	 * 刷新应用修饰页
	 * @param appInstance
	 * @throws Exception
	 */
	private void refreshAppPage(JSONObject appInstance, String owner) throws Exception {
		// Picks the entry of the new pageInstances that matches the page now shown. A launch page
		// matches entry 0 only when there are at least two entries, and a pilot page matches entry
		// 1 only when there are at least three. Any other page matches the last entry. With three
		// entries and a pilot page shown, entry 1 is used; with two entries, nothing is refreshed.
		String pageName = JSONUtils.getString(mainPage.getPageDefinition(), "pageName");
		JSONArray pageInstances = JSONUtils.getJSONArray(appInstance, "pageInstances");
		JSONObject pageInstance = null;
		if("launch".equals(pageName)){
			pageInstance = (pageInstances.length()<2 ? null : JSONUtils.getJSONObject(pageInstances, 0));
		}
		else if("pilot".equals(pageName)){
			pageInstance = (pageInstances.length()<3 ? null : JSONUtils.getJSONObject(pageInstances, 1));
		}
		else{
			pageInstance = JSONUtils.getJSONObject(pageInstances, pageInstances.length()-1);
		}
		// Compares with the previous instance before the field is overwritten on the next line, so
		// these two lines must stay in this order.
		boolean styleSheetChanged = appInstance.getLong("styleSheetModified")>this.appInstance.getLong("styleSheetModified");
		this.appInstance = appInstance;
		updateAppResource(styleSheetChanged);
		// The page is rebuilt when its instance differs, or when the style sheet timestamp
		// increased even though the instance is unchanged.
		if(pageInstance!=null && (styleSheetChanged || !JSONUtils.isEquals(pageInstance, mainPage.getPageInstance()))){
			mainPage = refreshPage(mainPage, mainPage.getUrl(), pageInstance, owner);
		}
	}
	
	/**
	 * 刷新页面数据
	 * @param page
	 * @param url
	 * @param pageInstance
	 * @return
	 * @throws Exception
	 */
	private Page refreshPage(final Page page, String url, JSONObject pageInstance, String owner) throws Exception {
		// A page whose activity has not started is updated in place and returned. A shown page is
		// replaced instead: a preset id is kept, any other page gets a new id and is registered in
		// openingPages, its parameters are copied, and its activity receives the new page. Callers
		// that keep a reference must store the returned page.
		if(page.getActivity()==null){
			page.setUrl(url);
			page.setPageInstance(pageInstance);
		}
		else{
			Page refreshedPage = createPage(page.getId()<10 ? page.getId() : -1, url, pageInstance, owner);
			refreshedPage.setParameters(page.getParameters());
			page.getActivity().refreshActivity(refreshedPage);
			return refreshedPage;
		}
		return page;
	}
	
	/**
	 * 开启首次运行的软件引导页
	 * @return
	 * @throws Exception
	 */
	public Page onLaunched() throws Exception {
		return openAppPage(1);
	}

	/**
	 * 引导页结束，打开下一个应用页
	 * @return
	 * @throws Exception
	 */
	public Page onPiloted() throws Exception {
		// Storing the current install string makes generateAppPageURL stop adding
		// mobile.pilot=true on later launches.
		androidClient.setPreference("firstRun", SystemUtils.getInstallTime(androidClient) + "/" + SystemUtils.getApplicationVersionCode(androidClient));
		return openAppPage(2);
	}
	
	/**
	 * 打开应用主页
	 * @return
	 * @throws Exception
	 */
	public Page openAppMainPage() throws Exception {
		return openAppPage(3);
	}
	
	/**
	 * 打开应用页
	 * @param pageIndex
	 * @return
	 * @throws Exception
	 */
	private Page openAppPage(int pageIndex) throws Exception {
		// The index is clamped to the last entry, so with only two instances openAppMainPage
		// (index 3) opens entry 1. mainPage must already be set because its URL is reused for the
		// new page. The owner is left null.
		JSONArray pageInstances = JSONUtils.getJSONArray(appInstance, "pageInstances");
		pageIndex = Math.min(pageIndex, pageInstances.length() - 1);
		JSONObject pageInstance = JSONUtils.getJSONObject(pageInstances, pageIndex);
		mainPage = createPage(pageIndex, mainPage.getUrl(), pageInstance, null);
		return mainPage;
	}
	
	/**
	 * 页面服务回调
	 */
	public static class PageServiceCallback extends DataServiceCallback {
		
		/**
		 * 页面下载完成
		 * @param page
		 * @throws Exception
		 */
		public void onPageDownload(Page page) throws Exception {
			
		}
	}
	/**
	 * 打开页面，页面下载完成后通过回调返回
	 * @param url
	 * @param async
	 * @param callback
	 * @throws Exception
	 */
	public void openPage(final String url, boolean async, final PageServiceCallback callback) throws Exception {
		// A logout URL clears the push token and the stored login name before the request is sent,
		// and passes false instead of true as the fifth openRequest argument.
		final boolean isLogout = url.indexOf("/jeaf/sessionmanage/logout.shtml")!=-1;
		if (isLogout) {
			//清除推送用户
			ServiceFactory.getIMService().removeUserPushToken();
			//清除登录用户
			ServiceFactory.getSessionService().removeLoginName();
		}

		final String originalUrl = url;
		DataService dataService = ServiceFactory.getDataService();
		// mobile.refreshRequired=true in the URL's query sets the fourth openRequest argument.
		dataService.openRequest(url, ResponseDataType.JSON, async, "true".equals(StringUtils.getQueryParameter(url, "mobile.refreshRequired")), !isLogout, 0, 0, new DataServiceCallback(callback) {
			private Page page = null;
			private String systemPrompt = null;
			
			public void onDataUpdated(String url, Object data, String owner) throws Exception  {
				super.onDataUpdated(url, data, owner);
				systemPrompt = JSONUtils.getString((JSONObject)data, "systemPrompt");
				// A response carrying a systemPrompt is shown as a toast in onEnd instead of
				// updating the page.
				if(systemPrompt==null && page!=null) {
					refreshPage(page, url, (JSONObject)data, owner);
				}
			}
			
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception  {
				super.onDataDownloaded(url, data, owner, isCached);
				if(data instanceof JSONObject) {
					JSONObject pageInstance = (JSONObject)data;
					systemPrompt = JSONUtils.getString(pageInstance, "systemPrompt");
					// With a systemPrompt no page is created, so onPageDownload can receive null.
					// Non-JSON data reaches no callback at all.
					if(systemPrompt==null) {
						page = createPage(url, pageInstance, owner);
						// Keeps the URL the caller passed in, because the url argument here is the
						// one DataService reports.
						page.setOriginalUrl(originalUrl);
					}
					callback.onPageDownload(page);
				}
			}
			
			public void onEnd(HttpResponse response, boolean redirected, boolean failed, boolean canceled) throws Exception {
				super.onEnd(response, redirected, failed, canceled);
				if(systemPrompt!=null){
					androidClient.showToast(systemPrompt);
				}
			}
		});
	}
	
	/**
	 * 创建页面
	 * @param pageClass
	 * @return
	 * @throws Exception
	 */
	public Page createPage(Class<?> pageClass) throws Exception {
		// Uses the no-argument constructor and sets the id afterwards, unlike the reflective path
		// in createPage, then registers the page for getPage.
		Page page = (Page)pageClass.newInstance();
		page.setId(++pageIndex);
		openingPages.put(page.getId(), page);
		return page;
	}
	
	/**
	 * 创建页面
	 * @param url
	 * @param pageInstance
	 * @param owner
	 * @return
	 * @throws Exception
	 */
	public Page createPage(String url, JSONObject pageInstance, String owner) throws Exception {
		// A null instance yields null instead of a page; any other instance gets a new id through
		// pageId -1.
		return (pageInstance==null ? null : createPage(-1, url, pageInstance, owner));
	}
	
	/**
	 * 获取页面对象
	 * @param intent
	 * @return
	 * @throws Exception
	 */
	public Page getPage(Intent intent) throws Exception {
		//如果应用已经退出，重新载入应用
		if(mainPage==null) {
			// loadApp runs synchronously, so mainPage is available for the preset-id branch below.
			loadApp();
		}
		//如果指定了url参数，直接打开页面
		String url = intent.getStringExtra("url");

		// A url extra is opened synchronously, and the callback fills pages[0] before openPage
		// returns. If the response carried only a systemPrompt, pages[0] stays null and the pageId
		// path is used.
		if(url!=null) {
			//如果在应用桌面，不处理
			if(androidClient.onDesktop) {
				return null;
			}
			final Page[] pages = new Page[1];
			ServiceFactory.getPageService().openPage(url, false, new PageServiceCallback(){
				public void onPageDownload(Page page) throws Exception {
					pages[0] = page;
				}
			});
			if(pages[0]!=null) {
				return pages[0];
			}
		}
		// A missing pageId defaults to 0 and so returns mainPage. Other ids are removed when
		// returned, so asking twice for the same id gives null the second time.
		int pageId = intent.getIntExtra("pageId", 0);
		if(pageId<10){ //系统预设页面
			return mainPage;
		}
		return openingPages.remove(pageId);
	}
	
	/**
	 * 获取页面切换动画
	 * @param page
	 * @param finished
	 * @param transparent
	 * @return [进入动画, 退出动画], 如果返回null，不使用动画
	 */
	public int[] getTransitionAnimation(Page page, boolean finished, boolean transparent, boolean isTask) {
		// The animation comes from the page definition, then the app default, then a built-in
		// choice: zoom when finishing a task, horizontalTranslate otherwise. For example, no page
		// setting, default verticalTranslate, finished false and transparent true give push_up_in
		// and hold. An unknown name returns null, meaning no animation.
		String animation = JSONUtils.getString(page.getPageDefinition(), "transitionAnimation");
		if(animation==null || animation.equals("")){
			animation = defaultTransitionAnimation;
		}
		if(animation==null || animation.equals("") || "default".equals(animation)){
			animation = (finished && isTask) ? "zoom" : "horizontalTranslate"; 
		}
		String inAnimation = null;
		String outAnimation = null;
		if("horizontalTranslate".equals(animation)){ //水平移动
			inAnimation = finished ? "push_right_in" : "push_left_in";
			outAnimation = finished ? "push_right_out" : "push_left_out";
		}
		else if("verticalTranslate".equals(animation)){ //垂直移动
			inAnimation = finished ? "push_down_in" : "push_up_in";
			outAnimation = finished ? "push_down_out" : "push_up_out";
		}
		else if("alpha".equals(animation)){ //渐隐渐显
			inAnimation = "alpha_in";
			outAnimation = "alpha_out";
		}
		//缩放
		else if("zoom".equals(animation)){ 
			inAnimation = finished ? "hold" : "zoom_out";
			outAnimation = finished ? "zoom_in" : "hold";
		}
		//旋转
		else if("rotate".equals(animation)){
			inAnimation = finished ? "hold" : "scale_rotate_in";
			outAnimation = finished ? "scale_rotate_out" : "hold";
		}
		else{ //无动画
			return null;
		}
		//如果是透明窗口，禁用进出页面动画
		if(transparent){
			// Finishing holds the incoming page still and opening holds the outgoing one, so only
			// the transparent page's own side moves.
			if(finished){
				inAnimation = "hold";
			}
			else{
				outAnimation = "hold";
			}
		}
		// Both names are resolved as resources of type anim, and the array is always in the order
		// in, out.
		return new int[]{
			androidClient.getResourceId("anim", inAnimation),
			androidClient.getResourceId("anim", outAnimation)
		};
	}
	
	/**
	 * 读入页面定义
	 * @param pageInfo，页面信息对象，包含path, modified属性
	 * @return
	 * @throws Exception
	 */
	public JSONObject loadPageDefinition(JSONObject pageInfo) throws Exception {
		// path is read through JSONUtils, but modified is read with getString, which throws a
		// JSONException when the key is absent.
		return loadPageDefinition(JSONUtils.getString(pageInfo, "path"), pageInfo.getString("modified"));
	}
	
	/**
	 * 读入页面定义
	 * @param path
	 * @param modified
	 * @return
	 * @throws Exception
	 */
	private JSONObject loadPageDefinition(String path, String modified) throws Exception {
		// A new modified value yields a different URL for the same path. The request is
		// synchronous, and the result is null when no data was downloaded.
		String url = Environment.contextPath + "/mobile/page.shtml" +
					 "?path=" + URLEncoder.encode(path, "utf-8") +
					 "&mobile.modified=" + modified;
		final JSONObject[] jsonObject = new JSONObject[1];
		DataService dataService = ServiceFactory.getDataService();
		dataService.openRequest(url, ResponseDataType.JSON, false, false, true, 0, 0, new DataServiceCallback(){
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				jsonObject[0] = (JSONObject)data;
			}
		});
		return jsonObject[0];
	}

	/**
	 * 加载视频播放器页面定义
	 * @return
	 * @throws Exception
	 */
	public JSONObject loadVideoPlayerDefinition() throws Exception {
		// Takes the second element of the player definition's elements as the body and copies its
		// wrap and child elements into a new division element that has no parent.
		JSONObject pageInfo = JSONUtils.getJSONObject(appInstance, "videoPlayer");
		JSONObject pageDefinition = loadPageDefinition(JSONUtils.getString(pageInfo, "path"), JSONUtils.getString(pageInfo, "modified"));
		JSONObject pageBody = JSONUtils.getJSONObject(JSONUtils.getJSONArray(pageDefinition, "elements"), 1);
		JSONObject videoPlayerDefinition = generatePageElement(null, "division");
		JSONUtils.setString(videoPlayerDefinition, "wrap", JSONUtils.getString(pageBody, "wrap"));
		JSONUtils.setJSONArray(videoPlayerDefinition, "elements", JSONUtils.getJSONArray(pageBody, "elements"));
		return videoPlayerDefinition;
	}
	
	/**
	 * 加载文件列表
	 * @param fileType
	 * @return
	 * @throws Exception
	 */
	public JSONArray listFiles(String fileType) throws Exception {
		//根据fileType获取文件列表修改时间
		String timestamp = JSONUtils.getString(appInstance, fileType + "Modified");
		// The timestamp is read from appInstance under fileType plus "Modified", so fileType
		// "image" reads imageModified. A missing key returns null without any request.
		if(timestamp==null){
			return null;
		}
		String url = Environment.contextPath + "/mobile/listFiles.shtml?fileType=" + URLEncoder.encode(fileType, "utf-8") + "&mobile.modified=" + timestamp;
		final JSONArray[] jsons = new JSONArray[1];
		final boolean[] cached = new boolean[]{true};
		DataService dataService = ServiceFactory.getDataService();
		dataService.openRequest(url, ResponseDataType.JSON, false, false, true, 0, 0, new DataServiceCallback(){
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				jsons[0] = (JSONArray)data;
				cached[0] = isCached;
			}
		});
		//如果没有从缓存获取到数据，转向预缓存所有文件
		if(!cached[0]){
			if(jsons[0]!=null){
				for(int i=0; i<jsons[0].length(); i++){
					JSONObject json = JSONUtils.getJSONObject(jsons[0], i);
					dataService.openRequest(JSONUtils.getString(json, "url"), ResponseDataType.BINARY, true, false, true, 0, 0, null);
				}
			}
		}
		return jsons[0];
	}
	
	/**
	 * 打开选择页面
	 * @param selectDefinitionUrl
	 * @param callback
	 * @throws Exception
	 */
	public void openSelectPage(String selectDefinitionUrl, final PageServiceCallback callback) throws Exception {
		// The definition request is asynchronous, and response start and failure are forwarded to
		// the caller. In onFailed the caller's result comes first, and the default handling runs
		// only when it returns false.
		DataService dataService = ServiceFactory.getDataService();
		dataService.openRequest(selectDefinitionUrl, ResponseDataType.JSON, true, false, true, 0, 0, new DataServiceCallback(){
			private JSONObject selectDefinition;
			private Page selectPage;
			
			@Override
			public void onResponseStart(HttpResponse response, int responseLength) throws Exception {
				super.onResponseStart(response, responseLength);
				callback.onResponseStart(response, responseLength);
			}
			
			@Override
			public boolean onFailed(HttpResponse response, String errorDescription) throws Exception {
				return callback.onFailed(response, errorDescription) || super.onFailed(response, errorDescription);
			}

			@Override
			public void onDataUpdated(String url, Object data, String owner) throws Exception {
				super.onDataUpdated(url, data, owner);
				selectDefinition = (JSONObject)data;
				// A select page whose activity has not started yet takes the new definition in place.
				// If it is already open, it is rebuilt with the new definition under a new id and the
				// old parameters.
				if(selectPage!=null && selectPage.getActivity()==null) {
					selectPage.setParameter("selectDefinition", selectDefinition);
				}
				else if(selectPage!=null) {
					Page refreshedPage = createPage(-1, selectPage.getUrl(), selectPage.getPageInstance(), owner);
					refreshedPage.setParameters(selectPage.getParameters());
					refreshedPage.setParameter("selectDefinition", selectDefinition);
					selectPage.getActivity().refreshActivity(refreshedPage);
				}
			}

			@Override
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				selectDefinition = (JSONObject)data;
				//转向打开选择页面
				String selectPageUrl = Environment.contextPath + "/mobile/select.shtml" + (JSONUtils.getBoolean(selectDefinition, "multiSelect") ? "?multiSelect=true" : "");
				// The select page is also opened asynchronously. The definition is attached as its
				// selectDefinition parameter before the caller sees the page, and a null page
				// still reaches the caller.
				openPage(selectPageUrl, true, new PageServiceCallback(){
					public void onPageDownload(Page page) throws Exception {
						super.onPageDownload(page);
						if(page!=null) { //只有提示(systemPrompt)时为null
							selectPage = page;
							selectPage.setParameter("selectDefinition", selectDefinition);
						}
						callback.onPageDownload(page);
					}

					@Override
					public boolean onFailed(HttpResponse response, String errorDescription) throws Exception {
						return callback.onFailed(response, errorDescription) || super.onFailed(response, errorDescription);
					}
				});
			}
		});
	}
	
	/**
	 * 生成页面单元
	 * @param parentElement
	 * @param type
	 * @return
	 */
	public JSONObject generatePageElement(JSONObject parentElement, String type) {
		// When a parent is given, the new element is also added to the parent's elements array,
		// with -1 passed as the position.
		JSONObject pageElement = new JSONObject();
		JSONUtils.setString(pageElement, "type", type);
		if(parentElement!=null){
			JSONUtils.addJSONArrayElement(parentElement, "elements", pageElement, -1);
		}
		return pageElement;
	}
	
	/**
	 * 应用已退出
	 */
	public void onExitApp() throws Exception {
		// Clearing mainPage makes the next getPage call run loadApp again.
		mainPage = null;
		appInstance = null;
	}
	
	/**
	 * 获取主页面
	 * @return
	 */
	public Page getMainPage() {
		return mainPage;
	}
}
