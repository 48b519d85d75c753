/*
 * Feedback with command 0x31 that lists the source IDs of system messages already received, as one
 * string.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 系统消息反馈
 */
public class SystemMessageFeedback extends Message {
	private String sourceMessageIds; //已收到的消息源ID，格式：[id],[id]...

	public SystemMessageFeedback() {
		super();
		setCommand((byte)0x31);
	}
	
	/**
	 * @return sourceMessageIds
	 */
	public String getSourceMessageIds() {
		return sourceMessageIds;
	}
	
	/**
	 * @param sourceMessageIds 要设置的 sourceMessageIds
	 */
	public void setSourceMessageIds(String sourceMessageIds) {
		// The string is stored as given, and its format is not checked.
		this.sourceMessageIds = sourceMessageIds;
	}
	
}
