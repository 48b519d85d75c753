// Stand-in for the Xiaomi push SDK, which no package registry serves. onReceive turns the SDK's broadcasts into
// calls of the overridable methods, as the push service on a phone would:
//   com.xiaomi.mipush.RECEIVE_MESSAGE with extra "command" (String), "commandArguments" (ArrayList<String>),
//     "resultCode" (long, 0 = success) -> onCommandResult, and for command "register" also onReceiveRegisterResult;
//   com.xiaomi.mipush.RECEIVE_MESSAGE without "command" -> onNotificationMessageClicked when the boolean extra
//     "notified" is true (the user tapped the notification), otherwise onReceivePassThroughMessage;
//   com.xiaomi.mipush.MESSAGE_ARRIVED -> onNotificationMessageArrived.
// The message's getExtra() holds every String extra of the intent (e.g. "type" = "SystemMessage").
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * 推送消息接收器
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
	public static final String EXTRA_COMMAND = "command";
	public static final String EXTRA_COMMAND_ARGUMENTS = "commandArguments";
	public static final String EXTRA_RESULT_CODE = "resultCode";
	public static final String EXTRA_NOTIFIED = "notified";

	public PushMessageReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(ACTION_RECEIVE_MESSAGE.equals(intent.getAction()) && intent.hasExtra(EXTRA_COMMAND)) { //命令结果
			MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND), intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS), intent.getLongExtra(EXTRA_RESULT_CODE, 0));
			onCommandResult(context, message);
			if(MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
				onReceiveRegisterResult(context, message);
			}
			return;
		}
		//推送消息
		Map<String, String> extra = new HashMap<String, String>();
		Bundle extras = intent.getExtras();
		if(extras!=null) {
			for(String key : extras.keySet()) {
				if(extras.get(key) instanceof String) {
					extra.put(key, extras.getString(key));
				}
			}
		}
		MiPushMessage message = new MiPushMessage(extra);
		if(ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
			onNotificationMessageArrived(context, message);
		}
		else if(intent.getBooleanExtra(EXTRA_NOTIFIED, false)) {
			onNotificationMessageClicked(context, message);
		}
		else {
			onReceivePassThroughMessage(context, message);
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
		
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		
	}
}
