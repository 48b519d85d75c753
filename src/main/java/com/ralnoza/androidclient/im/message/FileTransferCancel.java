/*
 * Message type with no body fields, tagged with command 0x52.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 取消文件传送
 */
public class FileTransferCancel extends Message {

	public FileTransferCancel() {
		super();
		setCommand((byte)0x52);
	}
}
