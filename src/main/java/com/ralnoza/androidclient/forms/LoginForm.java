/*
 * Login form helper. A doLogin button stores the typed user name in client preferences and submits
 * the form; on redirect, it decrypts the login and user names carried in the redirect URL and
 * saves them through the session service. When the form opens with an empty user name, the stored
 * name is filled in and focus moves to the password field.
 */
package com.ralnoza.androidclient.forms;

import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DesUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.View;

/**
 * 登录表单Helper
 *
 */
public class LoginForm extends Form {

	/**
	 * 点击按钮
	 * @param form
	 * @param button
	 * @param url
	 * @throws Exception
	 */
	public void onClickButton(com.ralnoza.androidclient.view.Form form, View button, String url) throws Exception {
		// Any other URL, or null, goes to the base handler, which forwards the click to the page.
		if(url!=null && url.startsWith("doLogin")) { //图形用户登录
			final String userName = form.getFieldStringValue("userName");
			if(!userName.equals("")) { //记录最后一次登录的用户
				form.getAndroidClient().setPreference("lastLoginName", userName);
			}
			ServiceFactory.getFormService().submit(false, button, new DataService.DataServiceCallback() {
				public String onRedirect(HttpUtils.HttpResponse response, String redirectUrl) throws Exception {
					String loginName = StringUtils.getQueryParameter(redirectUrl, "mobile.lastLoginName");
					if(loginName!=null) {
						// Both names arrive DES-encrypted as query parameters. The user name is
						// optional and is saved as null when absent, and the redirect then
						// continues through the default handling.
						loginName = DesUtils.desDecrypt(loginName, "DES_KEY_PLACEHOLDER", "utf-8", "DES");
						String userName = StringUtils.getQueryParameter(redirectUrl, "mobile.lastLoginUserName");
						if(userName!=null) {
							userName = DesUtils.desDecrypt(userName, "DES_KEY_PLACEHOLDER", "utf-8", "DES");
						}
						ServiceFactory.getSessionService().saveLoginName(loginName, userName);
					}
					return super.onRedirect(response, redirectUrl);
				}
			});
		}
		else {
			super.onClickButton(form, button, url);
		}
	}

	/**
	 * 表单创建完成
	 * @param form
	 * @throws Exception
	 */
	public void onFormCreated(com.ralnoza.androidclient.view.Form form) throws Exception {
		super.onFormCreated(form);
		String userName = form.getFieldStringValue("userName");
		if(userName.equals("")) { //用户名空,读取上次登录用户
			// Yields null when nothing was stored, which is why the next check tests for null
			// before comparing.
			userName = form.getAndroidClient().getPreference("lastLoginName", null);
			form.setFieldValue("userName", userName);
		}
		if(userName!=null && !userName.equals("")) {
			form.setFieldFocus("password");
		}
	}

}
