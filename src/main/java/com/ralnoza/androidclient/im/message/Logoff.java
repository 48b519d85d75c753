package com.ralnoza.androidclient.im.message;

/**
 * 登出消息
 */
public class Logoff extends Message {

	/**
	 * Logout message with command 0x03 and no payload fields.
	 */
	public Logoff() {
		super();
		setCommand((byte)0x03);
	}
}
