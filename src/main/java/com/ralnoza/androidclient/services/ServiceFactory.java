/*
 * Holds one shared instance of each client service in static fields and hands them out through
 * static getters. init creates every instance against the given AndroidClient, so it has to run
 * before any getter is used; until then each getter returns null. Calling init again replaces all
 * instances, while code still holding an old instance keeps using it.
 */
package com.ralnoza.androidclient.services;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.im.IMService;

/**
 * 服务工厂
 * 
 */
public class ServiceFactory {
	/**
	 * These are static fields, so each service is shared by every caller that goes through this
	 * class.
	 */
	private static DataService dataService;
	private static SessionService sessionService;
	private static StyleService styleService;
	private static PageService pageService;
	private static FormService formService;
	private static RecordListService recordListService;
	private static DialogService dialogService;
	private static FileSystemService fileSystemService;
	private static FileUploadService fileUploadService;
	private static PopupBarService popupBarService;
	private static MenuService menuService;
	private static HardwareService hardwareService;
	private static ScriptService scriptService;
	private static IMService imService;
	private static BuiltInWebService builtInWebService;
	
	/**
	 * 初始化
	 * @param androidClient
	 */
	public static void init(AndroidClient androidClient) {
		// StyleService, DialogService and BuiltInWebService are built without the client.
		// RecordListService reads its class-mapping resource inside its constructor, so the
		// client's resources must already be readable when init runs.
		dataService = new DataService(androidClient);
		sessionService = new SessionService(androidClient);
		styleService = new StyleService();
		pageService = new PageService(androidClient);
		formService = new FormService(androidClient);
		recordListService = new RecordListService(androidClient);
		dialogService = new DialogService();
		fileSystemService = new FileSystemService(androidClient);
		fileUploadService = new FileUploadService(androidClient);
		popupBarService = new PopupBarService(androidClient);
		menuService = new MenuService(androidClient);
		hardwareService = new HardwareService(androidClient);
		// ScriptService reaches other services through these getters only when a script runs, not
		// while it is being built.
		scriptService = new ScriptService(androidClient);
		imService =  new IMService(androidClient);
		builtInWebService = new BuiltInWebService();
	}
	
	/**
	 * 返回数据服务
	 * @return
	 */
	public static DataService getDataService() {
		return dataService;
	}

	/**
	 * 返回会话服务
	 * @return
	 */
	public static SessionService getSessionService() {
		return sessionService;
	}
	
	/**
	 * 返回样式服务
	 * @return
	 */
	public static StyleService getStyleService() {
		return styleService;
	}

	/**
	 * 返回页面服务
	 * @return
	 */
	public static PageService getPageService() {
		return pageService;
	}

	/**
	 * 返回表单服务
	 * @return
	 */
	public static FormService getFormService() {
		return formService;
	}
	
	/**
	 * 返回记录列表服务
	 * @return
	 */
	public static RecordListService getRecordListService() {
		return recordListService;
	}

	/**
	 * 返回对话框服务
	 * @return
	 */
	public static DialogService getDialogService() {
		return dialogService;
	}

	/**
	 * 返回文件系统服务
	 * @return
	 */
	public static FileSystemService getFileSystemService() {
		return fileSystemService;
	}

	/**
	 * 获取文件上传服务
	 * @return
	 */
	public static FileUploadService getFileUploadService() {
		return fileUploadService;
	}

	/**
	 * 返回弹出栏服务
	 * @return
	 */
	public static PopupBarService getPopupBarService() {
		return popupBarService;
	}

	/**
	 * 返回菜单服务
	 * @return
	 */
	public static MenuService getMenuService() {
		return menuService;
	}
	
	/**
	 * @return the hardwareService
	 */
	public static HardwareService getHardwareService() {
		return hardwareService;
	}

	/**
	 * @return the scriptService
	 */
	public static ScriptService getScriptService() {
		return scriptService;
	}

	/**
	 * @return the imService
	 */
	public static IMService getIMService() {
		// SessionService starts this service on login and logs it out on logout.
		return imService;
	}

	/**
	 * 获取内置网页服务
	 * @return
	 */
	public static BuiltInWebService getBuiltInWebService() {
		return builtInWebService;
	}
}
