/*
 * Runs a page through a Dialog subclass named by the "dialogName" parameter. init loads that class
 * from Dialog's package, builds it with the page's parameter map and initialises it; onPageCreated
 * then notifies it, and clicks are forwarded to it. init must run before the other two methods,
 * because dialog is null until then.
 */
package com.ralnoza.androidclient.pages;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.View;

import java.util.Map;

import org.json.JSONObject;

/**
 * 对话框页面
 *
 */
public class DialogPage extends Page {

	/**
	 * Created in init and used by the other two overrides.
	 */
	private Dialog dialog;
	
	public DialogPage(int pageId, String urlString, JSONObject pageDefinition, JSONObject pageInstance) {
		super(pageId, urlString, pageDefinition, pageInstance);
	}

	@Override
	public void init(Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		//生成对话框对象
		@SuppressWarnings("unchecked")
		Class<Dialog> cls = (Class<Dialog>)Class.forName(Dialog.class.getPackage().getName() + "." + getParameters().get("dialogName")); //对话框名字
		// The named class needs a public constructor taking a Map, otherwise getConstructor
		// throws. A missing class throws from Class.forName, and both failures propagate out of
		// init.
		dialog = cls.getConstructor(Map.class).newInstance(getParameters());
		dialog.init(activity, pageView, this);
	}

	@Override
	public void onPageCreated(Activity activity, PageView pageView) throws Exception {
		super.onPageCreated(activity, pageView);
		dialog.onDialogCreated(activity, this, pageView);
	}
	
	@Override
	public void onClick(View view, String execute) throws Exception {
		// Every click with its execute string goes to the dialog, without base-class handling.
		dialog.onClickButton(view, execute);
	}
}
