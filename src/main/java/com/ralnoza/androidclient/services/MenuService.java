/*
 * Shows a popup menu built from a list of MenuItem objects and reports which leaf item the user
 * picked. showMenu hands the popup bar service a callback. Each bar's content is generated as a
 * one-column table of items, cells flagged as menu items get click handling, and styles come from
 * the page body's style sheet. Page parameters carry the state shared between bars: the item list,
 * the callback, the submenu being opened with its id prefix, and finally the clicked item that
 * onFinish delivers.
 */
package com.ralnoza.androidclient.services;

import android.animation.Animator;
import android.util.Log;
import android.view.MotionEvent;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.model.MenuItem;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.util.AnimatorUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.PageBody;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import java.util.List;

import org.json.JSONObject;

public class MenuService {
	protected AndroidClient androidClient;
	
	public interface MenuServiceCallback {
		void onClickMenuItem(MenuItem menuItem) throws Exception;
	}
	
	public MenuService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 弹出菜单
	 * @param srcView
	 * @param menuItems
	 * @param callback
	 * @throws Exception
	 */
	public void showMenu(View srcView, final List<MenuItem> menuItems, final MenuServiceCallback callback) throws Exception {
		ServiceFactory.getPopupBarService().showPopupBar(srcView, null, false, new PopupBarService.PopupBarCallback() {
			
			@Override
			public void onGenerateBarContentJSON(Page page, boolean childBar,
					JSONObject barContentJSON) throws Exception {
				// Stored on the page so onClickMenuItem and onFinish can reach them later.
				page.setParameter("callback", callback);
				page.setParameter("menuItems", menuItems);
				// For the first bar, menuId and submenuItems are unset, so the top-level items are
				// used with unprefixed ids. A submenu bar uses the values that onClickMenuItem
				// set.
				generateMenuJSON((String)page.getParameter("menuId"), page.getParameter("submenuItems")==null ? menuItems : (List<MenuItem>)page.getParameter("submenuItems"), barContentJSON);
			}
			
			@Override
			public void onChildViewCreated(Page page, View childView)
					throws Exception {}

			@Override
			public void onInitChildView(Page page, View childView,
					int menuIndex) throws Exception {
				if(JSONUtils.getBoolean(childView.getElementDefinition(), "menuItem")) {
					initMenuItem(page, childView, menuIndex);
				}
			}

			@Override
			public StyleSheet onGetChildViewStyleSheet(Page page,
					View childView) throws Exception {
				return getChildViewStyleSheet(childView);
			}
			
			@Override
			public void onFinish(Page page) throws Exception {
				// With no clicked item the menu was closed without choosing a leaf, so nothing is
				// reported.
				MenuItem menuItem = (MenuItem)page.getParameter("clickedItem");
				if(menuItem==null) {
					return;
				}
				MenuServiceCallback callback = (MenuServiceCallback)page.getParameter("callback");
				if(callback!=null) {
					callback.onClickMenuItem(menuItem);
				}
			}
			
		});
	}
	
	/**
	 * 生成菜单JSON
	 * @param menuItems
	 * @param parentElement
	 */
	private void generateMenuJSON(String menuId, List<MenuItem> menuItems, JSONObject parentElement) {
		// Each item becomes one row with a single cell. The cell carries the menuItem flag that
		// onInitChildView and getChildViewStyleSheet look for.
		JSONObject table = ServiceFactory.getPageService().generatePageElement(parentElement, "table");
		JSONUtils.setInt(table, "rows", menuItems.size());
		JSONUtils.setInt(table, "cols", 1);
		// noIcon ends false once any item has an icon URL, and noSubmenu ends false once any item
		// has submenu items. The loop stops early when both have flipped. If any item has an icon,
		// every row gets an icon division, even rows whose URL is null.
		boolean noIcon = true;
		boolean noSubmenu = true;
		for(MenuItem menuItem : menuItems) {
			if(noIcon && menuItem.getIconUrl()==null) {
				noIcon = true;
			}
			else {
				noIcon = false;
			}
			if(noSubmenu && menuItem.getSubmenuItems()==null) {
				noSubmenu = true;
			}
			else {
				noSubmenu = false;
			}
			if(!noIcon && !noSubmenu) {
				break;
			}
		}
		for(int rowIndex=0; rowIndex<menuItems.size(); rowIndex++) {
			MenuItem menuItem = menuItems.get(rowIndex);
			JSONObject tableRow = ServiceFactory.getPageService().generatePageElement(table, "tableRow");
			JSONObject tableCell = ServiceFactory.getPageService().generatePageElement(tableRow, "tableCell");
			JSONUtils.setBoolean(tableCell, "menuItem", true);
			JSONUtils.setString(tableCell, "wrap", "no"); //不允许换行
			// The id is the path of row indexes from the top menu. Row 1 of a submenu opened from
			// top row 2 gets menuId "2" plus "-1", giving "2-1".
			JSONUtils.setString(tableCell, "menuItemId", (menuId==null ? "" : (menuId + "-")) + rowIndex);
			if(!noIcon) {
				//图标
				JSONObject iconDivision = ServiceFactory.getPageService().generatePageElement(tableCell, "division");
				JSONUtils.setBoolean(iconDivision, "menuItemIcon", true);
				JSONUtils.setString(iconDivision, "iconUrl", menuItem.getIconUrl());
			}
			//标题
			JSONObject titleTextView = ServiceFactory.getPageService().generatePageElement(tableCell, "textView");
			JSONUtils.setString(titleTextView, "text", menuItem.getTitle());
			if(menuItem.getSubmenuItems()!=null) {
				//子菜单
				JSONObject submenuDivision = ServiceFactory.getPageService().generatePageElement(tableCell, "division");
				JSONUtils.setBoolean(submenuDivision, "submenu", true);
			}
		}
	}
	
