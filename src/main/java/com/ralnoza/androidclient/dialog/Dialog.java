/*
 * Base for dialog pages built from a JSON page definition. init hooks the page view so that each
 * child view's style lookup, setup and creation come back to the overridable methods here. It also
 * rewrites the definition: it shows the dialogTitle parameter as the page title, lets the subclass
 * fill the dialog body, and drops or retitles button links according to getDialogButtons. Buttons
 * with percentage widths are collected during setup and rescaled in onDialogCreated. A click
 * stores the button title as buttonName in the shared parameters map, then either closes the
 * activity or runs doOk.
 */
package com.ralnoza.androidclient.dialog;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Division;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * ClassName: Dialog
 * @Description: 对话框页面模块基类
 */
public abstract class Dialog {
	protected abstract String getDialogStyleClassName(); //对话框样式名称
	protected abstract void initDialogBody(JSONObject dialogBodyElement); //初始化对话框主体
	protected abstract void doOk(Activity activity, View okButton) throws Exception; //点击确定按钮后

	/**
	 * Button link views keyed by link name, in setup order; filled in onInitChildView and read by
	 * onDialogCreated and onClickButton.
	 */
	private LinkedHashMap<String, View> buttons = new LinkedHashMap<String, View>();
	/**
	 * Sum of the recorded buttons' percentage widths without the % sign; zero means no such button
	 * was recorded.
	 */
	private float buttonWidthTotal = 0f;
	/**
	 * Map shared with the caller: subclasses read their inputs from it and write results such as
	 * buttonName back into it.
	 */
	private Map<String, Object> parameters;
	private StyleSheet dialogStyleSheet; //对话框样式
	private String clickedButtonName; //点击的按钮名称
	
	public Dialog(Map<String, Object> parameters) {
		super();
		this.parameters = parameters;
	}

	/**
	 * 获取对话框按钮配置: 按钮标题,按钮标题(系统配置按钮)
	 * @return
	 */
	protected Map<String, String> getDialogButtons() {
		// Keys are link names in the page definition and values are the titles shown. A link name
		// missing from the map gets its button removed, so by default only the OK and Cancel links
		// remain.
		Map<String, String> dialogButtons = new HashMap<String, String>();
		dialogButtons.put("确定", "确定");
		dialogButtons.put("取消", "取消");
		return dialogButtons;
	}
	
	/**
	 * 初始化
	 * @param activity
	 * @param pageView
	 * @param dialogPage
	 * @throws Exception
	 */
	public void init(Activity activity, PageView pageView, final DialogPage dialogPage) throws Exception {
		// Installed before the definition walk; each callback passes the child's own activity and
		// returns true after delegating.
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onGetChildViewStyleSheet(com.ralnoza.androidclient.view.View)
			 */
			@Override
			public StyleSheet onGetChildViewStyleSheet(View childView) throws Exception {
				return Dialog.this.onGetStyleSheet(childView.getActivity(), dialogPage, childView);
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onInitChildView(com.ralnoza.androidclient.view.View)
			 */
			@Override
			public boolean onInitChildView(View childView) throws Exception {
				Dialog.this.onInitChildView(childView.getActivity(), dialogPage, childView, childView.getStyleSheet());
				return true;
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onChildViewCreated(com.ralnoza.androidclient.view.View)
			 */
			@Override
			public boolean onChildViewCreated(View childView) throws Exception {
				Dialog.this.onPageElementCreated(childView.getActivity(), dialogPage, childView);
				return true;
			}
		});
		//初始化对话框
		JSONUtils.traversalChildElements(dialogPage.getPageDefinition(), "elements", new JSONUtils.TraversalChildElementCallback() {
			@Override
			public boolean processChildElement(JSONObject element, JSONObject parent, int index) throws Exception {
				boolean isFinished = false;
				String type = JSONUtils.getString(element, "type");
				// The page-title record field becomes a plain text view showing the dialogTitle
				// parameter.
				if("recordField".equals(type) && "pageTitle".equals(JSONUtils.getString(element, "fieldName"))) {
					JSONUtils.setString(element, "type", "textView");
					JSONUtils.setString(element, "text", (String)dialogPage.getParameters().get("dialogTitle"));
					isFinished = true;
				}
				else if("link".equals(type)) {
					isFinished = true;
					String linkName = JSONUtils.getString(element, "linkName");
					if("对话框主体".equals(linkName)) { //对话框主体
						JSONArray elements = JSONUtils.getJSONArray(parent, "elements");
						// If the body link is its parent's only element, the link is removed and
						// the parent becomes the body; otherwise the link becomes a division in
						// place. The chosen element is flagged dialogBody, which onInitChildView
						// and onPageElementCreated test.
						if(elements.length()==1) { //列表中只有对话框主体一个元素
							elements.remove(0);
						}
						else { //替换为一个分区,作为对话框主体
							JSONUtils.setString(element, "type", "division");
							parent = element;
						}
						JSONUtils.setBoolean(parent, "dialogBody", true);
						initDialogBody(parent);
					}
					else if(",确定,其它1,其它2,其它3,取消,".indexOf("," + linkName + ",")!=-1) { //如果需要显示
						Map<String, String> dialogButtons = getDialogButtons();
						final String buttonName = dialogButtons.get(linkName); //获取按钮名称
						// A button not offered by getDialogButtons is removed from its parent at
						// its index.
						if(buttonName==null) {
							JSONArray elements = JSONUtils.getJSONArray(parent, "elements");
							elements.remove(index); //删除按钮
						}
						else {
							// Retitles the button by replacing any child text view whose text
							// equals the link name.
							JSONUtils.traversalChildElements(element, "elements", new JSONUtils.TraversalChildElementCallback() {
								@Override
								public boolean processChildElement(JSONObject element, JSONObject parent, int index) throws Exception {
									String type = JSONUtils.getString(element, "type");
									if("textView".equals(type) && linkName.equals(JSONUtils.getString(element, "text"))) {
										JSONUtils.setString(element, "text", buttonName);
										return true;
									}
									return false;
								}
							});
						}
					}
				}
				return isFinished;
			}
		});
	}
	
