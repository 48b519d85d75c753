/*
 * Shows an image as the background of a plain Android view. createView sizes the view from the
 * definition's width and height in dp. It builds a private style sheet that names the image and
 * draws it stretched, centred and not repeated, and sets a drawable made from that sheet. setSrc
 * and setSize change the image or the size afterwards, and the created flag records whether the
 * sheet exists yet.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 图片，使用View的背景显示图片
 *
 */
public class Image extends View {
	private StyleSheet imageStyleSheet;
	/**
	 * This stays false until createView has built imageStyleSheet; setSrc only updates the sheet
	 * when it is true.
	 */
	private boolean created = false; //是否已创建
	private String src;
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public Image(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	protected WrapView createView() throws Exception {
		WrapView wrapView = super.createView();
		android.view.View imageView = new android.view.View(getContext()) {
			/* (non-Javadoc)
			 * @see android.view.View#onDetachedFromWindow()
			 */
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				// Frees the background bitmap once the view leaves the window; the background must
				// be the ViewDrawable set in createView.
				View.ViewDrawable viewDrawable = (View.ViewDrawable)getBackground();
				viewDrawable.recycleBitmap(); //回收位图
			}
		};
		int width = DimensionUtils.dp2px(getActivity(), JSONUtils.getInt(getElementDefinition(), "width", 0)); //获取指定宽度
		int height = DimensionUtils.dp2px(getActivity(), JSONUtils.getInt(getElementDefinition(), "height", 0));
		boolean autoSize = JSONUtils.getBoolean(getElementDefinition(), "autoSize");
		// A missing or zero size, or autoSize, makes the view fill its parent in that direction.
		if(autoSize || width==0) {
			width = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		if(autoSize || height==0) {
			height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height)); //设置大小
		imageStyleSheet = new StyleSheet();
		// A non-empty src from setSrc takes precedence over the definition's src.
		imageStyleSheet.setBackgroundImage(new StyleSheet.StyleMap<>(src==null || src.equals("") ? JSONUtils.getString(getElementDefinition(), "src") : src));
		imageStyleSheet.setBackgroundColor(new StyleSheet.StyleMap<>(Color.TRANSPARENT));
		imageStyleSheet.setShape("rect");
		imageStyleSheet.setBackgroundRepeat(new StyleSheet.StyleMap<>("no-repeat"));
		imageStyleSheet.setBackgroundStretch(new StyleSheet.StyleMap<>("full"));
		imageStyleSheet.setBackgroundXPosition(new StyleSheet.StyleMap<>("center"));
		imageStyleSheet.setBackgroundYPosition(new StyleSheet.StyleMap<>("center"));
		//根据层样式表创建混合背景
		imageView.setBackground(getDrawable(imageStyleSheet, null));
		setInnerView(imageView);
		created = true;
		return wrapView;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getStyleClassName()
	 */
	public String getStyleClassName() {
		return "image";
	}
	
	public void setSize(int width, int height) {
		// Width and height are in dp, and the inner view must already exist. The remeasure flag
		// lets the layout account for the new size.
		getInnerView().setLayoutParams(new LinearLayout.LayoutParams(DimensionUtils.dp2px(getContext(), width), DimensionUtils.dp2px(getContext(), height)));
		setNeedRemeasure(true);
	}
	
	public void setSrc(String src) {
		this.src = src;
		// Before createView the value is only stored, and createView picks it up.
		if(created) {
			imageStyleSheet.setBackgroundImage(new StyleSheet.StyleMap<>(src));
			getInnerView().invalidate();
		}
	}
	
	public String getSrc() {
		return src;
	}
}
