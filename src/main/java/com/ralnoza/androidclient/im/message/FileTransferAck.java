package com.ralnoza.androidclient.im.message;

/**
 * 接收文件应答
 */
public class FileTransferAck extends Message {
	private long chatId; //会话ID
	private long fileId; //文件ID
	/**
	 * File offset carried in the ack; stays 0 unless set.
	 */
	private long fileSeek; //文件指针
	/**
	 * Only 0 (decline) and 1 (accept) have meaning; the setter does not check the range.
	 */
	private byte accept; //是否接收：0-不接收，1-接收

	public FileTransferAck() {
		super();
		// Command 0x51; FileTransferComplete uses 0x53.
		setCommand((byte)0x51);
	}
	/**
	 * @return the chatId
	 */
	public long getChatId() {
		return chatId;
	}
	/**
	 * @param chatId the chatId to set
	 */
	public void setChatId(long chatId) {
		this.chatId = chatId;
	}
	/**
	 * @return the fileId
	 */
	public long getFileId() {
		return fileId;
	}
	/**
	 * @param fileId the fileId to set
	 */
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}
	/**
	 * @return the fileSeek
	 */
	public long getFileSeek() {
		return fileSeek;
	}
	/**
	 * @param fileSeek the fileSeek to set
	 */
	public void setFileSeek(long fileSeek) {
		this.fileSeek = fileSeek;
	}
	/**
	 * @return the accept
	 */
	public byte getAccept() {
		return accept;
	}
	/**
	 * @param accept the accept to set
	 */
	public void setAccept(byte accept) {
		this.accept = accept;
	}
}
