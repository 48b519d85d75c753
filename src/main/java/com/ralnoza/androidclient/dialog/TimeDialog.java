/*
 * Builds a time-picking dialog with two scrolling pickers, or three when secondEnabled is TRUE,
 * each pre-set from the time parameter. initDialogBody lays the pickers out in one non-wrapping
 * row with colon labels between them. The view callbacks size and centre that row and pass child
 * views on to each picker. doOk joins the selections into zero-padded text, stores it as time and
 * finishes with RESULT_OK. Every picker list has a blank entry at each end, so a picker's index is
 * the value plus one.
 */
package com.ralnoza.androidclient.dialog;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.View;

import java.util.Map;

import org.json.JSONObject;

/**
 * 时间: 时、分(、秒)各一个纵向滚动的选取控件, 参数time为"HH:mm"或"HH:mm:ss"
 *
 */
public class TimeDialog extends Dialog {
	private ListPicker[] pickers; //时、分、秒

	public TimeDialog(Map<String, Object> parameters) {
		super(parameters);
		String time = (String)parameters.get("time");
		// A null time gives no parts, so every picker starts at 00; "7" sets only the hour.
		String[] values = time==null ? new String[0] : time.split(":");
		// Only Boolean.TRUE enables seconds; a missing flag or any other value gives two pickers.
		pickers = new ListPicker[Boolean.TRUE.equals(parameters.get("secondEnabled")) ? 3 : 2];
		for(int i=0; i<pickers.length; i++) {
			// 首尾各留一个空项, 使第一项和最后一项可以滚到中间; 第n项为数值n-1
			String[] items = new String[(i==0 ? 24 : 60) + 2];
			for(int j=1; j<items.length-1; j++) {
				items[j] = StringUtils.formatNumber(j - 1, 2, true);
			}
			int value = StringUtils.parseInt(i<values.length ? values[i] : null, 0);
			// The value is clamped to 0..items.length-3, which is 0..23 for hours and 0..59
			// otherwise, then shifted one past the blank. For example, "30" as an hour becomes 23,
			// which is selected index 24.
			pickers[i] = new ListPicker(items, 3, "timePicker", false, Math.max(0, Math.min(value, items.length - 3)) + 1);
		}
	}

	@Override
	protected String getDialogStyleClassName() {
		return "timeDialog";
	}

	@Override
	protected void initDialogBody(JSONObject body) {
		JSONObject timeBody = ServiceFactory.getPageService().generatePageElement(body, "division");
		// The flag lets onInitChildView pick out this row container among the child views.
		JSONUtils.setBoolean(timeBody, "timeBody", true);
		JSONUtils.setString(timeBody, "wrap", "no");
		for(int i=0; i<pickers.length; i++) {
			if(i>0) {
				JSONUtils.setString(ServiceFactory.getPageService().generatePageElement(timeBody, "textView"), "text", ":");
			}
			pickers[i].init(timeBody);
		}
	}

	@Override
	public void onInitChildView(Activity activity, DialogPage dialogPage, View childView, StyleSheet styleSheet) throws Exception {
		super.onInitChildView(activity, dialogPage, childView, styleSheet);
		if(JSONUtils.getBoolean(childView.getElementDefinition(), "timeBody")) {
			styleSheet.setWidth("100%");
			styleSheet.setHorizontalAlign("center");
			styleSheet.setVerticalAlign("middle");
			return;
		}
		if("timePicker".equals(JSONUtils.getString(childView.getElementDefinition(), "styleClassName"))) {
			//样式未指定大小时,每项40dp高
			if("auto".equals(styleSheet.getWidth())) styleSheet.setWidth("60");
			if("auto".equals(styleSheet.getHeight())) styleSheet.setHeight("120");
		}
		// The row container has already returned above, so it never reaches the pickers here.
		for(int i=0; i<pickers.length; i++) {
			pickers[i].onResetStyleSheet(childView, styleSheet);
		}
	}

	@Override
	public void onPageElementCreated(Activity activity, DialogPage dialogPage, View childView) throws Exception {
		super.onPageElementCreated(activity, dialogPage, childView);
		for(int i=0; i<pickers.length; i++) {
			pickers[i].onPageElementCreated(childView);
		}
	}

	@Override
	protected void doOk(Activity activity, View okButtonView) throws Exception {
		String time = "";
		for(int i=0; i<pickers.length; i++) {
			// Subtracting one undoes the leading blank; for example, selected indexes 10 and 6
			// give "09:05".
			time += (i==0 ? "" : ":") + StringUtils.formatNumber(pickers[i].getSelectedIndex() - 1, 2, true);
		}
		getParameters().put("time", time);
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
