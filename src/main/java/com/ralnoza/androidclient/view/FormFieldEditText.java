/*
 * Builds the text input for a form field. retrieveStyleSheet resolves its width, then createView
 * makes an EditText set up from the enclosing FormField's field definition (input mode, type,
 * read-only flags, row and length limits) and from this element's own definition (default value,
 * alignment). Listeners pass focus changes, text changes and clicks to that FormField. A touch
 * listener lets multi-line or read-only boxes scroll or hand touches on. applyStyle then copies
 * the parent view's font onto the box, and createView expects a FormField ancestor to exist.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 编辑框
 *
 */
public class FormFieldEditText extends View {

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormFieldEditText(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		// The base sheet comes first; only its width is overridden below.
		super.retrieveStyleSheet(); //获取样式表
		String width = JSONUtils.getString(getElementDefinition(), "width");
    	if(width==null) { //默认宽度100%
    		 width = "100%";
    	}
    	else if(width.indexOf('%')==-1) {
    		 float fontSize = DimensionUtils.sp2px(getActivity(), getParentView().getStyleSheet().getFontSize());
    		 // For example, if the parent font converts to 28px, width "10" becomes 280px, and the
    		 // cast drops any fraction.
    		 width = (int)(fontSize * Float.parseFloat(width)) + "px"; //按父级字体大小转换为像素宽度
    	}
    	getStyleSheet().setWidth(width);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	protected WrapView createView() throws Exception {
		WrapView wrapView = super.createView(); //创建视图
		final FormField formField = (FormField)findParentView(FormField.class, false); //查找字段视图
		// Input mode and type come from the FormField's field definition, not from this element.
		String inputMode = JSONUtils.getString(formField.getFieldDefinition(), "inputMode"); //取输入方式
		String type = JSONUtils.getString(formField.getFieldDefinition(), "type"); //取字段类型
		// Only textarea and htmleditor give a multi-line box; a null mode counts as single-line.
		boolean singleLine = (!"textarea".equals(inputMode) && !"htmleditor".equals(inputMode)); //是否单行
		final EditText editText = new EditText(getContext());
		editText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() { //焦点变化时
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				((FormField)findParentView(FormField.class, false)).setSelected(hasFocus); //选择/取消选择时更新背景
			}
		});
		// The watcher is added before setText below, so setting the default value also notifies
		// the FormField through onContentChanged.
		editText.addTextChangedListener(new TextWatcher() {
			/* (non-Javadoc)
			 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
			 */
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Errors from the field are logged rather than thrown back into the text-editing
				// code.
				try {
					formField.onContentChanged();
				} catch (Throwable e) {
					Log.e("FormFieldEditText", "onContentChanged", e);
				}
			}

			/* (non-Javadoc)
			 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
			 */
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}

