/*
 * Adapts a page's title bar to the current page's pageActions list. The constructor runs
 * initTitleBar and logs any failure instead of throwing. initTitleBar first edits the element
 * definition: it drops menu links that do not fit the number of actions, and writes the single
 * action's title and icon into element instances. It then installs a listener that gives search
 * and new links their hrefs and wires the action links to clicks. A click opens the menu through
 * showActionMenu or goes straight to onClickAction, which submits through the page's form when one
 * exists.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.ralnoza.androidclient.model.MenuItem;
import com.ralnoza.androidclient.services.MenuService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面标题栏
 * 处理标题右侧按钮
 *
 */
public class TitleBar extends SubPage {
	
	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public TitleBar(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
		try {
			initTitleBar(elementDefinition, parentView);
		}
		catch(Throwable e) {
			// Throwable is caught here, so the bar is still constructed even if its buttons could
			// not be set up.
			Log.e("TitleBar", "initTitleBar", e);
		}
	}
	
	/**
	 * 初始化标题栏
	 * @param elementDefinition
	 * @param parentView
	 * @throws Exception
	 */
	private void initTitleBar(JSONObject elementDefinition, View parentView) throws Exception {
		JSONObject page = parentView.getActivity().getPage().getPageInstance();
		// Declared final so the traversal callback and the click listeners can capture it.
		final JSONArray pageActions = JSONUtils.getJSONArray(page, "pageActions"); //表单提交按钮列表
		//删除没有的功能按钮
		JSONUtils.traversalChildElements(elementDefinition, "elements", new JSONUtils.TraversalChildElementCallback() {
			public boolean processChildElement(JSONObject childElement, JSONObject parentElement, int index) throws Exception {
				String elementType = JSONUtils.getString(childElement, "type");
				if("link".equals(elementType)) {
					String linkName = JSONUtils.getString(childElement, "linkName");
					// The "操作菜单" link is removed when there are no actions (null) or exactly one.
					// The "页面操作" link is removed unless there is exactly one. For example, 3
					// actions keep only the menu link, and null removes both.
					if("操作菜单".equals(linkName) && (pageActions==null || pageActions.length()==1)) {
						JSONUtils.getJSONArray(parentElement, "elements").remove(index);
						return true;
					}
					else if("页面操作".equals(linkName) && (pageActions==null || pageActions.length()!=1)) {
						JSONUtils.getJSONArray(parentElement, "elements").remove(index);
						return true;
					}
				}
				else if("recordField".equals(elementType)){
					String fieldName = JSONUtils.getString(childElement, "fieldName");
					// The name and icon fields use the first action and write into the element
					// instance looked up by the child's "id".
					if("actionName".equals(fieldName)) { //只有一条操作、显示名称
						JSONObject pageAction = JSONUtils.getJSONObject(pageActions, 0);
						//设置名称
						JSONUtils.setString(getActivity().getElementInstance(JSONUtils.getString(childElement, "id")), "value", JSONUtils.getString(pageAction, "title"));
					}
					else if("actionIcon".equals(fieldName)) { //只有一条操作、显示图标
						String iconUrl = JSONUtils.getString(JSONUtils.getJSONObject(pageActions, 0), "iconUrl");
						// With no icon URL, the icon field is removed from the definition instead
						// of showing an empty image.
						if(iconUrl==null) {
							JSONUtils.getJSONArray(parentElement, "elements").remove(index);
							return true;
						}
						//设置图标
						JSONObject image = new JSONObject();
						JSONUtils.setString(image, "src", iconUrl);
						JSONUtils.setJSONObject(getActivity().getElementInstance(JSONUtils.getString(childElement, "id")), "image", image);
					}
					return true;
				}
				return false;
			}
		});
		
		setViewEventListener(new ViewEventListener(null) {
			public boolean onChildViewCreated(View childView) throws Exception {
				super.onChildViewCreated(childView);
				// Only Link children are wired; every other created child passes through
				// unchanged.
				if(childView instanceof Link) { //是超链接
					String linkName = JSONUtils.getString(childView.getElementDefinition(), "linkName");
					if("搜索".equals(linkName) || "新建".equals(linkName)) { //搜索、新建
						// "搜索" reads the "searchLink" element instance and "新建" reads "addLink". A
						// missing href hides the button.
						JSONObject formElementInstance = TitleBar.this.getActivity().getElementInstance("搜索".equals(linkName) ? "searchLink" : "addLink"); //获取搜索、添加按钮元素实例
						String href = JSONUtils.getString(formElementInstance, "href"); //获取右侧链接
						if(href==null) { //右侧没有链接
							childView.setVisibility(android.view.View.GONE); //隐藏按钮
						}
						else { //搜索、添加按钮存在
							((Link)childView).setHref(href);
						}
					}
					else if("操作菜单".equals(linkName) || "页面操作".equals(linkName)) { //操作菜单、页面操作
						//处理操作菜单链接点击
						childView.setSupportTouchActions(TOUCH_ACTION_CLICK); //支持点击
						childView.setViewEventListener(new ViewEventListener(null) {
							public boolean onClick(MotionEvent event) throws Exception {
								super.onClick(event);
								if("操作菜单".equals(linkName)) { //显示操作菜单
									showActionMenu((Link)childView, pageActions);
								}
								else if("页面操作".equals(linkName)) { //只有一个操作，则直接执行
									// With a single action, the click runs action 0 directly
									// without a menu.
									onClickAction(pageActions, 0);
								}
								return true;
							}
						});
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * 显示操作菜单
	 * @param menuLink
	 * @param pageActions
	 * @throws Exception
	 */
	private void showActionMenu(Link menuLink, final JSONArray pageActions) throws Exception {
		// Menu items follow pageActions order, so an item's position in menuItems is its action
		// index.
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		for(int i=0; i<pageActions.length(); i++) {
			JSONObject pageAction = JSONUtils.getJSONObject(pageActions, i);
			MenuItem menuItem = new MenuItem(JSONUtils.getString(pageAction, "title"), JSONUtils.getString(pageAction, "iconUrl"));
			menuItems.add(menuItem);
		}
		ServiceFactory.getMenuService().showMenu(menuLink, menuItems, new MenuService.MenuServiceCallback() {
			public void onClickMenuItem(MenuItem menuItem) throws Exception {
				// The chosen item's position in menuItems maps it back to the matching pageActions
				// entry.
				onClickAction(pageActions, menuItems.indexOf(menuItem));
			}
		});
	}
	
	/**
	 * 点击操作
	 * @param pageActions
	 * @param actionIndex
	 * @throws Exception
	 */
	private void onClickAction(JSONArray pageActions, int actionIndex) throws Exception {
		JSONObject pageAction = JSONUtils.getJSONObject(pageActions, actionIndex);
		// Searches the page view's descendants for a Form.
		Form form = (Form)getActivity().getPageView().findChildView(Form.class, true);
		String execute = JSONUtils.getString(pageAction, "execute");
		if(form==null) { //如果页面里如果不存在表单，不需要提交数据，可以直接连接处理
			getActivity().getPage().onClick(this, execute);
		}
		else { //如果页面里存在表单，需要先提交表单数据
			// With a form present, the action's "execute" value goes through the form's button
			// handling, so the form data is submitted with it.
			form.getForm().onClickButton(form, null, execute);
		}
	}
}
