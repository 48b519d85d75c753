/*
 * Reacts to a download-finished broadcast. A download whose ID is not the application's recorded
 * new-version download is ignored; otherwise its status is read and afterNewApkDownload is told
 * whether it succeeded.
 */
package com.ralnoza.androidclient;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 新版本安装包下载完成广播接收器,运行时注册,不在清单中声明
 */
public class APPDownloadBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to -1 when the broadcast carries no download ID.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		AndroidClient app = (AndroidClient)context.getApplicationContext();
		if(id!=app.appDownloadId) return; //不是新版本的下载任务
		String[] status = app.getNewAppDownloadStatus(id);
		app.afterNewApkDownload(null, Integer.parseInt(status[0])==DownloadManager.STATUS_SUCCESSFUL);
	}
}
