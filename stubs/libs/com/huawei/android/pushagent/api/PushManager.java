// Stand-in for the Huawei push SDK, which no package registry serves. requestToken does no network work: it makes up
// a token (a UUID, kept in the preferences "hwpush" so it stays the same) and broadcasts it (action
// com.huawei.android.push.intent.REGISTRATION, extra "device_token") to the app's own package, where the
// PushEventReceiver declared in the manifest gets it. enableReceiveNotifyMsg only logs.
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.huawei.android.pushagent.PushReceiver;

import java.util.UUID;

/**
 * 推送管理
 */
public class PushManager {

	/**
	 * 申请令牌,结果通过广播送到应用的PushEventReceiver
	 * @param context
	 */
	public static void requestToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("hwpush", Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		if(token==null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("token", token).apply();
		}
		Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
		context.sendBroadcast(intent);
	}

	/**
	 * 是否接收通知栏消息
	 * @param context
	 * @param enable
	 */
	public static void enableReceiveNotifyMsg(Context context, boolean enable) {
		Log.i("PushManager", "enableReceiveNotifyMsg " + enable);
	}
}
