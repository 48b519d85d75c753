/*
 * Notification message, command 0x32, whose body holds a system message ID, a sender name and
 * content. The parser serialises them by field name as content, senderName, then systemMessageId,
 * with the long taking eight bytes.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 系统消息提醒
 */
public class SystemMessageNotify extends Message {
	private long systemMessageId; //系统消息ID,与SystemMessage.id相同
	private String senderName; //发送人称呼
	private String content; //消息内容

	public SystemMessageNotify() {
		super();
		setCommand((byte)0x32);
	}

	public long getSystemMessageId() {
		return systemMessageId;
	}

	public void setSystemMessageId(long systemMessageId) {
		this.systemMessageId = systemMessageId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
