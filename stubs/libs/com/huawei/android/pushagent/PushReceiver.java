// Stand-in for the Huawei push SDK, which no package registry serves. onReceive turns the SDK's broadcasts into
// calls of the overridable methods, as the push service on a phone would:
//   com.huawei.android.push.intent.REGISTRATION, String extra "device_token" -> onToken(token, extras);
//   com.huawei.android.push.intent.RECEIVE, byte[] extra "msg_data" -> onPushMsg(bytes, extras);
//   com.huawei.android.push.intent.CLICK, String extra "event" (an Event name, default NOTIFICATION_OPENED)
//     -> onEvent(event, extras); a notification tap carries "pushNotifyId" (int) and "pushMsg" (String, a JSON array).
// The extras Bundle handed on is the intent's own.
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 推送接收器
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
	public static final String ACTION_PUSH_EVENT = "com.huawei.android.push.intent.CLICK";
	public static final String EXTRA_TOKEN = "device_token";
	public static final String EXTRA_MESSAGE = "msg_data";
	public static final String EXTRA_EVENT = "event";

	/**
	 * 推送事件
	 */
	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras()==null ? new Bundle() : intent.getExtras();
		if(ACTION_REGISTRATION.equals(intent.getAction())) {
			onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
		}
		else if(ACTION_RECEIVE.equals(intent.getAction())) {
			onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), extras);
		}
		else if(ACTION_PUSH_EVENT.equals(intent.getAction())) {
			String event = intent.getStringExtra(EXTRA_EVENT);
			onEvent(context, event==null ? Event.NOTIFICATION_OPENED : Event.valueOf(event), extras);
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
		
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onEvent(Context context, Event event, Bundle extras) {
		
	}
}
