/*
 * Keeps the current login name and user name, encrypted in preferences and cached in memory.
 * saveLoginName writes and caches both values and starts the IM service. removeLoginName clears
 * them and logs out of the IM and data services. The getters load and decrypt the stored values
 * the first time they are needed.
 */
package com.ralnoza.androidclient.services;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.util.DesUtils;

/**
 * 会话服务
 * 
 */
public class SessionService {
	private AndroidClient androidClient; //应用
	/**
	 * null means not yet loaded from preferences; "" means loaded, or cleared, with no one logged
	 * in.
	 */
	private String loginName; //登录名
	private String userName; //用户名
	
	/**
	 * 构造方法
	 * @param androidClient
	 */
	public SessionService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 保存登录名
	 * @param loginName
	 * @param userName
	 * @throws Exception
	 */
	public void saveLoginName(String loginName, String userName) throws Exception {
		//保存登录名
		androidClient.setPreference("loginName", DesUtils.desEncrypt(loginName, androidClient.getClientDeviceId(), "utf-8", "DES"));
		//保存用户名, 为null时删除之前保存的
		androidClient.setPreference("userName", userName==null ? null : DesUtils.desEncrypt(userName, androidClient.getClientDeviceId(), "utf-8", "DES"));
		// The cache is updated only after both preference writes succeed, so if encryption throws,
		// the previous in-memory values stay.
		this.loginName = loginName;
		this.userName = userName;
		ServiceFactory.getIMService().startService(); //启动通讯服务
	}
	
	/**
	 * 删除登录名
	 * @throws Exception
	 */
	public void removeLoginName() throws Exception {
		//删除登录名
		androidClient.setPreference("loginName", null);
		//删除用户名
		androidClient.setPreference("userName", null);
		// Setting "" rather than null stops getLoginName from reloading the preferences that were
		// just cleared.
		this.loginName = "";
		this.userName = "";
		ServiceFactory.getIMService().logout(); //登出
		ServiceFactory.getDataService().logout(); //登出
	}
	
	/**
	 * 获取登录名
	 * @return
	 */
	public String getLoginName() {
		return getLoginName(false);
	}
	
	/**
	 * 获取用户名
	 * @return
	 */
	public String getUserName() {
		return getLoginName(true);
	}
	
	/**
	 * 获取登录名
	 * @param returnUserName
	 * @return
	 */
	private String getLoginName(boolean returnUserName) {
		// Loads only once. If decryption throws, both values are dropped and loginName becomes "",
		// so both getters return null.
		if(loginName==null) {
			loginName = androidClient.getPreference("loginName", null);
			userName = androidClient.getPreference("userName", null);
			try {
				loginName = DesUtils.desDecrypt(loginName, androidClient.getClientDeviceId(), "utf-8", "DES");
				userName = (userName==null ? null : DesUtils.desDecrypt(userName, androidClient.getClientDeviceId(), "utf-8", "DES"));
			}
			catch (Throwable e) {
				loginName = null;
				userName = null;
			}
			if(loginName==null) {
				loginName = "";
			}
		}
		// The user name is returned only while a login name is present, so it is null whenever no
		// one is logged in.
		return (loginName==null || loginName.equals("") ? null : (returnUserName ? userName : loginName));
	}
}
