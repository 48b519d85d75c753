/*
 * Heartbeat message with command 0x06 and no payload fields.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 心跳消息
 */
public class KeepAlive extends Message {

	public KeepAlive() {
		super();
		setCommand((byte)0x06);
	}
}
