/*
 * Client exit notice, sent with command 0x05 and no payload.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 客户端退出
 */
public class ExitClient extends Message {

	public ExitClient() {
		super();
		setCommand((byte)0x05);
	}	
}
