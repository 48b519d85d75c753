/*
 * Login message whose body is the login name, the device ID and two capability flags.
 * MessageParser writes them in name order: chatSupport, deviceId, loginName, systemMessageSupport.
 * The flags have setters only, because the parser reads and writes fields by reflection.
 */
package com.ralnoza.androidclient.im.message;

/**
 * 登录
 */
public class Login extends Message {
	private String loginName; //登录名,DES加密,密钥为设备ID的最后8个字符
	private String deviceId; //设备ID
	private boolean chatSupport; //是否支持聊天
	private boolean systemMessageSupport; //是否支持系统消息

	public Login() {
		super();
		// Command 0x01, the only free code below LoginAck's 0x02.
		setCommand((byte)0x01);
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setChatSupport(boolean chatSupport) {
		this.chatSupport = chatSupport;
	}

	public void setSystemMessageSupport(boolean systemMessageSupport) {
		this.systemMessageSupport = systemMessageSupport;
	}
}
