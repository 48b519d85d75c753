/*
 * Wraps an Android TextView as the inner view of this framework view. createView builds the widget
 * with wrap_content size, an optional single line with an end ellipsis, and its text. applyStyle
 * applies font and horizontal alignment. setText stores the text and, only after createView has
 * run, pushes it to the widget and flags remeasurement.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 文字
 */
public class TextView extends com.ralnoza.androidclient.view.View {
	/**
	 * Set to true only at the end of createView; before that, setText just stores the text.
	 */
	private boolean created = false;
	private String text;
	
	/**
	 * @param context
	 */
	public TextView(Context context, JSONObject elementDefinition, com.ralnoza.androidclient.view.View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	protected WrapView createView() throws Exception {
		WrapView wrapView = super.createView();
		//创建文字控件
		android.widget.TextView textView = new android.widget.TextView(getContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(layoutParams);
		if(JSONUtils.getBoolean(getElementDefinition(), "noWrap")) { //是否不允许折行
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
		// Stored text wins when it is non-empty; null or "" falls back to the definition's "text".
		textView.setText(text==null || text.equals("") ? JSONUtils.getString(getElementDefinition(), "text") : text); //文字
		// Drops Android's extra font padding above and below the text, so the measured height fits
		// the lines.
		textView.setIncludeFontPadding(false);
		setInnerView(textView);
		created = true;
		return wrapView;
	}
		
	/**
	 * 设置文字是否可选择
	 * @param enable
	 */
	public void setTextIsSelectable(boolean enable) {
		// Needs the inner widget from createView. All four flags follow the single argument.
		android.widget.TextView textView = (android.widget.TextView)getInnerView();
		textView.setEnabled(enable);
		textView.setTextIsSelectable(enable);
		textView.setFocusable(enable);
		textView.setLongClickable(enable);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getInheritedStyle()
	 */
	public InheritedStyle getInheritedStyle() {
		// Style is inherited only when the parent's stylesheet has a "text" child class; without a
		// parent, or without that class, the result is null.
		return getParentView()==null ? null : getParentView().getStyleSheet().getChildClasses()==null || !getParentView().getStyleSheet().getChildClasses().containsKey("text") ? null : new InheritedStyle(getParentView(), "text");
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#applyStyle()
	 */
	protected void applyStyle() {
		super.applyStyle();
		android.widget.TextView textView = (android.widget.TextView)getInnerView();
		applyFontStyle(textView);
		// Any alignment other than "center" or "right" becomes left.
		textView.setGravity("center".equals(getStyleSheet().getHorizontalAlign()) ? Gravity.CENTER_HORIZONTAL : "right".equals(getStyleSheet().getHorizontalAlign()) ? Gravity.RIGHT : Gravity.LEFT ); //文字对齐
	}
	
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text, boolean remeasure) {
		this.text = text;
		if(created) {
			((android.widget.TextView)getInnerView()).setText(text);
			// With remeasure set, only this view is flagged; otherwise the parent's children are
			// marked unmeasured.
			if(remeasure) {
				setNeedRemeasure(true);
			}
			else {
				getParentView().setChildViewsMeasured(false); //父控件的子控件需要重新测量
			}
		}
	}
}
