package com.ralnoza.androidclient.im.message;

/**
 * 传输完成通知
 */
public class FileTransferComplete extends Message {
	private long chatId; //会话ID
	private long fileId; //文件ID
	/**
	 * Name of the offline copy of the file; null until set.
	 */
	private String offlineFileName; //离线文件名称

	public FileTransferComplete() {
		super();
		// Command 0x53; FileTransferAck uses 0x51, so completion and ack stay distinct.
		setCommand((byte)0x53);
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
	 * @return the offlineFileName
	 */
	public String getOfflineFileName() {
		return offlineFileName;
	}

	/**
	 * @param offlineFileName the offlineFileName to set
	 */
	public void setOfflineFileName(String offlineFileName) {
		this.offlineFileName = offlineFileName;
	}

}
