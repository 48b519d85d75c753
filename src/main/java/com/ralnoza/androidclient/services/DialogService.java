/*
 * Opens calendar, time, list, input and confirm dialogs as the page mobile/dialog.shtml inside the
 * given activity. Each public method packs its own values into a parameter map. openDialog adds
 * the dialog name and title, starts the page and, when it finishes, posts the listener call to
 * Environment.handler. The listener's onOk runs only for an OK result with the confirm button;
 * every other outcome goes to onClose.
 */
package com.ralnoza.androidclient.services;

import android.content.Intent;
import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogService {
	
	/**
	 * 打开日历对话框
	 * @param activity
	 * @param dialogTitle
	 * @param date
	 * @param dialogListener
	 * @throws Exception
	 */
	public void openCalendarDialog(Activity activity, String dialogTitle, Date date, Dialog.DialogListener dialogListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("date", date);
		// A null title falls back to a fixed default label; the input and confirm dialogs have no
		// such fallback and pass null through.
		openDialog(activity, "CalendarDialog", dialogTitle==null ? "日期" : dialogTitle, parameters, dialogListener);
	}
	
	/**
	 * 打开时间对话框
	 * @param activity
	 * @param dialogTitle
	 * @param time
	 * @param secondEnabled
	 * @param dialogListener
	 * @throws Exception
	 */
	public void openTimeDialog(Activity activity, String dialogTitle, String time, boolean secondEnabled, Dialog.DialogListener dialogListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("time", time);
		// Stored as a boxed Boolean in the map.
		parameters.put("secondEnabled", secondEnabled);
		openDialog(activity, "TimeDialog", dialogTitle==null ? "时间" : dialogTitle, parameters, dialogListener);
	}
	
	/**
	 * 打开移动列表对话框
	 * @param activity
	 * @param dialogTitle
	 * @param items
	 * @param value
	 * @param dialogListener
	 * @throws Exception
	 */
	public void openListDialog(Activity activity, String dialogTitle, JSONArray items, String value, Dialog.DialogListener dialogListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("items", items);
		parameters.put("value", value);
		openDialog(activity, "ListDialog", dialogTitle==null ? "列表" : dialogTitle, parameters, dialogListener);
	}
	
	/**
	 * 打开移动输入对话框
	 * @param activity
	 * @param dialogTitle
	 * @param label
	 * @param value
	 * @param dataType
	 * @param inputMode
	 * @param required
	 * @param dialogListener
	 * @throws Exception
	 */
	public void openInputDialog(Activity activity, String dialogTitle, String label, String value, String dataType, String inputMode, boolean required, Dialog.DialogListener dialogListener) throws Exception {
		JSONObject inputField = new JSONObject();
		// The single field is always named "value"; a null input mode defaults to "text" and a
		// null data type to "string".
		JSONUtils.setString(inputField, "name", "value");
		JSONUtils.setString(inputField, "inputMode", inputMode!=null ? inputMode : "text");
		JSONUtils.setString(inputField, "title", label);
		JSONUtils.setString(inputField, "type", dataType != null ? dataType : "string");
		JSONUtils.setString(inputField, "defaultValue", value);
		JSONUtils.setBoolean(inputField, "required", required);
		// Wrapping the field in a one-element array sends single-field input through the same path
		// as multi-field forms.
		openInputDialog(activity, dialogTitle, new JSONObject[] { inputField }, dialogListener);
	}
	
	/**
	 * 打开移动输入对话框
	 * @param activity
	 * @param dialogTitle
	 * @param inputFields
	 * @param dialogListener
	 * @throws Exception
	 */
	public void openInputDialog(Activity activity, String dialogTitle, JSONObject[] inputFields, Dialog.DialogListener dialogListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("inputFields", inputFields);
		openDialog(activity, "InputDialog", dialogTitle, parameters, dialogListener);
	}
	
	/**
	 * 打开移动确认对话框
	 * @param activity
	 * @param dialogTitle
	 * @param message
	 * @param buttonNames
	 * @param dialogListener
	 * @throws Exception
	 */
	public void openConfirmDialog(Activity activity, String dialogTitle, String message, String[] buttonNames, Dialog.DialogListener dialogListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("message", message);
		parameters.put("buttonNames", buttonNames);
		openDialog(activity, "ConfirmDialog", dialogTitle, parameters, dialogListener);
	}
	
	/**
	 * 打开移动对话框
	 * @param activity
	 * @param dialogName
	 * @param dialogTitle
	 * @param parameters
	 * @param dialogListener
	 * @throws Exception
	 */
	private void openDialog(Activity activity, String dialogName, String dialogTitle, Map<String, Object> parameters, final Dialog.DialogListener dialogListener) throws Exception {
		// A null map is replaced so the name and title can still be added.
		if(parameters==null) {
			parameters = new HashMap<String, Object>();
		}
		// Written after the caller's values, so these two keys overwrite any same-named entries.
		parameters.put("dialogName", dialogName);
		parameters.put("dialogTitle", dialogTitle);
		// Without a listener no FinishListener is registered, so the dialog's result is ignored.
		activity.startActivity(Environment.contextPath + "/mobile/dialog.shtml", false, false, true, parameters, dialogListener==null ? null : new Activity.FinishListener() {
			public void onFinish(final Page finishedPage, final int requestCode, final int resultCode, Intent data) throws Exception {
				//延后调用回调函数
				Environment.handler.postDelayed(new Runnable() {
					public void run() {
						try {
							// onOk needs both RESULT_OK and the button name "确定"; for example,
							// RESULT_OK with another button name, or any cancelled result, goes to
							// onClose with the result code and button name.
							if(resultCode==android.app.Activity.RESULT_OK && "确定".equals(finishedPage.getParameters().get("buttonName"))) {
								dialogListener.onOk(finishedPage.getParameters());
							}
							else {
								dialogListener.onClose(resultCode, (String)finishedPage.getParameters().get("buttonName"), finishedPage.getParameters());
							}
						}
						catch (Throwable th) {
							// Listener errors are logged and stop here, inside the posted
							// Runnable.
							Log.e("DialogService", "onCloseDialog", th);
						}
					}
				}, 20);
			}
		});
	}
}