	/**
	 * 初始化菜单
	 * @param page
	 * @param menuItem
	 * @param menuIndex
	 */
	private void initMenuItem(final Page page, final View menuItem, final int menuIndex) {
		// Only click touches are enabled, and the listener reports each click as handled.
		menuItem.setSupportTouchActions(View.TOUCH_ACTION_CLICK);
		menuItem.setViewEventListener(new View.ViewEventListener(null){
			@Override
			public boolean onClick(MotionEvent event) throws Exception {
				onClickMenuItem(page, menuItem, menuIndex);
				return true;
			}
		});
	}
	
	/**
	 * 点击了菜单
	 * @param menuItem
	 */
	private void onClickMenuItem(final Page page, final View menuItem, final int menuIndex) {
		List<MenuItem> menuItems = (List<MenuItem>)page.getParameter("menuItems");
		String menuItemId = JSONUtils.getString(menuItem.getElementDefinition(), "menuItemId");
		// The id is walked back into the item tree: "2-1" picks top item 2, then item 1 of its
		// submenu.
		String[] rowIndexes = menuItemId.split("-");
		MenuItem clickedMenuItem = menuItems.get(Integer.parseInt(rowIndexes[0]));
		for(int i=1; i<rowIndexes.length; i++) {
			clickedMenuItem = clickedMenuItem.getSubmenuItems().get(Integer.parseInt(rowIndexes[i]));
		}
		// Clicking the item whose submenu is already open does nothing.
		if(menuItem.getView().isSelected()) {
			//已经选中
			return;
		}
		// The view is the cell, its parent is the row and that row's parent is the table. Clearing
		// the first child of every row deselects all cells in this bar.
		View tableView = menuItem.getParentView().getParentView();
		for(View menuItemView : tableView.getChildViews()) {
			menuItemView.getChildViews().get(0).setSelected(false);
		}
		final MenuItem menuItemClicked = clickedMenuItem;
		// closeBars is asked to close bars from menuIndex + 1. The choice is acted on only when
		// its animation listener reports the end.
		ServiceFactory.getPopupBarService().closeBars(page, menuIndex + 1, 50, new AnimatorUtils.AnimatorListener() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// A leaf item is stored for onFinish and the popup activity is finished. An item
				// with a submenu stays selected and opens a child bar, whose content
				// onGenerateBarContentJSON builds from the submenuItems and menuId set here.
				if(menuItemClicked.getSubmenuItems()==null) {
					page.setParameter("clickedItem", menuItemClicked);
					menuItem.getActivity().finish();
				}
				else {
					menuItem.setSelected(true);
					page.setParameter("submenuItems", menuItemClicked.getSubmenuItems());
					page.setParameter("menuId", menuItemId);
					try {
						ServiceFactory.getPopupBarService().appendChildBar(page, menuItem, null);
					}
					catch (Throwable e) {
						// A failure to open the submenu is only logged, so the bar stays open with
						// the item selected.
						Log.e("MenuService", "appendChildBar", e);
					}
				}
			}
			
		});
	}
	
	/**
	 * 获取子视图样式表
	 * @param view
	 * @return
	 * @throws Exception
	 */
	private StyleSheet getChildViewStyleSheet(View view) throws Exception {
		// Each style sheet is a child of the enclosing page body's style sheet. Views are matched
		// in this order: menu item cell, icon, title text, submenu marker. Any other view gets
		// null.
		View pageBody = view instanceof PageBody ? null : view.findParentView(PageBody.class, false);
		StyleSheet styleSheet = null;
		if(JSONUtils.getBoolean(view.getElementDefinition(), "menuItem")) {
			styleSheet = ServiceFactory.getStyleService().getChildStyleSheet(pageBody.getStyleSheet(), "menuItem");
		}
		else if(JSONUtils.getBoolean(view.getElementDefinition(), "menuItemIcon")) {
			styleSheet = ServiceFactory.getStyleService().getChildStyleSheet(pageBody.getStyleSheet(), "menuItemIcon");
			// The icon image comes from the URL stored in the division's definition.
			styleSheet.setBackgroundImage(new StyleSheet.StyleMap<>(JSONUtils.getString(view.getElementDefinition(), "iconUrl")));
		}
		else if(view instanceof TextView) {
			styleSheet = ServiceFactory.getStyleService().getChildStyleSheet(pageBody.getStyleSheet(), "menuItemTitle");
		}
		else if(JSONUtils.getBoolean(view.getElementDefinition(), "submenu")) {
			styleSheet = ServiceFactory.getStyleService().getChildStyleSheet(pageBody.getStyleSheet(), "submenu");
			// The submenu marker is positioned absolutely with a zero right margin.
			styleSheet.setPosition("absolute");
			styleSheet.setMarginRight(0.0);
		}
		return styleSheet;
	}
}
