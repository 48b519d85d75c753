package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import stubserver.ScriptArea;

/** J20 popup bars and menus, J21 page scripts: the contacts page of the replacement server; J27 the app update. */
public class ScriptTest extends AppTestBase {

	@After
	public void noUpdate() {
		ScriptArea.offerVersion(null);
	}

	private Activity openContacts() throws Exception {
		host.tap(Host.element(host.launchToMain(), "mainContacts"));
		return (Activity)host.waitFor("只看办公室", 10000);
	}

	/** The shown view of the n-th element (from 0) with the element id, e.g. a link of the n-th record. */
	private static android.view.View element(android.app.Activity activity, String id, int n) {
		List<android.view.View> found = new ArrayList<>();
		((Activity)activity).getPageView().traversalChildView(view -> {
			if(view.getElementDefinition()!=null && id.equals(view.getElementDefinition().optString("id"))) found.add(view.getView());
			return false;
		});
		return found.get(n);
	}

	private Intent lastOutside() {
		return host.outside.get(host.outside.size() - 1);
	}

	/** J20: the title bar's 操作 opens the page actions' menu; a leaf's script opens the workflow menu, whose submenu opens its bar, whose leaf opens the record page. */
	@Test
	public void titleBarMenuSubmenuAndLeafScript() throws Exception {
		Activity contacts = openContacts();
		host.tap(Host.findText(contacts, "操作"));
		android.app.Activity menu = host.waitFor("新建联系人", 5000);
		assertTrue(Host.texts(menu).containsAll(java.util.Arrays.asList("发起申请", "刷新")));

		host.tap(Host.findText(menu, "发起申请"));
		assertTrue(server.requests().contains("GET /mobile/files/fileIcons/doc.gif")); //画出的菜单图标
		android.app.Activity workflows = host.waitFor("用车申请", 5000);
		assertNotSame(menu, workflows);
		host.tap(Host.findText(workflows, "用车申请"));
		host.waitFor("部门用车", 5000);
		assertTrue(Host.texts(workflows).contains("个人用车"));
		host.tap(Host.findText(workflows, "部门用车"));
		host.waitFor("用车申请：部门用车", 10000);
		assertTrue(server.requests().contains("GET /contacts/person.shtml?act=create&workflowId=32&activityId=department"));
		host.back();
		assertSame(contacts, host.top());
	}

	/** J21: each script of the contacts page does its work. */
	@Test
	public void scriptsDialTextOpenEditConfirmAndClose() throws Exception {
		Activity contacts = openContacts();
		host.tap(element(contacts, "callLink", 0));
		assertEquals(Intent.ACTION_DIAL, lastOutside().getAction());
		assertEquals("tel:13800000001", lastOutside().getDataString());
		host.tap(element(contacts, "smsLink", 1));
		assertEquals(Intent.ACTION_SENDTO, lastOutside().getAction());
		assertEquals("smsto:13800000002", lastOutside().getDataString());

		host.tap(element(contacts, "editLink", 0)); //PageUtils.editrecord
		host.waitFor("编辑联系人：张三", 10000);
		assertEquals(2, host.stack.size());
		host.tap(Host.findText(host.top(), "返回")); //window.close()
		assertSame(contacts, host.top());

		host.tap(element(contacts, "contactLink", 1)); //PageUtils.openurl
		android.app.Activity person = host.waitFor("联系人：李四", 10000);
		host.tap(Host.findText(person, "拨号")); //标题栏唯一的页面操作
		assertEquals("tel:13800000002", lastOutside().getDataString());
		host.back();

		host.tap(Host.findText(contacts, "操作"));
		host.tap(Host.findText(host.waitFor("新建联系人", 5000), "新建联系人")); //PageUtils.newrecord
		host.waitFor("填写新联系人", 10000);
		assertTrue(server.requests().contains("GET /contacts/person.shtml?act=create"));
		host.back();

		host.tap(Host.findText(contacts, "只看办公室")); //window.location: 替换当前页
		for(long end = System.currentTimeMillis() + 10000; host.top()==contacts && System.currentTimeMillis() < end;) host.settle(100);
		Activity office = (Activity)host.waitFor("王五", 10000);
		assertEquals(1, host.stack.size());
		assertFalse(Host.texts(office).contains("李四"));
		host.tap(element(office, "deleteLink", 1)); //if(confirm(...)) {window.location=...}
		host.tap(Host.findText(host.waitFor("确定删除王五吗？", 5000), "确定"));
		Activity all = (Activity)host.waitFor("李四", 10000);
		assertFalse(Host.texts(all).contains("王五"));
		assertEquals(2, server.records("contacts").length());
	}

	/** Restarts the app with a newer version offered; the launch page's update dialog. */
	private AlertDialog updateDialog() throws Exception {
		ScriptArea.offerVersion("2.0");
		host.restartProcess(); //应用实例在进程启动时载入
		host.launch();
		long end = System.currentTimeMillis() + 10000;
		while(ShadowAlertDialog.getLatestAlertDialog()==null && System.currentTimeMillis() < end) host.settle(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** J27: the launch page offers the newer version; 更新 enqueues the download, whose completion starts the installer. */
	@Test
	public void launchOffersUpdateDownloadsAndInstalls() throws Exception {
		AlertDialog dialog = updateDialog();
		assertEquals("有新版本,点击更新开始下载", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("向左滑动继续", 10000); //进程重启后的首次运行
		host.swipePilot();
		host.waitFor("常用功能", 10000);

		DownloadManager downloads = (DownloadManager)host.app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		long id = ((AndroidClient)host.app).appDownloadId;
		assertEquals("http://localhost:18765/update/android.apk?version=2.0&mobile.appId=1", shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
		host.completeDownloads();
		Intent install = lastOutside();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("APK 2.0", new String(java.nio.file.Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
		assertTrue(install.getData().getPath().endsWith("/2.0.apk"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** J27: the update dialog closed with the Back key ends the launch as 下次更新 does. */
	@Test
	public void launchGoesOnWhenTheUpdateDialogIsClosedWithBack() throws Exception {
		AlertDialog dialog = updateDialog();
		dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		host.waitFor("向左滑动继续", 10000);
	}

	/** J27: with the system's download manager disabled, 更新 opens its settings in a task of their own and says why. */
	@Test
	public void updateWithDownloadManagerDisabledOpensItsSettings() throws Exception {
		host.app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads", android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(200);
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastOutside().getAction());
		assertEquals("[下载器不可用，请确认是否被禁用]", Host.texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView()).toString());
	}
}
