/*
 * One selectable option of a FormField. It is laid out without wrapping and starts selected when
 * its definition says checked. When clicked, it flips its selection unless the base Division
 * handles the click. In radio mode, choosing one option deselects its siblings, and each real
 * change notifies the FormField.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 表单字段元素
 *
 */
public class FormFieldItem extends Division {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldItem(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		setWrap("no"); //不允许包装
		setSupportTouchActions(TOUCH_ACTION_CLICK); //支持点击
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#initView(int)
	 */
	public void initView(int index) throws Exception {
		super.initView(index);
		if(JSONUtils.getBoolean(getElementDefinition(), "checked")) { //选中
			setSelected(true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		FormField formField = (FormField)getParentView();
		// All options of a field share one sheet: the first option builds it from the field's
		// formFieldItem child class and the rest reuse it. The direct parent must be the
		// FormField.
		if(formField.getItemStyleSheet()==null) {
			formField.setItemStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldItem"));
		}
		setStyleSheet(formField.getItemStyleSheet());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onClick(android.view.MotionEvent)
	 */
	public boolean onClick(MotionEvent point) throws Exception  {
		// It toggles only when the base click handling declines, and either way the click counts
		// as handled.
		if(!super.onClick(point)) {
			toggle();
		}
		return true;
	}
	
	public void toggle() {
		FormField formField = (FormField)findParentView(FormField.class, false);
		boolean selectChanged = false;
		if("radio".equals(formField.getInputMode())) {
			// Clicking an already selected radio option does nothing and sends no change notice.
			if(!getView().isSelected()) { //单选
				for(View item : formField.getChildViews()) { //清空选项
					item.setSelected(item==this);
				}
				selectChanged = true;
			}
		}
		else {
			setSelected(!getView().isSelected()); //切换选择
			selectChanged = true;
		}
		if(selectChanged) {
			try {
				formField.onContentChanged();
			} catch (Throwable e) {
				Log.e("FormFieldItem", "onContentChanged", e);
			}
		}
	}
}
