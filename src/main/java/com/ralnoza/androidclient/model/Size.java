package com.ralnoza.androidclient.model;

/**
 * 尺寸
 *
 */
public class Size {
	private int width; //宽度
	private int height; //高度
	
	public Size(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}
}
