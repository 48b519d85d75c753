/*
 * Scheduled job whose only work is to start the IM background service.
 */
package com.ralnoza.androidclient.im;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

/**
 * 启动守护的JobService
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DaemonJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		startService(new Intent(this, IMAndroidService.class));
		// Returning false tells the scheduler the job finished at once, because the start request
		// is the whole job.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false asks for no rescheduling if the job is stopped early.
		return false;
	}

}
