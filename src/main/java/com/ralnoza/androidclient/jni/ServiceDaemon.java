package com.ralnoza.androidclient.jni;

import android.util.Log;

/**
 * Plain stand-in for the native service daemon (libServiceDaemon.so), which cannot be had here.
 * Only Android below 5.0 reaches it (IMService uses JobScheduler from 5.0 on); both methods only log.
 */
public class ServiceDaemon {
	private static ServiceDaemon instance = new ServiceDaemon();

	public static ServiceDaemon getInstance() {
		return instance;
	}

	/**
	 * 运行守护进程(原为从应用lib目录复制并启动本地可执行文件)
	 */
	public void runExecutable(String packageName, String libFile, String exeName, String serviceName) {
		Log.i("ServiceDaemon", "runExecutable " + exeName + " for " + serviceName + " (no native daemon)");
	}

	/**
	 * 启动服务自动拉起模块
	 */
	public void startService(String serviceName, String cachePath) {
		Log.i("ServiceDaemon", "startService " + serviceName + " (no native daemon)");
	}
}
