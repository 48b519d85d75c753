package com.ralnoza.androidclient.im.message;

/**
 * 聊天详情请求
 */
public class TalkDetailRequest extends Message {
	private long chatId; //会话ID
	/**
	 * A request may carry chatId, customerServiceChatId or both; an unset one stays 0.
	 */
	private long customerServiceChatId; //客服会话ID
	/**
	 * Start time for the returned chat history; 0 unless set.
	 */
	private long beginTime; //获取聊天记录的开始时间
	
	public TalkDetailRequest() {
		super();
		setCommand((byte)0x22);
	}

	/**
	 * @return beginTime
	 */
	public long getBeginTime() {
		return beginTime;
	}

	/**
	 * @param beginTime 要设置的 beginTime
	 */
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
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
	
	/**
	 * @return customerServiceChatId
	 */
	public long getCustomerServiceChatId() {
		return customerServiceChatId;
	}

	/**
	 * @param customerServiceChatId 要设置的 customerServiceChatId
	 */
	public void setCustomerServiceChatId(long customerServiceChatId) {
		this.customerServiceChatId = customerServiceChatId;
	}	
}
