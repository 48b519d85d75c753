/*
 * Message type with no body fields, tagged with command 0x08.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 人员状态改变
 */
public class PersonStatusChanged extends Message {

	public PersonStatusChanged() {
		super();
		setCommand((byte)0x08);
	}
}
