/*
 * Input dialog that builds a two-column table in the dialog body, with one labelled form field for
 * each entry of the inputFields parameter. During child setup it right-aligns the label cells and
 * collects the input form fields in order. doOk copies each field's value into the parameters map
 * under the field's name and closes with RESULT_OK. If reading a value fails, it shows the message
 * and keeps the dialog open.
 */
package com.ralnoza.androidclient.dialog;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * ClassName: InputDialog 
 * @Description: 输入对话框
 *
 */
public class InputDialog extends Dialog {
	/**
	 * Input form fields in setup order; doOk reads them in this order.
	 */
	private List<FormField> formFields = new ArrayList<FormField>();
	
	/**
	 * @param parameters
	 */
	public InputDialog(Map<String, Object> parameters) {
		super(parameters);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#getDialogStyleClassName()
	 */
	@Override
	protected String getDialogStyleClassName() {
		return null;
	}
		
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#initDialogBody(org.json.JSONObject)
	 */
	@Override
	protected void initDialogBody(JSONObject dialogBodyElement) {
		// The parameter must hold a JSONObject array; each entry serves as the field definition
		// and supplies title, inputMode and that mode's options.
		JSONObject[] inputFields = (JSONObject[])getParameters().get("inputFields");
		//表格
		JSONObject table = ServiceFactory.getPageService().generatePageElement(dialogBodyElement, "table");
		JSONUtils.setInt(table, "rows", inputFields.length);
		JSONUtils.setInt(table, "cols", 2);
		//表格行
		for(int i=0; i<inputFields.length; i++) {
			JSONObject tableRow = ServiceFactory.getPageService().generatePageElement(table, "tableRow");
			JSONObject tableCell = ServiceFactory.getPageService().generatePageElement(tableRow, "tableCell");
			JSONUtils.setBoolean(tableCell, "labelCell", true);
			String label = JSONUtils.getString(inputFields[i], "title");
			// With no title the label cell stays empty; otherwise a full-width colon follows the
			// title.
			if(label!=null) {
				JSONObject textView = ServiceFactory.getPageService().generatePageElement(tableCell, "textView");
				JSONUtils.setString(textView, "text", label + "：");
			}
			tableCell = ServiceFactory.getPageService().generatePageElement(tableRow, "tableCell");
			JSONObject formField = ServiceFactory.getPageService().generatePageElement(tableCell, "formField");
			// This flag lets onInitChildView collect the field; the input definition itself is
			// attached as field.
			JSONUtils.setBoolean(formField, "inputFormField", true);
			JSONUtils.setString(formField, "wrap", "no");
			JSONUtils.setJSONObject(formField, "field", inputFields[i]);
			String fieldInputMode = JSONUtils.getString(inputFields[i], "inputMode");
			// The input mode picks the form field's sub-elements; a missing mode gives a one-line
			// box, and an unknown mode adds none.
			if(fieldInputMode==null || "text".equals(fieldInputMode)) { //单行输入框
				ServiceFactory.getPageService().generatePageElement(formField, "formField.EditText");
			}
			else if("textarea".equals(fieldInputMode)) { //多行输入框
				ServiceFactory.getPageService().generatePageElement(formField, "formField.EditText");
				String minRows = JSONUtils.getString(inputFields[i], "minRows");
				String maxRows = JSONUtils.getString(inputFields[i], "maxRows");
				// Both row counts default to 2 when the field gives none.
				if(minRows==null) minRows = "2";
				JSONUtils.setString(formField, "minRows", minRows);
				if(maxRows==null) maxRows = "2";
				JSONUtils.setString(formField, "maxRows", maxRows);
			}
			else if("select".equals(fieldInputMode) ||
					"dropdown".equals(fieldInputMode) ||
					"date".equals(fieldInputMode)) { //下拉列表,日期
				ServiceFactory.getPageService().generatePageElement(formField, "formField.EditText"); //显示数值
				ServiceFactory.getPageService().generatePageElement(formField, "formField.Button"); //下拉按钮
			}
			else if("checkbox".equals(fieldInputMode)) { //复选框
				ServiceFactory.getPageService().generatePageElement(formField, "formField.Button");
			}
			else if("time".equals(fieldInputMode)) { //时间
				boolean secondEnabled = JSONUtils.getBoolean(inputFields[i], "secondEnabled");
				// Each box except the last is followed by a colon text view. With seconds this
				// gives box : box : box at 33% each; without, box : box at 50% each; a button
				// follows.
				for(int j=0; j<(secondEnabled ? 3 : 2); j++) {
					JSONObject editText = ServiceFactory.getPageService().generatePageElement(formField, "formField.EditText");
					JSONUtils.setString(editText, "align", "center");
					JSONUtils.setString(editText, "width", (secondEnabled ? "33%" : "50%")); 
					if(j<(secondEnabled ? 2 : 1)) {
						JSONObject textView = ServiceFactory.getPageService().generatePageElement(formField, "formField.TextView");
						JSONUtils.setString(textView, "text", ":");
					}
				}
				ServiceFactory.getPageService().generatePageElement(formField, "formField.Button");
			}
			else if("datetime".equals(fieldInputMode)) { //日期时间
				ServiceFactory.getPageService().generatePageElement(formField, "formField.EditText"); //日期
				ServiceFactory.getPageService().generatePageElement(formField, "formField.Button"); //日期按钮
				// After the date box and its button come three time boxes of width 2, separated by
				// two colons, then one more button.
				for(int j=0; j<3; j++) {
					JSONObject editText = ServiceFactory.getPageService().generatePageElement(formField, "formField.EditText");
					JSONUtils.setString(editText, "align", "center");
					JSONUtils.setString(editText, "width", "2"); 
					if(j<2) {
						JSONObject textView = ServiceFactory.getPageService().generatePageElement(formField, "formField.TextView");
						JSONUtils.setString(textView, "text", ":");
					}
				}
				ServiceFactory.getPageService().generatePageElement(formField, "formField.Button");
			}
			else if("radio".equals(fieldInputMode) || "multibox".equals(fieldInputMode)) { //单选按钮组,复选框组
				String itemsText = JSONUtils.getString(inputFields[i], "itemsText");
				// Items are separated by the NUL character. Each label is the part before the
				// first |, trimmed, so "Yes|1" shows Yes, and each item gets a box.
				String[] items = itemsText.split("\0");
				for(int j=0; j<items.length; j++) {
					JSONObject item = ServiceFactory.getPageService().generatePageElement(formField, "formField.Item");
					ServiceFactory.getPageService().generatePageElement(item, "formField.Box");
					JSONObject text = ServiceFactory.getPageService().generatePageElement(item, "formField.TextView");
					JSONUtils.setString(text, "text", items[j].split("\\|")[0].trim());
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onInitChildView(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View, com.ralnoza.androidclient.model.StyleSheet)
	 */
	@Override
	public void onInitChildView(Activity activity, DialogPage dialogPage, View pageElementView, StyleSheet styleSheet) throws Exception {
		// Super runs first so the body and button handling still applies.
		super.onInitChildView(activity, dialogPage, pageElementView, styleSheet);
		if(JSONUtils.getBoolean(pageElementView.getElementDefinition(), "labelCell")) {
			styleSheet.setHorizontalAlign("right");
			styleSheet.setVerticalAlign("middle");
		}
		else if(pageElementView instanceof FormField && JSONUtils.getBoolean(pageElementView.getElementDefinition(), "inputFormField")) {
			formFields.add((FormField)pageElementView);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#doOk(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.View)
	 */
	@Override
	protected void doOk(Activity activity, View okButton) throws Exception {
		//校验数据有效性,获取数据
		for(FormField formField : formFields) {
			try {
				// If reading a value throws, its message is shown as a toast and the method
				// returns without a result or finishing, so the dialog stays open. Values stored
				// for earlier fields stay in the map.
				getParameters().put(formField.getFieldName(), formField.getFieldValue(true));
			}
			catch(Throwable e) {
				activity.getAndroidClient().showToast(e.getMessage());
				return;
			}
		}
		// Reached only when every field was read.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
