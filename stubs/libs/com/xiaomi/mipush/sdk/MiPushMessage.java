// Stand-in for the Xiaomi push SDK, which no package registry serves: only the members the app uses.
package com.xiaomi.mipush.sdk;

import java.util.Map;

/**
 * 推送消息,extra为推送时附带的键值
 */
public class MiPushMessage {
	private Map<String, String> extra;

	public MiPushMessage(Map<String, String> extra) {
		this.extra = extra;
	}

	public Map<String, String> getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		return "MiPushMessage{extra=" + extra + "}";
	}
}
