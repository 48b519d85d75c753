/*
 * Request to open a chat with one person, tagged with command 0x10.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 创建会话
 */
public class CreateChat extends Message {
	private long chatPersonId; //会话人员ID

	public CreateChat() {
		super();
		// The command byte, not the class, identifies the message type in this package.
		setCommand((byte)0x10);
	}

	/**
	 * @return chatPersonId
	 */
	public long getChatPersonId() {
		return chatPersonId;
	}

	/**
	 * @param chatPersonId 要设置的 chatPersonId
	 */
	public void setChatPersonId(long chatPersonId) {
		this.chatPersonId = chatPersonId;
	}
}
