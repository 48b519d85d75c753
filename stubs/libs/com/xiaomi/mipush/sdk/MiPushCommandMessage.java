// Stand-in for the Xiaomi push SDK, which no package registry serves: only the members the app uses.
package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * 命令结果消息,例如注册结果: command为"register",参数[0]为令牌,resultCode为0表示成功
 */
public class MiPushCommandMessage {
	private String command;
	private List<String> commandArguments;
	private long resultCode;

	public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
		this.command = command;
		this.commandArguments = commandArguments;
		this.resultCode = resultCode;
	}

	public String getCommand() {
		return command;
	}

	public List<String> getCommandArguments() {
		return commandArguments;
	}

	public long getResultCode() {
		return resultCode;
	}

	@Override
	public String toString() {
		return "MiPushCommandMessage{command=" + command + ", commandArguments=" + commandArguments + ", resultCode=" + resultCode + "}";
	}
}
