/*
 * Base class for the header fields every IM message shares: command code, session ID, app type,
 * user ID and status. Subclasses set the command in their constructors. A command left at the
 * default zero keeps a class out of MessageParser's lookup table, so it can be neither sent nor
 * parsed.
 */
package com.ralnoza.androidclient.im.message;

/**
 * IM消息基类,消息头:命令、会话ID、应用类型、用户ID、状态
 * 子类在构造函数中设置命令代码,子类自己声明的字段即消息体
 */
public class Message {
	private byte command; //命令代码
	private String sessionId; //会话ID
	private byte appType; //应用类型,1:手机
	private String userId; //用户ID,登录应答前为null
	private byte status; //0:离线,1:隐身,2:上线,3:忙碌,4:离开

	public Message() {
		
	}

	public byte getCommand() {
		return command;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public byte getAppType() {
		return appType;
	}

	public void setAppType(byte appType) {
		this.appType = appType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}
}
