/*
 * Holds the state of one displayed page: id, final and first-requested URL, data owner, a private
 * copy of the page definition, the page instance and a parameter map. It also supplies lifecycle
 * and event hooks that subclasses override. The host is expected to call init before the page
 * handles clicks, because init stores the Activity that getActivity returns. onClick sends each
 * action either to the Activity as a page URL or to the script service as script text.
 */
package com.ralnoza.androidclient.pages;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.TabStripContent;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 页面
 * Only ONE public constructor: PageService takes getConstructors()[0] blindly.
 */
public class Page {
	private int id; //页面ID
	private String url; //最终URL(重定向后)
	private String originalUrl; //最初请求的URL
	private String owner; //数据所有者
	private JSONObject pageDefinition; //页面定义
	private JSONObject pageInstance; //页面实例
	/**
	 * Null values are allowed, so getParameter returns null both for a missing name and for a name
	 * stored with null.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>(); //页面参数,允许null值
	private Activity activity;

	/**
	 * @param id
	 * @param url
	 * @param pageDefinition 复制一份,调用者会直接修改页面定义
	 * @param pageInstance
	 */
	public Page(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		this.id = id;
		this.url = url;
		this.originalUrl = url;
		// The definition is copied by serializing it and parsing the text again, so the caller can
		// keep changing its own object without affecting this page.
		this.pageDefinition = JSONUtils.parseJSONObject(pageDefinition==null ? null : pageDefinition.toString());
		this.pageInstance = pageInstance;
	}

	/**
	 * 初始化,在PageView创建后、initView之前调用;子类在这里挂接视图监听
	 * @param activity
	 * @param pageView
	 * @throws Exception
	 */
	public void init(Activity activity, PageView pageView) throws Exception {
		// Until this runs, getActivity returns null, and onClick would fail on any URL action.
		this.activity = activity;
	}

	/**
	 * 页面已显示(setContentView之后)
	 * @param activity
	 * @param pageView
	 * @throws Exception
	 */
	public void onPageCreated(Activity activity, PageView pageView) throws Exception {
		
	}

	/**
	 * 页面关闭,返回false时不关闭
	 * @param activity
	 * @return
	 * @throws Exception
	 */
	public boolean onPageFinished(Activity activity) throws Exception {
		// The default of true lets the page close; an override returns false to keep it open.
		return true;
	}

	/**
	 * 点击按钮/链接: URL打开新页面,其他当作脚本执行
	 * @param srcView
	 * @param execute
	 * @throws Exception
	 */
	public void onClick(View srcView, String execute) throws Exception {
		if(execute==null || execute.isEmpty()) return;
		// Only the prefix is removed, and the rest is classified below. For example,
		// "javascript:/home" opens the page "/home", while "javascript:save()" runs "save()" as
		// script.
		if(execute.startsWith("javascript:")) {
			execute = execute.substring("javascript:".length());
		}
		// Absolute http(s) URLs and server-relative paths open a new page; any other text is
		// handed to the script service together with the view that was clicked.
		if(execute.startsWith("http://") || execute.startsWith("https://") || execute.startsWith("/")) {
			getActivity().startActivity(execute, false, false, false, null, null);
		}
		else {
			ServiceFactory.getScriptService().executeScript(execute, srcView);
		}
	}

	/**
	 * 选中标签页
	 * @param tabStripContent
	 * @param tabIndex
	 * @throws Exception
	 */
	public void onTabSelected(TabStripContent tabStripContent, int tabIndex) throws Exception {
		
	}

	public Activity getActivity() {
		return activity;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return 页面定义本身(不是副本)
	 */
	public JSONObject getPageDefinition() {
		return pageDefinition;
	}

	public JSONObject getPageInstance() {
		return pageInstance;
	}

	public void setPageInstance(JSONObject pageInstance) {
		this.pageInstance = pageInstance;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * @return 页面自己的参数表(可修改)
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * 复制参数到页面自己的参数表
	 * @param parameters
	 */
	public void setParameters(Map<String, Object> parameters) {
		// A new map replaces the old one, so a map returned earlier by getParameters stops
		// reflecting the page, and the caller's map is never shared.
		this.parameters = new HashMap<String, Object>();
		if(parameters!=null) {
			this.parameters.putAll(parameters);
		}
	}

	public boolean getParameterBooleanValue(String name) {
		Object value = parameters.get(name);
		if(value instanceof Boolean) return (Boolean)value;
		// Only a Boolean or the exact string "true" counts as true; "TRUE", other values and a
		// missing name all give false.
		return "true".equals(value);
	}

	public long getParameterLongValue(String name) {
		Object value = parameters.get(name);
		// Numbers are truncated by longValue, so 3.9 gives 3.
		if(value instanceof Number) return ((Number)value).longValue();
		try {
			return Long.parseLong((String)value);
		}
		catch(Exception e) {
			// A missing name fails Long.parseLong(null), and a value that is neither Number nor
			// String fails the cast; both failures give 0, as does unparsable text such as "12a".
			return 0;
		}
	}
}
