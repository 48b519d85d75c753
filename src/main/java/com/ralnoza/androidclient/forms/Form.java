package com.ralnoza.androidclient.forms;

import com.ralnoza.androidclient.view.View;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * 表单Helper
 *
 */
public class Form {
	
	/**
	 * 表单创建完成
	 * @param form
	 * @throws Exception
	 */
	public void onFormCreated(com.ralnoza.androidclient.view.Form form) throws Exception {
		
	}
	
	/**
	 * 表单字段修改
	 * @param form
	 * @param fieldName
	 * @throws Exception
	 */
	public void onFieldChanged(com.ralnoza.androidclient.view.Form form, String fieldName) throws Exception {
		
	}
	
	/**
	 * 表单字段失去焦点
	 * @param form
	 * @param fieldName
	 * @throws Exception
	 */
	public void onFieldLostFocus(com.ralnoza.androidclient.view.Form form, String fieldName, boolean changed) throws Exception {
		
	}
	
	/**
	 * 提交前处理,如果返回false，则中断提交
	 * @param form
	 * @param formDefinition
	 * @param formInstance
	 * @param actionUrl
	 * @param postParameters
	 * @return
	 * @throws Exception
	 */
	public boolean onBeforeSubmit(com.ralnoza.androidclient.view.Form form, JSONObject formDefinition, JSONObject formInstance, String[] actionUrl, List<NameValuePair> postParameters) throws Exception {
		return true;
	}
	
	/**
	 * 点击按钮
	 * @param form
	 * @param button
	 * @param url
	 * @throws Exception
	 */
	public void onClickButton(com.ralnoza.androidclient.view.Form form, View button, String url) throws Exception {
		form.getActivity().getPage().onClick(button==null ? form : button, url);
	}
}
