/*
 * Turns the style definitions downloaded from the server into StyleSheet objects for views.
 * loadStyleSheets fetches the class list and sets the theme list and current theme inside its
 * download callback. getStyle needs themeId and styleThemes to be set by that callback first,
 * because it calls themeId.equals without a null check. getStyle stacks style layers into a Style
 * map, and the first value written for a style name and status wins. retrieveStyleSheet then turns
 * that map into typed StyleSheet fields. Results are cached per activity under a class name or
 * element id, and callers get cloneStyleSheet copies.
 */
package com.ralnoza.androidclient.services;

import android.graphics.Color;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.PropertyUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 样式服务
 *
 */
public class StyleService {
	public JSONArray styleThemes; //样式主题
	public JSONObject styleSheetClasses; //样式类列表
	public String themeId; //当前主题
	private StyleSheet globalStyleSheet;
	/**
	 * Pairs of {child class id, parent child class id}. After layering, getStyle lets child
	 * "weekend" fill its gaps from "week", and "weekendDay" from "day".
	 */
	private String[][] childClassParents = new String[][] { new String[]{"weekend","week"}, new String[]{"weekendDay","day"} }; //子样式类的父类
	
	/**
	 * 子样式类，用于存放样式
	 *
	 */
	private class Style extends HashMap<String, StyleSheet.StyleMap<String, String>> {
		private static final long serialVersionUID = -7050735429352915639L;
		/**
		 * Maps child class id to its nested Style and stays null until the first child is added.
		 * retrieveStyle creates it as a LinkedHashMap, which keeps declaration order, while
		 * inheritParentStyle creates it as a plain HashMap.
		 */
		private Map<String, Style> childStyles; //子样式类列表
	};
	
