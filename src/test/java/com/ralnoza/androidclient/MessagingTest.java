/*
 * Tests messaging against the test server's IM endpoint: a system message that arrives while the
 * app is in the background becomes a notification, an icon badge and a local file whose bytes do
 * not hold its text, and is then read in its list; the push token is saved at login and removed at
 * logout, and the IM thread then ends; and the keep-alive job and the unlock receiver reconnect a
 * dropped IM client. logIn waits both for the welcome page and for the IM socket login,
 * installBadgeLauncher registers a home launcher that accepts badge broadcasts, and badge reads
 * the last count broadcast.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.ralnoza.androidclient.im.DaemonJobService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.Md5Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;

import host.Host;

/**
 * J24 instant messaging and system messages, J25 push, J26 keep-alive of the IM service, against the replacement
 * server. In name order: J26 runs last, as it drops IM connections, and a dropped client's thread retries 30 s later
 * (through the static services of whichever app then runs).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest extends AppTestBase {

	/** From the main page logs in as zhangsan, and waits until the IM client has logged in over the socket. */
	private void logIn(Activity main) throws Exception {
		logIn(main, "zhangsan", "123456");
		host.waitFor("欢迎您，张三", 10000);
		// The welcome page can show before the IM client has connected, so the test also waits for
		// the server to report the user online.
		settleUntil(() -> server.im().isOnline("zhangsan"));
	}

	private void settleUntil(Callable<Boolean> condition) throws Exception {
		// Settles in 100 ms steps for up to ten seconds, then asserts, so a timeout fails with the
		// condition false.
		for(long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end;) host.settle(100);
		assertTrue(condition.call());
	}

	/** The phone's launcher, which shows the counts ShortcutBadger broadcasts on the app's icon. */
	private void installBadgeLauncher() {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.android.launcher3";
		launcher.activityInfo.name = "com.android.launcher3.Launcher";
		// The launcher must resolve both as the home screen and as the receiver of badge updates
		// before badge counts are broadcast to it.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
	}

	/** The count the launcher shows on the app's icon, -1 when none was sent. */
	private int badge() {
		int count = -1;
		for(Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			// Each matching broadcast overwrites count, so the result is the last count sent, or
			// -1 if that broadcast carried no count.
			if("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) count = intent.getIntExtra("badge_count", -1);
		}
		return count;
	}

	@Test
	public void j24SystemMessageIsNotifiedStoredListedAndRead() throws Exception {
		installBadgeLauncher();
		logIn((Activity)host.launchToMain());
		// Going to the home screen puts the app in the background, where an arriving message is
		// shown as a notification.
		host.home();
		server.im().sendSystemMessage("zhangsan", "李四", "请审阅年度工作总结", null);
		NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		settleUntil(() -> shadowOf(notifications).size()==1 && badge()==1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("请审阅年度工作总结", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("李四"));
		//保存在加密的本地文件中
		assertEquals("请审阅年度工作总结", ServiceFactory.getIMService().getSystemMessages().getJSONObject(0).getString("content"));
		// The file name is the MD5 of the key under the cache path's temporary folder.
		byte[] file = Files.readAllBytes(new File(Environment.cachePath, "temporary/" + Md5Utils.md5Encrypt("systemMessages")).toPath());
		// Decoding both as ISO-8859-1 maps each byte to one char, so contains checks that the
		// phrase's UTF-8 bytes occur nowhere in the file.
		assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains(new String("年度工作总结".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
		//回到应用: 主页的系统消息上显示未读数
		Activity main = (Activity)host.launchToMain();
		// The unread count of one is shown as text on the main page.
		assertTrue(Host.texts(main).contains("1"));
		host.tap(Host.element(main, "mainSystemMessages"));
		Activity list = (Activity)host.waitFor("请审阅年度工作总结", 10000);
		assertTrue(Host.texts(list).contains("李四"));
		//显示即已读: 反馈给服务器, 未读数清零
		settleUntil(() -> server.im().systemMessages("zhangsan").getJSONObject(0).getBoolean("read"));
		assertEquals(0, ServiceFactory.getIMService().getUnreadSystemMessageCount());
		assertEquals(0, badge());
		//列表在前台时到达的消息(提示音): 每条都显示在列表中, 已读
		for(String content : new String[]{"下午三点开会", "会议改到四点"}) {
			server.im().sendSystemMessage("zhangsan", "办公室", content, null);
			host.waitFor(content, 10000);
		}
		// Waits until record 2 on the server is marked read and the local unread count is zero.
		settleUntil(() -> server.im().systemMessages("zhangsan").getJSONObject(2).getBoolean("read") && ServiceFactory.getIMService().getUnreadSystemMessageCount()==0);
	}

	@Test
	public void j25PushTokenIsSavedAndRemovedAndAPushClickOpensTheMessages() throws Exception {
		logIn((Activity)host.launchToMain());
		// The push token the app registered is read from its preferences and must equal the one
		// the server stored.
		String token = host.app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null);
		settleUntil(() -> server.pushToken("zhangsan")!=null);
		assertEquals(token, server.pushToken("zhangsan").getString("token"));
		//退出应用(按两次返回), 点击推送通知(推送服务的广播): 打开系统消息页面
		server.im().sendSystemMessage("zhangsan", "办公室", "明天上午九点开会", null);
		host.back();
		host.back();
		// The broadcast carries the fields of a notified system-message push, as a tap on the push
		// notification would send.
		host.app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(host.app.getPackageName()).putExtra("notified", true).putExtra("type", "SystemMessage"));
		host.waitFor("明天上午九点开会", 10000);
		//回到主页再登录, 然后退出登录: 删除推送令牌, IM下线
		host.back();
		logIn((Activity)host.waitFor("漳州移动办公", 10000));
		host.tap(Host.element(host.top(), "logoutLink"));
		settleUntil(() -> server.pushToken("zhangsan")==null && !server.im().isOnline("zhangsan"));
		//10秒后强制断开连接: IM线程结束, 不在30秒后重连
		host.settle(10500);
		// Looks through every live thread's stack for a frame of IMService.doConnectServer.
		settleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.toString(stack).contains("IMService.doConnectServer")));
	}

	@Test
	public void j26TheDaemonJobAndReceiverRestartTheImService() throws Exception {
		logIn((Activity)host.launchToMain());
		JobScheduler jobScheduler = (JobScheduler)host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Logging in scheduled the keep-alive job, taken as the first pending job.
		JobInfo job = jobScheduler.getAllPendingJobs().get(0);
		assertEquals(DaemonJobService.class.getName(), job.getService().getClassName());
		assertTrue(job.isPeriodic() && job.isPersisted());
		//连接断开(客户端30秒后才自行重试): 系统运行保活任务, 它重新启动IM服务
		server.im().disconnect("zhangsan");
		// The short settle lets the client see the dropped connection before the job runs.
		host.settle(500);
		// Runs the job by hand with null parameters, as the system would start it, while the
		// client's own retry is still 30 s away.
		Robolectric.buildService(DaemonJobService.class).create().get().onStartJob(null);
		settleUntil(() -> server.im().isOnline("zhangsan"));
		//再次断开: 用户解锁手机时守护广播接收器重新启动IM服务
		server.im().disconnect("zhangsan");
		host.settle(500);
		host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(host.app.getPackageName()));
		settleUntil(() -> server.im().isOnline("zhangsan"));
	}
}
