// Stand-in for the Xiaomi push SDK, which no package registry serves. registerPush does no network work: it makes up a
// registration token (a UUID, kept in the preferences "mipush" so it stays the same) and broadcasts a successful
// register result (action com.xiaomi.mipush.RECEIVE_MESSAGE, extras command="register", commandArguments=[token],
// resultCode=0) to the app's own package, where the PushMessageReceiver declared in the manifest gets it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 推送客户端
 */
public class MiPushClient {
	public static final String COMMAND_REGISTER = "register";

	/**
	 * 注册推送,结果通过广播送到应用的PushMessageReceiver
	 * @param context
	 * @param appId
	 * @param appKey
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences preferences = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
		String token = preferences.getString("regId", null);
		if(token==null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString("regId", token).apply();
		}
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(token);
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, COMMAND_REGISTER);
		intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS, arguments);
		intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L);
		context.sendBroadcast(intent);
	}
}
