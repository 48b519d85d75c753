/*
 * Session-expired notice with command 0x09 and no payload fields.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 会话失效
 */
public class SessionFailed extends Message {

	public SessionFailed() {
		super();
		setCommand((byte)0x09);
	}
}
