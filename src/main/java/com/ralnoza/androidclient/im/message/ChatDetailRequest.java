package com.ralnoza.androidclient.im.message;

/**
 * 会话信息请求
 */
public class ChatDetailRequest extends Message {
	private long chatId; //会话ID

	public ChatDetailRequest() {
		super();
		// Fixed command code for this message type; each class shown uses its own code.
		setCommand((byte)0x12);
	}

	/**
	 * @return chatId
	 */
	public long getChatId() {
		return chatId;
	}

	/**
	 * @param chatId 要设置的 chatId
	 */
	public void setChatId(long chatId) {
		this.chatId = chatId;
	}
}
