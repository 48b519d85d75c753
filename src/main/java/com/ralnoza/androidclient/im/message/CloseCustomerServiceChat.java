/*
 * Request message carrying the ID of the customer service chat to close.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 关闭客服会话
 */
public class CloseCustomerServiceChat extends Message {
	private long customerServiceChatId; //客服会话ID

	/**
	 * No command byte is set here, so the command stays as Message's constructor leaves it.
	 */
	public CloseCustomerServiceChat() {
		super();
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
