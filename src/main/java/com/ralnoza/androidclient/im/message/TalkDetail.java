/*
 * Message type with no body fields, tagged with command 0x23.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 话题对话消息
 */
public class TalkDetail extends Message {

	public TalkDetail() {
		super();
		setCommand((byte)0x23);
	}
}
