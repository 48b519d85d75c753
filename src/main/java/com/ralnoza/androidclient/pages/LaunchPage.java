/*
 * Shows a launch screen for a delay taken from the page definition. When the delay ends, it either
 * offers an app update dialog or goes straight to the page that the page service returns for the
 * end of launch. onPageCreated posts the delayed work on the shared Environment handler. Each
 * dialog answer, dialog cancellation and the no-update branch all end in onLaunched. The finished
 * flag is set when the page finishes, and it makes a late callback start nothing.
 */
package com.ralnoza.androidclient.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.PageView;

import org.json.JSONObject;

public class LaunchPage extends Page {
	/**
	 * Set in onPageFinished and checked first in onLaunched, so a delayed callback or dialog
	 * answer that arrives after the page has finished opens no activity.
	 */
	private boolean finished = false;
	
	/**
	 * @param pageDefinition
	 */
	public LaunchPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#onPageCreated(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	public void onPageCreated(Activity activity, PageView pageView) throws Exception {
		super.onPageCreated(activity, pageView);
		// The page definition's "duration" value is read as seconds, with 3 passed as the default,
		// and multiplied by 1000; for example, 2 gives a 2000 ms delay.
		Environment.handler.postDelayed(new Runnable() {
			public void run() {
				try {
					// Asks about the update only when a newer version is known and not already
					// downloading. Either answer, or closing the dialog, still ends the launch.
					if(getActivity().getAndroidClient().newAppVersion!=null && !getActivity().getAndroidClient().newAppDownloading) {
						new AlertDialog.Builder(getActivity())
						.setTitle("版本更新")
						.setMessage("有新版本,点击更新开始下载")
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// A failed download start is logged and reported with a toast,
									// but the launch still continues through onLaunched below.
									getActivity().getAndroidClient().downloadNewVersionApp();
								}
								catch (Exception e) {
									Log.e("LaunchPage", "updata apk fail", e);
									getActivity().getAndroidClient().showToast("更新下载失败");
								}
								onLaunched();
							}
						})
						.setNegativeButton("下次更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onLaunched();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() { //返回键或点击对话框外关闭,同"下次更新"
							@Override
							public void onCancel(DialogInterface dialog) {
								onLaunched();
							}
						})
						.create().show();
					}
					else {
						onLaunched();
					}
				}
				catch (Throwable e) {
					Log.e("AndroidClient", "onLaunched", e);
				}
			}
		}, JSONUtils.getInt(getPageDefinition(), "duration", 3)*1000);
	}

	/**
	 * 启动结束
	 */
	private void onLaunched() {
		if(finished) return;
		try {
			// Errors are logged and not rethrown, because this runs from handler and dialog
			// callbacks where nothing above would catch them.
			getActivity().startActivity(ServiceFactory.getPageService().onLaunched(), true, false, false, null);
		}
		catch (Exception e) {
			Log.e("AndroidClient", "onLaunched", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#onPageFinished(com.ralnoza.androidclient.Activity)
	 */
	public boolean onPageFinished(Activity activity) throws Exception {
		super.onPageFinished(activity);
		// Set after the superclass handling, so later calls to onLaunched return at once.
		finished = true;
		return true;
	}
}
