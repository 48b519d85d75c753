/*
 * Message type with no body fields, tagged with command 0x21.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 用户聊天话题
 */
public class Talk extends Message {

	public Talk() {
		super();
		setCommand((byte)0x21);
	}
}
