/*
 * Confirmation dialog that shows the "message" parameter as text, with buttons that can be named
 * through the "buttonNames" parameter. Any button press ends the activity with RESULT_OK, so doOk
 * has nothing to do.
 */
package com.ralnoza.androidclient.dialog;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 确认对话框
 *
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Map<String, Object> parameters) {
		super(parameters);
	}
	
	@Override
	protected String getDialogStyleClassName() {
		return null;
	}
	
	@Override
    protected void doOk(Activity activity, View okButtonView) throws Exception {
	}
	
	@Override
	protected void initDialogBody(JSONObject body) {
		String message = (String)getParameters().get("message");
		JSONObject messageView = ServiceFactory.getPageService().generatePageElement(body, "textView");
		JSONUtils.setString(messageView, "text", message);
	}
	
	@Override
	protected Map<String, String> getDialogButtons() {
		// All names but the last go to "确定" and then "其它1" to "其它3", at most four; the last name
		// is always the cancel button. E.g. {"A","B","C"} gives 确定=A, 其它1=B, 取消=C, and a single
		// name gives only 取消.
		String[] buttonNames = (String[])getParameters().get("buttonNames");
		if(buttonNames ==null || buttonNames.length == 0) {
			return super.getDialogButtons();
		}
		Map<String, String> buttons = new HashMap<>();
		String[] buttonTypes = {"确定", "其它1", "其它2", "其它3"};
		//前命令按钮,支持4个按钮
		for(int i=0; i<Math.min(buttonTypes.length, buttonNames.length - 1); i++) {
			buttons.put(buttonTypes[i], buttonNames[i]);
		}
		//取消按钮
		buttons.put("取消", buttonNames[buttonNames.length - 1]);
		return buttons;
	}
	
	@Override
	public boolean onClickButton(View actionElement, String command) throws Exception {
		// Every button, cancel included, finishes with RESULT_OK; the command is not checked here.
		super.onClickButton(actionElement, command);
		actionElement.getActivity().setResult(Activity.RESULT_OK);
		actionElement.getActivity().finish();
		return true;
	}
}
