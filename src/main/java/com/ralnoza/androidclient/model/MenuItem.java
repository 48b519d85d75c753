package com.ralnoza.androidclient.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 菜单项
 * 按对象本身比较(不重载equals), 标题可以重复
 */
public class MenuItem {
	private String title; //标题
	private String iconUrl; //图标地址, http..., 或者image://路径
	private List<MenuItem> submenuItems; //子菜单, null表示叶子菜单
	private Map<String, Object> parameters = new HashMap<String, Object>(); //参数
	
	public MenuItem(String title, String iconUrl) {
		super();
		this.title = title;
		this.iconUrl = iconUrl;
	}
	
	/**
	 * 获取参数
	 * @param name
	 * @return
	 */
	public Object getParameter(String name) {
		return parameters.get(name);
	}
	
	/**
	 * 设置参数
	 * @param name
	 * @param value
	 */
	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * @return the submenuItems
	 */
	public List<MenuItem> getSubmenuItems() {
		return submenuItems;
	}

	/**
	 * @param submenuItems the submenuItems to set
	 */
	public void setSubmenuItems(List<MenuItem> submenuItems) {
		this.submenuItems = submenuItems;
	}
}
