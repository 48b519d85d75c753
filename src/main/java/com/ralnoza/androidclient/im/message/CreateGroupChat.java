package com.ralnoza.androidclient.im.message;

/**
 * 创建会话
 */
public class CreateGroupChat extends Message {
	/**
	 * Several person IDs held in one string; this class does not fix the separator.
	 */
	private String chatPersonIds; //会话人员IDs
	/**
	 * Chat the group is created from; stays 0 unless set.
	 */
	private long fromChatId; //源会话ID

	public CreateGroupChat() {
		super();
		setCommand((byte)0x11);
	}

	/**
	 * @return chatPersonIds
	 */
	public String getChatPersonIds() {
		return chatPersonIds;
	}

	/**
	 * @param chatPersonIds 要设置的 chatPersonIds
	 */
	public void setChatPersonIds(String chatPersonIds) {
		this.chatPersonIds = chatPersonIds;
	}

	/**
	 * @return fromChatId
	 */
	public long getFromChatId() {
		return fromChatId;
	}

	/**
	 * @param fromChatId 要设置的 fromChatId
	 */
	public void setFromChatId(long fromChatId) {
		this.fromChatId = fromChatId;
	}
}