	/**
	 * 加载样式
	 * @param appInstance
	 * @throws Exception
	 */
	public void loadStyleSheets(final JSONObject appInstance) throws Exception {
		// The app instance's styleSheetModified value is sent as the mobile.modified parameter, so
		// getString throws if the key is missing.
		String url = Environment.contextPath + "/mobile/styleSheet.shtml" +
					 "?mobile.appId=" + Environment.appId +
					 "&mobile.modified=" + appInstance.getString("styleSheetModified");
		// The three fields are assigned only inside this callback, so they stay unset until it has
		// run.
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.JSON, false, false, true, 0, 0, 
				new DataService.DataServiceCallback() {
					public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
						super.onDataDownloaded(url, data, owner, isCached);
						// The JSON object is expected to hold a "classes" array, which
						// getStyleSheetClass searches by "id".
						styleSheetClasses = (JSONObject)data;
						styleThemes = JSONUtils.getJSONArray(appInstance, "styleThemes"); //样式主题
						// getJSONObject(0) throws if the theme array is empty, and
						// styleThemes.getJSONObject fails if the array is missing.
						themeId = styleThemes.getJSONObject(0).getString("id"); //使用默认的第一个主题
					}
				}
		);
	}
	
	/**
	 * 获取样式表
	 * @param view
	 * @param inheritedStyle
	 * @return
	 */
	public StyleSheet getStyleSheet(View view, View.InheritedStyle inheritedStyle) {
		JSONArray styleSheets = JSONUtils.getJSONArray(view.getElementDefinition(), "styleSheets");
		JSONArray childStyleClasses = JSONUtils.getJSONArray(view.getElementDefinition(), "childStyleClasses");
		String styleClass = JSONUtils.getString(view.getElementDefinition(), "styleClass");
		// standard is true only when the element defines no style sheets, no child style classes
		// and no style class, and there is no inherited style. Only then can the sheet be shared
		// by class name.
		boolean standard = (styleSheets == null && childStyleClasses == null && styleClass == null && inheritedStyle == null); //标准样式类，没有定义样式
		StyleSheet styleSheet;
		if(standard && view.getActivity()!=null) { //标准样式类，没有定义样式
			// Standard views are looked up by class name first. Callers receive a cloneStyleSheet
			// result, never the cached instance.
			styleSheet = view.getActivity().getCachedStyleSheets().get(view.getStyleClassName());
			if(styleSheet!=null) { //有缓存的
				return styleSheet.cloneStyleSheet(); //返回缓存的
			}
		}
		
		String id = JSONUtils.getString(view.getElementDefinition(), "id");
		//不是标准样式，按组件id缓存
		if(id!=null && !id.equals("") && view.getActivity()!=null) {
			// Example: a view with no style definitions and id "btn1" misses the class-name
			// lookup, then misses here, and is built below. It is then stored under its class name
			// only, because the standard branch is tested first.
			styleSheet = view.getActivity().getCachedStyleSheets().get(id);
			if(styleSheet!=null) { //有缓存的
				return styleSheet.cloneStyleSheet(); //返回缓存的
			}
		}
		
		// Reached only on a cache miss, or when the view has no activity.
		styleSheet = getStyleSheet(view, view.getStyleClassName(), inheritedStyle); //获取标准样式类的样式表
		if(standard && view.getActivity()!=null) { //标准样式类，没有定义样式
			view.getActivity().getCachedStyleSheets().put(view.getStyleClassName(), styleSheet); //缓存样式表
			styleSheet = styleSheet.cloneStyleSheet(); //克隆，用于定制
		}
		else if(id!=null && !id.equals("") && view.getActivity()!=null) {
			view.getActivity().getCachedStyleSheets().put(id, styleSheet); //缓存样式表
			styleSheet = styleSheet.cloneStyleSheet(); //克隆，用于定制
		}
		// A non-standard view with no id, or a view without an activity, gets the freshly built
		// sheet, which is neither cached nor cloned.
		return styleSheet;
	}
	
	/**
	 * 获取标准样式类的样式表
	 * @param activity
	 * @param styleClassName
	 * @return
	 */
	public StyleSheet getStyleSheetByClassName(Activity activity, String styleClassName) {
		// activity must be non-null. The cache here is shared with getStyleSheet's class-name
		// entries.
		StyleSheet styleSheet = activity.getCachedStyleSheets().get(styleClassName);
		if(styleSheet!=null) { //有缓存的
			return styleSheet.cloneStyleSheet(); //返回缓存的
		}
		// With no view, getStyle has no element definition or inheritance, so only the standard
		// class, inputbox (when the name matches) and global layers apply.
		styleSheet = getStyleSheet(null, styleClassName, null); //获取标准样式类的样式表
		activity.getCachedStyleSheets().put(styleClassName, styleSheet); //缓存样式表
		return styleSheet.cloneStyleSheet(); //克隆，用于定制
	}
	
	/**
	 * 获取样式表
	 * @param view
	 * @param styleClassName
	 * @param inheritedStyle
	 * @return
	 */
	private StyleSheet getStyleSheet(View view, String styleClassName, View.InheritedStyle inheritedStyle) {
		//1、获取样式
		Style style = getStyle(view==null ? null : view.getActivity(), view==null ? null : view.getElementDefinition(), styleClassName, inheritedStyle);
		//2、构造样式表
		StyleSheet styleSheet = retrieveStyleSheet(style);
		//3、处理子样式
		retrieveChildStyleSheet(styleSheet, style);
		return styleSheet;
	}
	
	/**
	 * 获取子样式表
	 * @param styleSheet
	 * @param style
	 */
	private void retrieveChildStyleSheet(StyleSheet styleSheet, Style style) {
		// With no child styles, the sheet's child classes are left as they are.
		if(style.childStyles==null || style.childStyles.isEmpty()) {
			return;
		}
		// LinkedHashMap keeps the iteration order of style.childStyles.
		styleSheet.setChildClasses(new LinkedHashMap<String, StyleSheet>());
		for(Map.Entry<String, Style> entry : style.childStyles.entrySet()) {
			StyleSheet childStyleSheet = retrieveStyleSheet(entry.getValue());
			styleSheet.getChildClasses().put(entry.getKey(), childStyleSheet);
			// The recursion goes as deep as the child classes are nested.
			retrieveChildStyleSheet(childStyleSheet, entry.getValue()); //处理子样式
		}
	}
	
	/**
	 * 获取样式类的所有样式
	 * @param activity
	 * @param elementDefinition
	 * @param styleClassName
	 * @param inheritedStyle
	 * @return
	 */
	private Style getStyle(Activity activity, JSONObject elementDefinition, String styleClassName, View.InheritedStyle inheritedStyle) {
		// With no element definition, all three stay null, and only the standard, inputbox and
		// global layers below contribute.
		JSONArray styleSheets = elementDefinition==null ? null : JSONUtils.getJSONArray(elementDefinition, "styleSheets");
		JSONArray childStyleClasses = elementDefinition==null ? null : JSONUtils.getJSONArray(elementDefinition, "childStyleClasses");
		String styleClass = elementDefinition==null ? null : JSONUtils.getString(elementDefinition, "styleClass");
		
		//获取默认样式主题
		String defaultStyleThemeId = JSONUtils.getString(JSONUtils.getJSONObject(styleThemes, 0), "id");
		// Example: current theme "t2" and default "t1" give {"t2","t1"}. The whole layer stack
		// runs once per theme, so every "t2" value already set wins over the same name and status
		// from "t1".
		String[] themeIds = themeId.equals(defaultStyleThemeId) ? new String[]{themeId} : new String[]{themeId, defaultStyleThemeId};
		// Layers are merged in priority order: element sheets, named class, inherited view child,
		// inherited class child, pageBody child, standard class, inputbox, global.
		Style style = new Style(); //初始化样式表
		for(int i=0; i<themeIds.length; i++) { //叠加已选主题和默认主题的样式
			
			if(styleSheets!=null || childStyleClasses!=null) { //有定义样式表或子样式类列表
				//构造临时样式类对象
				JSONObject styleSheetClass = new JSONObject();
				// Wraps the element's own definitions in the shape of a style class, renaming
				// childStyleClasses to "childClasses", so retrieveStyle can read them like any
				// class.
				JSONUtils.setJSONArray(styleSheetClass, "styleSheets", styleSheets);
				JSONUtils.setJSONArray(styleSheetClass, "childClasses", childStyleClasses);
				retrieveStyle(style, styleSheetClass, themeIds[i]);
			}
			
			if(styleClass!=null) { //有指定样式类
				// getStyleSheetClass returns null when the class id is not found.
				retrieveStyle(style, getStyleSheetClass(styleClass), themeIds[i]); //叠加样式
			}
			
			//有继承的组件，继承该组件的子样式
			if(inheritedStyle!=null && inheritedStyle.getInheritedView()!=null) {
				// The inherited view's full style, covering both themes, is resolved recursively
				// on each pass. Only its child style named by getInheritedChildClassName is
				// merged, and only into gaps.
				Style parentStyle = getStyle(activity, inheritedStyle.getInheritedView().getElementDefinition(), inheritedStyle.getInheritedView().getStyleClassName(), inheritedStyle.getInheritedView().getInheritedStyle());
				inheritParentStyle(style, parentStyle.childStyles==null ? null : parentStyle.childStyles.get(inheritedStyle.getInheritedChildClassName())); //继承父组件的样式
			}
			
			if(inheritedStyle!=null && inheritedStyle.getInheritedClassName()!=null) { //有继承的样式类
				JSONObject styleSheetClass = getStyleSheetClass(inheritedStyle.getInheritedClassName());
				// Within the inherited class, selects the child class whose "id" equals the
				// inherited child class name. Its sheet for the current theme becomes the next
				// layer.
				styleSheetClass = JSONUtils.findObjectByProperty(JSONUtils.getJSONArray(styleSheetClass, "childClasses"), "id", inheritedStyle.getInheritedChildClassName());
				retrieveStyle(style, styleSheetClass, themeIds[i]); //叠加继承的样式类样式
			}

			//输入框，自动使用 inputbox样式
			boolean inputbox = (",textbox,textarea,dropdown,select,date,time,datetime,password,attachment,".indexOf("," + styleClassName + ",")!=-1);
			
			//不是pageBody, actionBar, titleBar, division样式类，继承pageBody样式(pageBody, actionBar, titleBar, division样式类自己明确继承page样式)
			if(activity!=null && elementDefinition!=null) {
				// Applies only when both an activity and an element definition are present.
				String type = JSONUtils.getString(elementDefinition, "type");
				// The leading and trailing commas make the test match whole names only. Example:
				// type "button" gives ",button," and inherits from pageBody, while "pageBody" is
				// excluded, and a null type skips this block.
				if(type!=null && !",pageBody,actionBar,titleBar,division,".contains("," + type + ",")) {
					// The resolved pageBody style is stored as a parameter on the page view, so it
					// is computed once per page view and reused by later elements.
					Style pageBodyStyle = (Style)activity.getPageView().getParameter("pageBodyStyle");
					if(pageBodyStyle==null) {
						// The pageBody element is taken from index 1 of the page's "elements"
						// array and resolved with no inherited style.
						pageBodyStyle = getStyle(activity, JSONUtils.getJSONObject(JSONUtils.getJSONArray(activity.getPageView().getElementDefinition(), "elements"), 1), "pageBody", null);
						activity.getPageView().setParameter("pageBodyStyle", pageBodyStyle);
					}
					// Merges the pageBody child whose id equals this view's class name. Because
					// that style already combines both themes, its values can win over this view's
					// own standard-class values.
					inheritParentStyle(style, pageBodyStyle.childStyles==null ? null : pageBodyStyle.childStyles.get(styleClassName)); //继承
					// inputbox was computed by wrapping styleClassName in commas. Example: "text"
					// gives ",text,", which is not in the list, while "textbox" matches.
					if(inputbox) {
						inheritParentStyle(style, pageBodyStyle.childStyles==null ? null : pageBodyStyle.childStyles.get("inputbox")); //继承
					}
				}
			}
			
			//叠加标准样式
			if(styleClassName!=null) {
				// Comes after the inherited layers, so anything they filled keeps priority over
				// the view's standard class.
				retrieveStyle(style, getStyleSheetClass(styleClassName), themeIds[i]); //叠加样式
			}
			
			//叠加输入框样式
			if(inputbox) {
				retrieveStyle(style, getStyleSheetClass("inputbox"), themeIds[i]); //叠加样式
			}
			
			//叠加全局样式
			retrieveStyle(style, getStyleSheetClass("global"), themeIds[i]); //叠加样式
		}
		//处理子样式
		for(Iterator<Map.Entry<String, Style>> iterator = style.childStyles==null ? null : style.childStyles.entrySet().iterator(); iterator!=null && iterator.hasNext();) {
			Map.Entry<String, Style> entry = iterator.next();
			Style childStyle = entry.getValue();
			//检查子样式类是否有父类，有的话继承父类的样式
			String parent = null;
			// The loop stops at the first pair whose child id matches the entry key.
			for(int i=0; parent==null && i<childClassParents.length; i++) {
				parent = childClassParents[i][0].equals(entry.getKey()) ? childClassParents[i][1] : null;
			}
			if(parent!=null) {
				// If the parent child class is absent, get returns null and inheritParentStyle
				// does nothing.
				inheritParentStyle(childStyle, style.childStyles.get(parent)); //继承父类的样式
			}
		}
		return style;
	}
	
	/**
	 * 获取、构造样式类的样式
	 * @param style
	 * @param styleSheetClass
	 * @param themeId
	 */
	private void retrieveStyle(Style style, JSONObject styleSheetClass, String themeId) {
		//构造样式
		JSONObject styleSheet = JSONUtils.findObjectByProperty(JSONUtils.getJSONArray(styleSheetClass, "styleSheets"), "themeId", themeId);
		// If the class has no sheet for this theme, no styles are added, but its child classes are
		// still processed below.
		JSONArray styles = styleSheet==null ? null : JSONUtils.getJSONArray(styleSheet, "styles");
		for(int i=0; styles!=null && i<styles.length(); i++) {
			JSONObject styleItem = JSONUtils.getJSONObject(styles, i);
			String styleName = JSONUtils.getString(styleItem, "name");
			// Each style name maps status to value. The null status is the plain state that
			// getStyleValue reads.
			StyleSheet.StyleMap<String, String> styleValues = style.get(styleName);
			if(styleValues==null) { //还没有样式
				styleValues = new StyleSheet.StyleMap<String, String>();
				style.put(styleName, styleValues);
			}
			String status = JSONUtils.getString(styleItem, "status");
			// Only the first value written is kept. Example: a class sets fontSize 16 and global
			// later sets 14; the value stays 16.
			if(!styleValues.containsKey(status)) { //还没设置过值
				styleValues.put(status, JSONUtils.getString(styleItem, "value"));
			}
		}
		
		//构造子样式
		JSONArray childClasses = JSONUtils.getJSONArray(styleSheetClass, "childClasses");
		// Each child class is merged recursively into the child Style with the same id, for the
		// same theme.
		for(int i=0; i<(childClasses==null ? 0 : childClasses.length()); i++) {
			JSONObject childClass = JSONUtils.getJSONObject(childClasses, i);
			String childClassId = JSONUtils.getString(childClass, "id");
			if(style.childStyles==null) {
				style.childStyles = new LinkedHashMap<String, Style>();
			}
			Style childStyle = style.childStyles.get(childClassId);
			if(childStyle==null) {
				childStyle = new Style();
				style.childStyles.put(childClassId, childStyle);
			}
			retrieveStyle(childStyle, childClass, themeId); //构造子样式
		}
	}
	
	/**
	 * 继承父样式
	 * @param style
	 * @param parentStyle
	 */
	private void inheritParentStyle(Style style, Style parentStyle) {
		// A null parent leaves the style unchanged.
		for(Iterator<Map.Entry<String, StyleSheet.StyleMap<String, String>>> iterator = parentStyle==null ? null : parentStyle.entrySet().iterator(); iterator!=null && iterator.hasNext();) {
			Map.Entry<String, StyleSheet.StyleMap<String, String>> parentEntry = iterator.next();
			StyleSheet.StyleMap<String, String> styleValue = style.get(parentEntry.getKey());
			if(styleValue==null) { //还没有样式，新建一个空的
				styleValue = new StyleSheet.StyleMap<String, String>();
				style.put(parentEntry.getKey(), styleValue);
			}
			for(Iterator<Map.Entry<String, String>> iteratorValue = parentEntry.getValue().entrySet().iterator(); iteratorValue.hasNext();) {
				Map.Entry<String, String> valueEntry = iteratorValue.next();
				// Only statuses the style lacks are copied, so existing values always take
				// priority over the parent's.
				if(!styleValue.containsKey(valueEntry.getKey())) { //还没继承过
					styleValue.put(valueEntry.getKey(), valueEntry.getValue());
				}
			}
		}
		//处理子样式
		for(Iterator<Map.Entry<String, Style>> iterator = (parentStyle==null || parentStyle.childStyles==null ? null : parentStyle.childStyles.entrySet().iterator()); iterator!=null && iterator.hasNext();) {
			Map.Entry<String, Style> child = iterator.next();
			if(style.childStyles==null) {
				// This creates a HashMap, unlike the LinkedHashMap created in retrieveStyle, so
				// child order is not kept when a child first appears here.
				style.childStyles = new HashMap<String, StyleService.Style>();
			}
			Style childStyle = style.childStyles.get(child.getKey());
			if(childStyle==null) {
				childStyle = new Style();
				style.childStyles.put(child.getKey(), childStyle);
			}
			// Children are merged recursively by matching id, with the same gap-filling rule.
			inheritParentStyle(childStyle, child.getValue());
		}
	}
	
	/**
	 * 继承父样式的字体相关的样式
	 * @param styleSheet
	 * @param parentStyleSheet
	 */
	public void inheritFontStyle(StyleSheet styleSheet, StyleSheet parentStyleSheet) {
		// Each row is a property name and the type passed to PropertyUtils.setProperty. fontColor
		// is copied as its whole per-status map.
		Object[][] properties = new Object[][] {
			new Object[]{"fontFamily", String.class},
			new Object[]{"fontSize", Double.TYPE},
			new Object[]{"fontColor", StyleSheet.StyleMap.class},
			new Object[]{"lineHeight", Double.TYPE},
			new Object[]{"fontItalic", Boolean.TYPE},
			new Object[]{"fontBold", Boolean.TYPE}
		};
		for(int i=0; i<properties.length; i++) {
			// Each font property of the parent is written over the child's own value, with no
			// check for whether the child already had one.
			PropertyUtils.setProperty(styleSheet, (String)properties[i][0], (Class<?>)properties[i][1], PropertyUtils.getProperty(parentStyleSheet, (String)properties[i][0]));
		}
	}

	/**
	 * 获取子样式表
	 * @param styleSheet
	 * @param childClassId
	 * @return
	 */
	public StyleSheet getChildStyleSheet(StyleSheet styleSheet, String childClassId) {
		// A missing child class, or a sheet with no child classes at all, falls back to the shared
		// global sheet.
		StyleSheet childStyleSheet = styleSheet.getChildClasses()==null ? null : styleSheet.getChildClasses().get(childClassId);
		if(childStyleSheet==null) {
			if(globalStyleSheet!=null) {
				childStyleSheet = globalStyleSheet;
			}
			else {
				// With no view and no class name, getStyle skips the standard class, and inputbox
				// is false because ",null," is not in the list, so only the global layer applies.
				// The result is kept in the field and reused for later misses, whatever themeId
				// becomes afterwards.
				childStyleSheet = getStyleSheet(null, null, null);
				globalStyleSheet = childStyleSheet; //缓存
			}
		}
		return childStyleSheet.cloneStyleSheet();
	}
	
	/**
	 * 构造样式表
	 * @param style
	 * @return
	 */
	private StyleSheet retrieveStyleSheet(Style style) {
		// Only the null-status value is used for the single-valued setters. The ...Values helpers
		// keep every status.
		StyleSheet styleSheet = new StyleSheet();
		
		styleSheet.setWidth(getStyleStringValue(style, "width", "auto")); //组件宽度，单位：dp(device-independent pixel，设备独立像素，也叫density-independent pixels，缩写dip)
		styleSheet.setHeight(getStyleStringValue(style, "height", "auto")); //组件高度
		styleSheet.setMinWidth(getStyleStringValue(style, "minWidth", null)); //组件最小宽度
		styleSheet.setMinHeight(getStyleStringValue(style, "minHeight", null)); //组件最小高度
		styleSheet.setMaxWidth(getStyleStringValue(style, "maxWidth", null)); //组件最大宽度
		styleSheet.setMaxHeight(getStyleStringValue(style, "maxHeight", null)); //组件最大高度
		styleSheet.setPosition(getStyleStringValue(style, "position", "static")); //取值：relative、static、absolute(先忽略)
		// Values are read in dp and converted with dp2px. The default is returned as given,
		// without conversion.
		styleSheet.setPaddingLeft(getStylePixelValue(style, "paddingLeft", 0)); //左内边距
		styleSheet.setPaddingTop(getStylePixelValue(style, "paddingTop", 0)); //上内边距
		styleSheet.setPaddingRight(getStylePixelValue(style, "paddingRight", 0)); //右内边距
		styleSheet.setPaddingBottom(getStylePixelValue(style, "paddingBottom", 0)); //下内边距
		// Double.MIN_VALUE is the smallest positive double, not a negative number. It is returned
		// unconverted when the margin is missing or cannot be parsed.
		styleSheet.setMarginLeft(getStylePixelDoubleValue(style, "marginLeft", Double.MIN_VALUE)); //左边距
		styleSheet.setMarginTop(getStylePixelDoubleValue(style, "marginTop", Double.MIN_VALUE)); //上边距
		styleSheet.setMarginRight(getStylePixelDoubleValue(style, "marginRight", Double.MIN_VALUE)); //右边距
		styleSheet.setMarginBottom(getStylePixelDoubleValue(style, "marginBottom", Double.MIN_VALUE)); //下边距
		styleSheet.setHorizontalAlign(getStyleStringValue(style, "horizontalAlign", "left")); //水平对齐方式：left、center、right
		styleSheet.setVerticalAlign(getStyleStringValue(style, "verticalAlign", "top")); //垂直对齐方式：top、middle、bottom
		styleSheet.setLineVerticalAlign(getStyleStringValue(style, "lineVerticalAlign", "middle")); //水平排列时，对齐方式：item(行内元素)：top、middle、bottom，容器：top、middle、bottom
		styleSheet.setElevation(getStylePixelValue(style, "elevation", 0)); //浮起来的高度
		// The per-status color map, with no default for the plain state.
		styleSheet.setBackgroundColor(getStyleColorValues(style, "backgroundColor", null)); //组件背景色
		styleSheet.setBackgroundImage(getStyleStringValues(style, "backgroundImage", null)); //组件背景图片URL
		styleSheet.setBackgroundStretch(getStyleStringValues(style, "backgroundStretch", "no")); //背景拉伸方式，取值：no、xRepeat、yRepeat、xyRepeat、xRepeatYBottom、xRepeatYTop
		styleSheet.setBackgroundXPosition(getStyleStringValues(style, "backgroundXPosition", "center")); //背景图横向停靠位置，取值：left、center、right
		styleSheet.setBackgroundYPosition(getStyleStringValues(style, "backgroundYPosition", "center")); //背景图纵向停靠位置，取值：top、center、bottom
		styleSheet.setBackgroundRepeat(getStyleStringValues(style, "backgroundRepeat", "no-repeat")); //背景重复，取值：no-repeat,repeat-x,repeat-y
		styleSheet.setShape(getStyleStringValue(style, "shape", "rect")); //组件形状，取值：rect、roundRect、oval、line、ring
		// Any shape other than the exact string "rect" takes this path.
		boolean rect = "rect".equals(styleSheet.getShape()); //普通矩形, 或者圆角矩形，可以四条边采用不同的样式
		styleSheet.setRoundRectRadius(getStylePixelValue(style, "roundRectRadius", 0)); //圆角半径
		styleSheet.setRotate(getStyleDoubleValue(style, "rotate", 0)); //组件旋转
		styleSheet.setBorderLeftColor(getStyleColorValues(style, "borderLeftColor", null)); //左边框颜色
		// For non-rect shapes, the top, right and bottom borders reuse the left border's color map
		// object and width. Example: shape "oval" with borderLeftWidth 2 gives all four sides the
		// converted 2 dp width, and their own entries are ignored.
		styleSheet.setBorderTopColor(rect ? getStyleColorValues(style, "borderTopColor", null) : styleSheet.getBorderLeftColor()); //上边框颜色
		styleSheet.setBorderRightColor(rect ? getStyleColorValues(style, "borderRightColor", null) : styleSheet.getBorderLeftColor()); //右边框颜色
		styleSheet.setBorderBottomColor(rect ? getStyleColorValues(style, "borderBottomColor", null) : styleSheet.getBorderLeftColor()); //下边框颜色
		styleSheet.setBorderLeftWidth(getStylePixelValue(style, "borderLeftWidth", 0)); //左边框宽度
		styleSheet.setBorderTopWidth(rect ? getStylePixelValue(style, "borderTopWidth", 0) : styleSheet.getBorderLeftWidth()); //上边框宽度
		styleSheet.setBorderRightWidth(rect ? getStylePixelValue(style, "borderRightWidth", 0) : styleSheet.getBorderLeftWidth()); //右边框宽度
		styleSheet.setBorderBottomWidth(rect ? getStylePixelValue(style, "borderBottomWidth", 0) : styleSheet.getBorderLeftWidth()); //下边框宽度
		styleSheet.setFontFamily(getStyleStringValue(style, "fontFamily", null)); //字体
		styleSheet.setFontSize(getStyleDoubleValue(style, "fontSize", 0)); //文字大小，单位：dp(device-independent pixel，设备独立像素，也叫density-independent pixels，缩写dip)
		// Parsed colors by status. The plain state defaults to Color.BLACK when it is missing or
		// cannot be parsed.
		styleSheet.setFontColor(getStyleColorValues(style, "fontColor", Color.BLACK)); //文字颜色
		// The same fontColor entries kept as raw strings.
		styleSheet.setFontColorText(getStyleStringValues(style, "fontColor", null)); //文字颜色
		styleSheet.setLineHeight(getStyleDoubleValue(style, "lineHeight", 0)); //多行行距
		// Only the exact string "true" counts. Any other value or a missing value gives false.
		styleSheet.setFontItalic("true".equals(getStyleValue(style, "fontItalic"))); //斜体字体
		styleSheet.setFontBold("true".equals(getStyleValue(style, "fontBold"))); //粗体字体
		styleSheet.setScrollBar(getStyleStringValue(style, "scrollBar", "no")); //滚动条
		styleSheet.setScrollBarColor(getStyleColorValue(style, "scrollBarColor", Color.GRAY)); //滚动条颜色
		styleSheet.setScrollBarWidth(getStylePixelValue(style, "scrollBarWidth", 0)); //滚动条宽度
		styleSheet.setScrollBarMargin(getStylePixelValue(style, "scrollBarMargin", 0)); //滚动条距离
		// The default is an opaque color built from its RGB parts.
		styleSheet.setEdgeGlowColor(getStyleColorValue(style, "edgeGlowColor", Color.argb(255, 242, 245, 169))); //边缘辉光颜色
		styleSheet.setVisibility(getStyleStringValue(style, "visibility", "visible")); //显示方式(visible：可见，gone：不显示，invisible：不可见)
		return styleSheet;
	}
	
	/**
	 * 获取样式值
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	private StyleSheet.StyleMap<String, String> getStyleStringValues(Style style, String styleName, String defaultValue) {
		// When the style has this name, its own map is returned, so the default added below also
		// goes into the Style.
		StyleSheet.StyleMap<String, String> styleValues = style.get(styleName);
		if(styleValues==null) {
			styleValues = new StyleSheet.StyleMap<String, String>();
		}
		// A null default leaves the plain state absent.
		if(!styleValues.containsKey(null) && defaultValue!=null) {
			styleValues.put(null, defaultValue);
		}
		return styleValues;
	}
	
	/**
	 * 获取样式值
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	protected StyleSheet.StyleMap<String, Double> getStyleDoubleValues(Style style, String styleName, double defaultValue) {
		// A new map is built. Entries that fail to parse are silently dropped, and the plain state
		// then falls back to the default.
		StyleSheet.StyleMap<String, Double> styleValues = new StyleSheet.StyleMap<String, Double>();
		StyleSheet.StyleMap<String, String> value = style.get(styleName);
		for(Iterator<Map.Entry<String, String>> iterator = value==null ? null : value.entrySet().iterator(); value!=null && iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			try {
				styleValues.put(entry.getKey(), Double.parseDouble(entry.getValue()));
			}
			catch(Throwable e) {
				
			}
		}
		if(!styleValues.containsKey(null)) {
			styleValues.put(null, defaultValue);
		}
		return styleValues;
	}
	
	/**
	 * 获取样式值（Pixel）
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	protected StyleSheet.StyleMap<String, Integer> getStylePixelValues(Style style, String styleName, int defaultValue) {
		StyleSheet.StyleMap<String, Integer> styleValues = new StyleSheet.StyleMap<String, Integer>();
		StyleSheet.StyleMap<String, String> value = style.get(styleName);
		for(Iterator<Map.Entry<String, String>> iterator = value==null ? null : value.entrySet().iterator(); value!=null && iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			try {
				// Each status value is converted from dp to pixels. The default for the plain
				// state is stored unconverted.
				styleValues.put(entry.getKey(), DimensionUtils.dp2px(Environment.context, Double.parseDouble(entry.getValue())));
			}
			catch(Throwable e) {
				
			}
		}
		if(!styleValues.containsKey(null)) {
			styleValues.put(null, defaultValue);
		}
		return styleValues;
	}
	
	/**
	 * 获取样式值
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	private StyleSheet.StyleMap<String, Integer> getStyleColorValues(Style style, String styleName, Integer defaultValue) {
		StyleSheet.StyleMap<String, Integer> styleValues = new StyleSheet.StyleMap<String, Integer>();
		StyleSheet.StyleMap<String, String> value = style.get(styleName);
		for(Iterator<Map.Entry<String, String>> iterator = value==null ? null : value.entrySet().iterator(); value!=null && iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			try {
				// Entries that StringUtils.parseColor rejects by throwing are skipped.
				styleValues.put(entry.getKey(), StringUtils.parseColor(entry.getValue()));
			}
			catch(Throwable e) {
				
			}
		}
		if(!styleValues.containsKey(null)) {
			// defaultValue may be null, so the plain state can map to null.
			styleValues.put(null, defaultValue);
		}
		return styleValues;
	}
	
	/**
	 * 获取样式值
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	private String getStyleStringValue(Style style, String styleName, String defaultValue) {
		String value = getStyleValue(style, styleName);
		// Falls back to the default only when the plain-state value is absent.
		return value==null ? defaultValue : value;
	}
	
	/**
	 * 获取样式值
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	private double getStyleDoubleValue(Style style, String styleName, double defaultValue) {
		try {
			// A missing value reaches Double.parseDouble as null, which throws
			// NullPointerException. That case and NumberFormatException both return the default.
			return Double.parseDouble(getStyleValue(style, styleName));
		}
		catch(Throwable e) {
			return defaultValue;
		}
	}
	
	/**
	 * 获取样式值（Pixel）
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	private int getStylePixelValue(Style style, String styleName, int defaultValue) {
		return (int)getStylePixelDoubleValue(style, styleName, defaultValue);
	}
	
	/**
	 * 获取样式值（Pixel）
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	private double getStylePixelDoubleValue(Style style, String styleName, double defaultValue) {
		try {
			// A missing or non-numeric value returns the default without dp conversion.
			return DimensionUtils.dp2px(Environment.context, Double.parseDouble(getStyleValue(style, styleName)));
		}
		catch(Throwable e) {
			return defaultValue;
		}
	}
	
	/**
	 * 获取样式值
	 * @param style
	 * @param styleName
	 * @param defaultValue
	 * @return
	 */
	private Integer getStyleColorValue(Style style, String styleName, Integer defaultValue) {
		try {
			Integer value = StringUtils.parseColor(getStyleValue(style, styleName));
			// A null result or an exception from parseColor both give the default.
			return value==null ? defaultValue : value;
		}
		catch(Throwable e) {
			return defaultValue;
		}
	}
	
	/**
	 * 获取样式
	 * @param style
	 * @param propertyName
	 * @return
	 */
	private String getStyleValue(Style style, String propertyName) {
		StyleSheet.StyleMap<String, String> value = style.get(propertyName);
		// Reads only the null-status entry, the plain state. Other statuses are ignored.
		return (value==null ? null : value.get(null));
	}
	
	/**
	 * 获取样式类
	 * @param className
	 * @return
	 */
	private JSONObject getStyleSheetClass(String className) {
		// A null class name returns null without searching. Otherwise the downloaded "classes"
		// array is searched for a matching "id".
		return className==null ? null : JSONUtils.findObjectByProperty(JSONUtils.getJSONArray(styleSheetClasses, "classes"), "id", className);
	}
	
}
