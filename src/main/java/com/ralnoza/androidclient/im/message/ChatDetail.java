/*
 * Message type with no body fields, tagged with command 0x13.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 用户对话消息
 */
public class ChatDetail extends Message {

	public ChatDetail() {
		super();
		setCommand((byte)0x13);
	}
}
