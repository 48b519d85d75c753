/*
 * Form helper for pages that have a tab strip. On submit it keeps the visible tab by adding that
 * tab's tabId to the action URL. On creation it reselects the tab named by the page URL's
 * mobile.tabSelected parameter, or otherwise the tab flagged as selected.
 */
package com.ralnoza.androidclient.forms;

import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.TabStrip;
import com.ralnoza.androidclient.view.View;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * 操作表单Helper
 *
 */
public class ActionForm extends Form {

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
		TabStrip tabStrip = (TabStrip)form.findChildView(TabStrip.class, false);
		if(tabStrip!=null) { //有分页标签
			String tabId = JSONUtils.getString(tabStrip.getTabSelected().getElementDefinition(), "tabId"); //获取当前标签
			if(tabId!=null) {
				// actionUrl is a one-element array so the URL can be changed in place: "save?id=1"
				// becomes "save?id=1&tabSelected=t2", and a URL without '?' gets
				// "?tabSelected=t2".
				actionUrl[0] += (actionUrl[0].indexOf('?')!=-1 ? "&" : "?") + "tabSelected=" + tabId;
			}
		}
		return super.onBeforeSubmit(form, formDefinition, formInstance, actionUrl, postParameters);
	}

	/**
	 * 表单创建完成
	 * @param form
	 * @throws Exception
	 */
	public void onFormCreated(com.ralnoza.androidclient.view.Form form) throws Exception {
		super.onFormCreated(form);
		final TabStrip tabStrip = (TabStrip)form.findChildView(TabStrip.class, false);
		if(tabStrip!=null) { //有分页标签
			List<View> flagments = tabStrip.getTabStripBody().getChildViews();
			String tabSelected = StringUtils.getQueryParameter(form.getActivity().getPage().getOriginalUrl(), "mobile.tabSelected"); //当前标签
			int index = -1;
			// A tab whose tabId matches the URL parameter wins at once. Otherwise the last tab
			// flagged selected is kept, and the loop stops at the first selected tab only when no
			// parameter was given.
			for(int i = 0; i < flagments.size(); i++) {
				if(tabSelected!=null && tabSelected.equals(JSONUtils.getString(flagments.get(i).getElementDefinition(), "tabId"))) {
					index = i;
					break;
				}
				if(JSONUtils.getBoolean(flagments.get(i).getElementDefinition(), "selected")) {
					index = i;
					if(tabSelected==null) {
						break;
					}
				}
			}
			//定位到当前标签
			if(index > 0) {
				final int selectedTabIndex = index;
				Environment.handler.postDelayed(new Runnable() {
					public void run() {
						tabStrip.setTabSelected(selectedTabIndex);
					}
				}, 10);
			}
		}
	}
}
