package com.ralnoza.androidclient.im.message;

import java.sql.Timestamp;

/**
 * 系统消息
 */
public class SystemMessage extends Message {
	private long id; //ID
	private String content; //消息内容
	private String senderName; //发送人称呼
	private String senderPortrait; //发送人头像
	private Timestamp sendTime; //发送时间
	private String webLink; //链接
	/**
	 * Source ID, kept apart from id; SystemMessageFeedback lists IDs of this kind.
	 */
	private long sourceMessageId; //系统消息来源ID

	public SystemMessage() {
		super();
		// Command 0x30; the feedback and request messages use 0x31 and 0x33.
		setCommand((byte)0x30);
	}
	
	/**
	 * Null for a missing or empty link; otherwise the link gets a {FINAL} prefix, so "a.html"
	 * becomes "{FINAL}a.html". getWebLink returns the raw value.
	 */
	public String getLink() {
		if(webLink==null || webLink.isEmpty()) {
			return null;
		}
		return "{FINAL}" + webLink;
	}
	
	/**
	 * @return content
	 */
	public String getContent() {
		return content;
	}
	
	/**
	 * @param content 要设置的 content
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * @return senderName
	 */
	public String getSenderName() {
		return senderName;
	}
	
	/**
	 * @param senderName 要设置的 senderName
	 */
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	
	/**
	 * @return sendTime
	 */
	public Timestamp getSendTime() {
		return sendTime;
	}
	
	/**
	 * @param sendTime 要设置的 sendTime
	 */
	public void setSendTime(Timestamp sendTime) {
		this.sendTime = sendTime;
	}
	
	/**
	 * @return webLink
	 */
	public String getWebLink() {
		return webLink;
	}
	
	/**
	 * @param webLink 要设置的 webLink
	 */
	public void setWebLink(String webLink) {
		this.webLink = webLink;
	}
	
	/**
	 * @return senderPortrait
	 */
	public String getSenderPortrait() {
		return senderPortrait;
	}

	/**
	 * @param senderPortrait 要设置的 senderPortrait
	 */
	public void setSenderPortrait(String senderPortrait) {
		this.senderPortrait = senderPortrait;
	}

	/**
	 * @return sourceMessageId
	 */
	public long getSourceMessageId() {
		return sourceMessageId;
	}

	/**
	 * @param sourceMessageId 要设置的 sourceMessageId
	 */
	public void setSourceMessageId(long sourceMessageId) {
		this.sourceMessageId = sourceMessageId;
	}

	/**
	 * @return id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id 要设置的 id
	 */
	public void setId(long id) {
		this.id = id;
	}

	

	
}
