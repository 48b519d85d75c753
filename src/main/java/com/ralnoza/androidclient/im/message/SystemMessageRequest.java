/*
 * Request for system messages, with command 0x33, carrying the time of the last system message
 * held.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 系统消息请求
 */
public class SystemMessageRequest extends Message {
	private long lastMessageTime; //最后系统消息时间

	public SystemMessageRequest() {
		super();
		setCommand((byte)0x33);
	}
	
	/**
	 * @return lastMessageTime
	 */
	public long getLastMessageTime() {
		return lastMessageTime;
	}
	
	/**
	 * @param lastMessageTime 要设置的 lastMessageTime
	 */
	public void setLastMessageTime(long lastMessageTime) {
		// The value is stored as given, and it stays 0 if never set.
		this.lastMessageTime = lastMessageTime;
	}
}
