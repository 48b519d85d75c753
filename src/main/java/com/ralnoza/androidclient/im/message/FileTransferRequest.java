/*
 * Message type with no body fields, tagged with command 0x50.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 文件传输请求
 */
public class FileTransferRequest extends Message {

	public FileTransferRequest() {
		super();
		setCommand((byte)0x50);
	}
}
