/*
 * Background service that hands each start command to the IM service's onStartCommand, asks to be
 * restarted with START_STICKY, and refuses binding by returning null.
 */
package com.ralnoza.androidclient.im;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnoza.androidclient.services.ServiceFactory;

/**
 * IM后台服务,每次启动时登录或重连IM服务器
 */
public class IMAndroidService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ServiceFactory.getIMService().onStartCommand();
		return START_STICKY; //被杀死后由系统重新启动
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