	/**
	 * 初始化创建完成: 同意按钮可以交由onPageElementCreated处理
	 * @param activity
	 * @param dialogPage
	 * @param pageView
	 * @throws Exception
	 */
	public void onDialogCreated(Activity activity, DialogPage dialogPage, PageView pageView) throws Exception {
		// A zero total leaves the iterator null, so the loop is skipped and no division by zero
		// occurs. Otherwise each button gets its share of 100% to two decimals: with two buttons
		// at 40%, the total is 80, giving 40/80*10000=5000, which becomes 50.0%. Every button must
		// have passed through onInitChildView first.
		for(Iterator<View> iterator = (buttonWidthTotal==0f ? null : buttons.values().iterator()); iterator!=null && iterator.hasNext();) {
			View button = iterator.next();
			float width = Float.parseFloat(button.getStyleSheet().getWidth().replaceFirst("%", ""));
			width = Math.round(width / buttonWidthTotal * 10000) / 100f;
			button.getStyleSheet().setWidth(width + "%");
		}
	}
	
	/**
	 * 获取子元素样式表
	 * @param activity
	 * @param dialogPage
	 * @param pageElementView
	 * @return
	 * @throws Exception
	 */
	public StyleSheet onGetStyleSheet(Activity activity, DialogPage dialogPage, View pageElementView) throws Exception {
		// Elements without a styleClassName get no sheet. The dialog's own sheet is looked up once
		// and cached, and each child sheet is taken from it.
		String styleName = JSONUtils.getString(pageElementView.getElementDefinition(), "styleClassName");
		if(styleName==null) return null;
		if(dialogStyleSheet==null) {
			dialogStyleSheet = ServiceFactory.getStyleService().getStyleSheetByClassName(activity, getDialogStyleClassName());
		}
		return ServiceFactory.getStyleService().getChildStyleSheet(dialogStyleSheet, styleName);
	}
	
	/**
	 * 子元素初始化
	 * @param activity
	 * @param dialogPage
	 * @param pageElementView
	 * @param styleSheet
	 * @throws Exception
	 */
	public void onInitChildView(Activity activity, DialogPage dialogPage, View pageElementView, StyleSheet styleSheet) throws Exception {
		// The body division flagged in init takes the full width and sizes its height to its
		// content.
		if(pageElementView instanceof Division && JSONUtils.getBoolean(pageElementView.getElementDefinition(), "dialogBody")) {
			//设置对话框主体宽度和高度
			styleSheet.setWidth("100%");
			styleSheet.setHeight("auto");
		}
		else if(pageElementView instanceof Link && 
				",确定,其它1,其它2,其它3,取消,".indexOf("," + JSONUtils.getString(pageElementView.getElementDefinition(), "linkName") + ",")!=-1 && //按钮
				styleSheet.getWidth().indexOf("%")!=-1) { //按钮按范围等分
			// Only the six button links with a percent width are recorded; a 30% button adds 30 to
			// the total.
			buttons.put(JSONUtils.getString(pageElementView.getElementDefinition(), "linkName"), pageElementView);
			buttonWidthTotal += Float.parseFloat(styleSheet.getWidth().replaceFirst("%", ""));
		}
	}
	
	/**
	 * 页面元素创建完毕
	 * @param activity
	 * @param dialogPage
	 * @param pageElementView
	 * @throws Exception
	 */
	public void onPageElementCreated(Activity activity, DialogPage dialogPage, View pageElementView) throws Exception {
		if(pageElementView instanceof Division && JSONUtils.getBoolean(pageElementView.getElementDefinition(), "dialogBody")) {
			pageElementView.getView().setClipChildren(true);
		}
	}
	
	/**
	 * 点击按钮
	 * @param buttonView
	 * @param clickAction
	 * @return
	 * @throws Exception
	 */
	public boolean onClickButton(View buttonView, String clickAction) throws Exception {
		// Finds the clicked view by identity. An unrecorded button leaves clickedButtonName
		// unchanged, which is null before any match.
		for(Iterator<Map.Entry<String, View>> iterator = buttons.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, View> entry = iterator.next();
			if(entry.getValue()!=buttonView) continue;
			clickedButtonName = getDialogButtons().get(entry.getKey());
			break;
		}
		// The title is stored before acting so that doOk and later readers of the map see which
		// button was pressed. Any other action only records it; the click is always reported as
		// handled.
		getParameters().put("buttonName", clickedButtonName);
		if("window.close();".equals(clickAction)) {
			buttonView.getActivity().finish();
		}
		else if("doOk();".equals(clickAction)) {
			doOk(buttonView.getActivity(), buttonView);
		}
		return true;
	}

	/**
	 * @return the parameters
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * @return the dialogStyleSheet
	 */
	public StyleSheet getDialogStyleSheet() {
		return dialogStyleSheet;
	}

	/**
	 * @return the clickedButtonName
	 */
	public String getClickedButtonName() {
		return clickedButtonName;
	}
	
	/**
	 * 
	 * ClassName: DialogListener 
	 * @Description: 对话框事件监听器
	 *
	 */
	public static class DialogListener {
		public void onOk(Map<String, Object> parameters) throws Exception {
			
		}
		public void onClose(int resultCode, String buttonName, Map<String, Object> parameters) throws Exception {
			
		}
	}
}
