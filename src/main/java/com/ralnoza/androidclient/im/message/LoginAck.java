/*
 * Login reply with command 0x02 that carries the comma-separated IDs of chats holding offline
 * messages.
 */
package com.ralnoza.androidclient.im.message;

import com.ralnoza.androidclient.im.IMService;

/**
 * 登录应答
 */
public class LoginAck extends Message {
	private String offlineChats; //离线消息会话ID，用逗号分隔

	public LoginAck() {
		super();
		setCommand((byte)0x02);
	}
	
	/**
	 * 获取状态描述
	 * @return
	 */
	public String getStatusText() {
		try {
			// Uses the status value as an index into the status text table. A negative status, or
			// one equal to the table length or more, throws, and the catch below returns null.
			return IMService.IM_PERSON_STATUS_TEXTS[getStatus()];
		}
		catch(Throwable e) {
			return null;
		}
	}

	/**
	 * @return offlineChats
	 */
	public String getOfflineChats() {
		return offlineChats;
	}

	/**
	 * @param offlineChats 要设置的 offlineChats
	 */
	public void setOfflineChats(String offlineChats) {
		this.offlineChats = offlineChats;
	}
}
