/*
 * A form view whose fields are FormField children, found by walking the view tree. Values that no
 * field holds fall back to the hiddenFields of the activity's element instance. After
 * initialisation, each FormFieldHint is linked to a field and the form service sets up the form.
 * Field change and focus-loss events then go to the handler held in form, and change events also
 * go to the listener if it is a FormEventListener.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表单, 字段为其中的FormField, 隐藏字段保存在表单实例的hiddenFields中
 *
 */
public class Form extends Division {
	/**
	 * Must be set before onFieldValueChanged or onFieldLostFocus runs, since both call it without
	 * a null check.
	 */
	private com.ralnoza.androidclient.forms.Form form; //表单处理器
	
	/**
	 * 表单事件监听器
	 */
	public static class FormEventListener extends View.ViewEventListener {
		
		/**
		 * No owning view is passed; onFieldValueChanged does nothing unless a subclass overrides
		 * it.
		 */
		public FormEventListener() {
			super(null);
		}
		
		/**
		 * 字段值发生变化
		 * @param fieldName
		 * @throws Exception
		 */
		public void onFieldValueChanged(String fieldName) throws Exception {
			
		}
	}

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public Form(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#initView(int)
	 */
	public void initView(int index) throws Exception {
		super.initView(index);
		linkFormFieldHints();
		ServiceFactory.getFormService().init(this); //初始化表单处理器
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onChildViewReloaded(com.ralnoza.androidclient.view.View)
	 */
	protected void onChildViewReloaded(View childView) {
		super.onChildViewReloaded(childView);
		linkFormFieldHints(); //延迟载入的字段(如操作页面的标签页)载入后
	}
	
	/**
	 * 字段提示关联到它前面最近的字段
	 */
	private void linkFormFieldHints() {
		final FormField[] formField = new FormField[1];
		traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				// Fields and hints are met in traversal order, so each hint goes to the last field
				// seen before it, and a hint that comes before any field is skipped. Unlike
				// getField's callback, this one returns false for every view.
				if(view instanceof FormField) formField[0] = (FormField)view;
				else if(view instanceof FormFieldHint && formField[0]!=null) formField[0].setFormFieldHint((FormFieldHint)view);
				return false;
			}
		});
	}
	
	/**
	 * 获取字段,没有时返回null
	 * @param fieldName
	 * @return
	 */
	public View getField(final String fieldName) {
		final View[] field = new View[1];
		traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				// The first field with the name wins. fieldName must be non-null, since equals is
				// called on it.
				if(field[0]==null && view instanceof FormField && fieldName.equals(((FormField)view).getFieldName())) field[0] = view;
				return field[0]!=null;
			}
		});
		return field[0];
	}
	
	/**
	 * 获取字段值: 可编辑字段的值, 否则为隐藏字段的值, 再否则为字段实例的值
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public String getFieldStringValue(String fieldName) throws Exception {
		FormField field = (FormField)getField(fieldName);
		// Lookup order is the field's own value, then the first hiddenFields entry holding the
		// name, then the value stored in the field instance. The result is null when none of these
		// has it.
		String value = field==null ? null : field.getFieldStringValue(false);
		if(value!=null) return value;
		JSONArray hiddenFields = JSONUtils.getJSONArray(getActivity().getElementInstance(this), "hiddenFields");
		for(int i=0; i<(hiddenFields==null ? 0 : hiddenFields.length()); i++) {
			JSONObject hiddenField = JSONUtils.getJSONObject(hiddenFields, i);
			if(hiddenField.has(fieldName)) return JSONUtils.getString(hiddenField, fieldName);
		}
		return field==null ? null : JSONUtils.getString(field.getFieldInstance(), "value");
	}
	
	/**
	 * 设置字段值, 没有可编辑字段时保存为隐藏字段
	 * @param fieldName
	 * @param value
	 * @throws Exception
	 */
	public void setFieldValue(String fieldName, String value) throws Exception {
		FormField field = (FormField)getField(fieldName);
		// A field that exists but gives a null value is not written. The value goes to the hidden
		// fields instead, just as it does when no field has the name.
		if(field!=null && field.getFieldValue(false)!=null) {
			field.setFieldValue(value==null ? null : Collections.singletonList(value));
		}
		else {
			ServiceFactory.getFormService().setHiddenFieldValue(this, fieldName, value, true);
		}
	}
	
	/**
	 * 字段获取焦点
	 * @param fieldName
	 */
	public void setFieldFocus(String fieldName) {
		((FormField)getField(fieldName)).requestFocus();
	}
	
	/**
	 * 字段值发生变化
	 * @param fieldName
	 * @throws Exception
	 */
	public void onFieldValueChanged(String fieldName) throws Exception {
		form.onFieldChanged(this, fieldName);
		// The form handler hears of the change before the listener does.
		if(getViewEventListener() instanceof FormEventListener) {
			((FormEventListener)getViewEventListener()).onFieldValueChanged(fieldName);
		}
	}
	
	/**
	 * 字段失去焦点
	 * @param fieldName
	 * @param changed
	 * @throws Exception
	 */
	public void onFieldLostFocus(String fieldName, boolean changed) throws Exception {
		form.onFieldLostFocus(this, fieldName, changed);
	}

	public com.ralnoza.androidclient.forms.Form getForm() {
		return form;
	}

	public void setForm(com.ralnoza.androidclient.forms.Form form) {
		this.form = form;
	}
}
