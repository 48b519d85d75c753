/*
 * Asks the IM background service to start whenever a broadcast reaches this receiver.
 */
package com.ralnoza.androidclient.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 启动守护的广播接收器
 */
public class DaemonBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("DaemonBroadcastReceiver", "receive broadcast " + intent.getAction());
		// If the service is already running, this just delivers another start request.
		context.startService(new Intent(context, IMAndroidService.class));
	}
}
