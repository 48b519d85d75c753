/*
 * List dialog that fills its body with one selectable row for each entry of the items parameter,
 * inside a vertically scrolling division. Rows whose value matches the value parameter start
 * selected, and tapping a row moves the single selection to it. On OK, the chosen row's index and
 * item object are written to the parameters map as selectedItemIndex and selectedItem.
 */
package com.ralnoza.androidclient.dialog;

import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.View;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * ClassName: ListDialog 
 * @Description: 列表对话框
 *
 */
public class ListDialog extends Dialog {
	/**
	 * Currently selected row view, or null; set when a preselected row is created and changed by
	 * row clicks.
	 */
	private View selectedItem; //选中的列表项
	
	/**
	 * @param parameters
	 */
	public ListDialog(Map<String, Object> parameters) {
		super(parameters);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#getDialogStyleClassName()
	 */
	@Override
	protected String getDialogStyleClassName() {
		return "listDialog";
	}
		
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#initDialogBody(org.json.JSONObject)
	 */
	@Override
	protected void initDialogBody(JSONObject dialogBodyElement) {
		String value = (String)getParameters().get("value");
		JSONArray items = (JSONArray)getParameters().get("items");
		// The structure is body, then scroll division, then list body, then one division per item;
		// the two flags are used for sizing in onInitChildView.
		JSONObject scrollView = ServiceFactory.getPageService().generatePageElement(dialogBodyElement, "division");
		JSONUtils.setBoolean(scrollView, "listScrollView", true);
		JSONObject listBody = ServiceFactory.getPageService().generatePageElement(scrollView, "division");
		JSONUtils.setBoolean(listBody, "listBody", true);
		JSONUtils.setString(listBody, "wrap", "always");
		// A missing items array yields an empty list.
		for(int i=0; i<(items==null ? 0 : items.length()); i++) {
			JSONObject listItem = ServiceFactory.getPageService().generatePageElement(listBody, "division");
			JSONUtils.setString(listItem, "wrap", "no");
			JSONUtils.setString(listItem, "styleClassName", "listItem");
			// itemIndex ties the row back to its entry in items and marks it as a row for
			// onPageElementCreated.
			JSONUtils.setInt(listItem, "itemIndex", i);
			String title = JSONUtils.getString(JSONUtils.getJSONObject(items, i), "title");
			String itemValue = JSONUtils.getString(JSONUtils.getJSONObject(items, i), "value");
			// Preselection happens only when a value was passed. An item with no value or an empty
			// one is compared by its title, so with value "A" the item {title:"A"} is selected.
			if(value!=null) {
				if(itemValue==null || itemValue.isEmpty()) {
					itemValue = title;
				}
				if(itemValue.equals(value)) {
					JSONUtils.setBoolean(listItem, "selected", true);
				}
			}
			JSONObject listItemText = ServiceFactory.getPageService().generatePageElement(listItem, "textView");
			JSONUtils.setString(listItemText, "text", title);
			JSONUtils.setBoolean(listItemText, "noWrap", true);
			JSONUtils.setString(listItemText, "styleClassName", "listItemText");
			JSONObject listItemBox = ServiceFactory.getPageService().generatePageElement(listItem, "division");
			JSONUtils.setString(listItemBox, "styleClassName", "listItemBox");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#doOk(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.View)
	 */
	@Override
	protected void doOk(Activity activity, View okButton) throws Exception {
		if(selectedItem!=null) {
			int selectedItemIndex = JSONUtils.getInt(selectedItem.getElementDefinition(), "itemIndex", -1);
			getParameters().put("selectedItemIndex", selectedItemIndex);
			// The item object is fetched again from items by the row's index.
			getParameters().put("selectedItem", JSONUtils.getJSONObject((JSONArray)getParameters().get("items"), selectedItemIndex));
			activity.setResult(Activity.RESULT_OK);
		}
		// Without a selection the dialog still closes, but no result code is set here.
		activity.finish();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onInitChildView(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View, com.ralnoza.androidclient.model.StyleSheet)
	 */
	@Override
	public void onInitChildView(Activity activity, DialogPage dialogPage, View pageElementView, StyleSheet styleSheet) throws Exception {
		super.onInitChildView(activity, dialogPage, pageElementView, styleSheet);
		if(JSONUtils.getBoolean(pageElementView.getElementDefinition(), "listBody")) {
			styleSheet.setWidth("100%");
		}
		else if(JSONUtils.getBoolean(pageElementView.getElementDefinition(), "listScrollView")) {
			styleSheet.setWidth("100%");
			// The scroll view is capped at height 300 and scrolls vertically, while the list body
			// inside spans its width.
			styleSheet.setMaxHeight("300");
			styleSheet.setScrollBar("scrollY");
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onPageElementCreated(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View)
	 */
	@Override
	public void onPageElementCreated(Activity activity, DialogPage dialogPage, final View pageElementView) throws Exception {
		super.onPageElementCreated(activity, dialogPage, pageElementView);
		// Only rows carry itemIndex; every other element returns here.
		if(JSONUtils.getInt(pageElementView.getElementDefinition(), "itemIndex", -1)==-1) return;
		// If several rows matched the value, each is marked selected and the last one created
		// becomes selectedItem.
		if(JSONUtils.getBoolean(pageElementView.getElementDefinition(), "selected")) {
			this.selectedItem = pageElementView;
			selectedItem.setSelected(true);
		}
		pageElementView.setSupportTouchActions(View.TOUCH_ACTION_CLICK);
		pageElementView.setViewEventListener(new View.ViewEventListener(null) {
			@Override
		    public boolean onClick(MotionEvent event) throws Exception {
				super.onClick(event);
				// Tapping the selected row changes nothing. Otherwise the previous row is
				// unselected first so only one row shows as selected.
				if(selectedItem!=pageElementView) {
					if(selectedItem!=null) {
						selectedItem.setSelected(false);
					}
					selectedItem = pageElementView;
					selectedItem.setSelected(true);
				}
				return true;
			}
		});
	}
}