			/* (non-Javadoc)
			 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
			 */
			public void afterTextChanged(Editable s) {

			}
		});
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); //设置布局参数
		editText.setSingleLine(singleLine); //设置是否单行
		editText.setOnClickListener(new android.view.View.OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(android.view.View v) {
				try {
					int[] location = new int[2]; //位置
					editText.getLocationOnScreen(location);
					// The made-up ACTION_DOWN event carries the box's top-left screen position, so
					// the FormField handles the click as if it were tapped there.
					formField.onClick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, location[0], location[1], 0)); //转交给父级字段处理点击
				} catch (Throwable e) {
					Log.e("FormFieldEditText", "onClick", e);
				}
			}
		});
		editText.setText(JSONUtils.getString(getElementDefinition(), "value")); //设置默认值
		editText.setPadding(0, 0, 0, 0); //取消边框的内边界
		if(!singleLine) {
			editText.setGravity(Gravity.TOP | Gravity.LEFT); //居上、居左
			editText.setHorizontallyScrolling(false); //禁止横向滚动
			// maxRows falls back to 6 for htmleditor, otherwise to the field's rows, otherwise to
			// 6.
			int minRows = JSONUtils.getInt(formField.getElementDefinition(), "minRows", 2); //最小行数，默认2
			int maxRows = JSONUtils.getInt(formField.getElementDefinition(), "maxRows", "htmleditor".equals(inputMode) ? 6 : JSONUtils.getInt(formField.getFieldDefinition(), "rows", 6)); //最大行数，默认6
			// When the range is empty the height is fixed at minRows, so minRows 4 with rows 3
			// gives exactly 4 lines.
			if(minRows>=maxRows) {
				editText.setLines(minRows);
			}
			else {
				editText.setMinLines(minRows);
				editText.setMaxLines(maxRows);
			}
		}
		else {
			// A missing align takes the parent's horizontal alignment; any value other than center
			// or right ends up left-aligned.
			String align = JSONUtils.getString(getElementDefinition(), "align"); //取对齐方式
			if(align==null) {
				align = getParentView().getStyleSheet().getHorizontalAlign(); //取父级视图的对齐方式
			}
			int gravity = Gravity.CENTER_VERTICAL; //单行居中
			if("center".equals(align)) {
				gravity = gravity | Gravity.CENTER_HORIZONTAL;
			}
			else if("right".equals(align)) {
				gravity = gravity | Gravity.RIGHT;
			}
			else { //居左
				gravity = gravity | Gravity.LEFT;
			}
			editText.setGravity(gravity); //设置对齐方式
		}
		// Select-only, read-only and attachment fields cannot take focus, so no keyboard opens,
		// but clicks still reach the FormField through the click listener.
		if(JSONUtils.getBoolean(formField.getFieldDefinition(), "selectOnly") || JSONUtils.getBoolean(formField.getFieldDefinition(), "readonly") || "attachment".equals(inputMode)) {
			//如果是只读字段，则不可编辑
			editText.setCursorVisible(false);
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
		}
		// This check comes after the read-only block so that isFocusable already reflects it.
		if(!singleLine || !editText.isFocusable()) {
			//让EditText支持滚动
			editText.setOnTouchListener(new android.view.View.OnTouchListener() {
				public boolean onTouch(android.view.View v, MotionEvent event) {
					// Read-only boxes pass the touch to this element's wrapper view.
					if(!editText.isFocusable()) {
						//如果是只读类字段，转交给所在视图响应触摸
						getView().onTouchEvent(event);
					}
					else if(canVerticalScroll(editText)) { //判断EditText可否滚动
						// canVerticalScroll is true when the text is taller than the visible area.
						// With 300px of text in 200px the difference is 100, and scrollY 0 passes
						// since 0 < 99; shorter text gives a negative difference and fails at
						// scrollY 0. While it holds, parents keep off the gesture until it ends or
						// is cancelled.
						v.getParent().requestDisallowInterceptTouchEvent(true); //告诉其父级视图不要拦截滚动事件
						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL) {
							v.getParent().requestDisallowInterceptTouchEvent(false); //允许父级视图拦截滚动事件
						}
					}
					// Returning false lets the EditText still handle the event itself.
					return false;
				}
			});
		}
		int inputType = InputType.TYPE_CLASS_TEXT; //默认为文字输入
		int maxCharacters = 0; //最大字数
		if("date".equals(inputMode)) { //日期类型
			maxCharacters = 10; //yyyy-MM-dd
			inputType = InputType.TYPE_CLASS_DATETIME;
		}
		else if("time".equals(inputMode)) { //时间类型
			maxCharacters = 2;
			inputType = InputType.TYPE_CLASS_NUMBER;
		}
		else if("datetime".equals(inputMode)) {
			// In datetime mode the boxes are siblings: the first (index 0) holds a 10-character
			// date, and each later box a 2-character number.
			int index = getParentView().getChildViews().indexOf(this);
			maxCharacters = index==0 ? 10 : 2; //第一个为日期，其余为时间
			inputType = index==0 ? InputType.TYPE_CLASS_DATETIME : InputType.TYPE_CLASS_NUMBER;
		}
		else { //其他类型
			String maxCharactersString = JSONUtils.getString(formField.getFieldDefinition(), "maxCharacters");
			// A missing maxCharacters means no limit; a non-numeric value makes parseInt throw out
			// of createView.
			maxCharacters = maxCharactersString==null ? 0 : Integer.parseInt(maxCharactersString);
			if("number".equals(type)) {
				String length = JSONUtils.getString(formField.getFieldDefinition(), "length");
				// Numbers are always signed. Decimals are allowed unless length is set without a
				// comma, so "8" gives integers only, while "8,2" or no length allows decimals.
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | (length!=null && length.indexOf(',')==-1 ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			else if("phone".equals(type)) {
				inputType = InputType.TYPE_CLASS_PHONE;
			}
		}
		// A limit of 0 or less becomes Integer.MAX_VALUE, which in practice means no limit.
		editText.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(maxCharacters<=0 ? Integer.MAX_VALUE : maxCharacters)
		}); //设置一个长度限制的filter
		// Password boxes get the password variation but never the multi-line flag.
		if("password".equals(inputMode)) {
			editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else {
			editText.setInputType(inputType | (singleLine ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
		}
		// Replaces the EditText's default background drawable with a transparent colour.
		editText.setBackgroundColor(Color.TRANSPARENT);
		setInnerView(editText);
		return wrapView;
	}
	
	/**
	 * 检查EditText可否垂直滚动
	 * @param editText
	 * @return
	 */
	private boolean canVerticalScroll(EditText editText) {
		//内容的总高度
		int scrollRange = editText.getLayout().getHeight();
		//控件实际显示的高度
		int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
		//内容总高度 - 控件实际显示的高度 = 垂直剩余可滚动的距离
		int scrollDifference = scrollRange - scrollExtent;
		//返回控制滚动的条件判断
		return (scrollDifference != 0) && (editText.getScrollY() > 0 || editText.getScrollY() < scrollDifference - 1);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#applyStyle()
	 */
	protected void applyStyle() {
		super.applyStyle();
		// The EditText takes its font from the parent view's style sheet, not from its own.
		getParentView().applyFontStyle((android.widget.TextView)getInnerView()); //应用字体样式
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onScrolled(boolean)
	 */
	protected void onScrolled(boolean fromScrollView) throws Exception {
	
	}
}
