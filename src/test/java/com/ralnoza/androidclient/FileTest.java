package com.ralnoza.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnoza.androidclient.util.ListUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.Form;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import host.Host;

import static org.robolectric.Shadows.shadowOf;

/** J12 attachments, J13 choosing files and images on the device, J14 downloading and opening a file, J15 the image viewer: the archive records of the replacement server. */
public class FileTest extends AppTestBase {

	/** Logs in as 张三, opens 资料柜 from the welcome page and there the record (or 新建资料). */
	private Activity openRecord(String title) throws Exception {
		host.tap(Host.findText(openFromWelcome("welcomeArchive", title), title));
		return (Activity)host.waitFor("图片", 10000);
	}

	/** A file on the phone's shared storage (created with the bytes when given). */
	private static File device(String path, byte[] bytes) throws Exception {
		File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile(), path);
		file.getParentFile().mkdirs();
		if(bytes!=null) Files.write(file.toPath(), bytes);
		return file;
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	private static byte[] jpeg(int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The shown android view of the form field. */
	private static android.view.View field(android.app.Activity activity, String name) {
		return ((Form)((Activity)activity).getPageView().findChildView(Form.class, true)).getField(name).getView();
	}

	/** The first shown TextView with the text inside the view. */
	private static TextView text(android.view.View view, String text) {
		if(view.getVisibility()!=android.view.View.VISIBLE) return null;
		if(view instanceof TextView && text.equals(((TextView)view).getText().toString())) return (TextView)view;
		for(int i=0; view instanceof ViewGroup && i<((ViewGroup)view).getChildCount(); i++) {
			TextView found = text(((ViewGroup)view).getChildAt(i), text);
			if(found!=null) return found;
		}
		return null;
	}

	/** The field's title box: the selected attachment's name and size. */
	private static String title(android.app.Activity activity, String name) {
		android.view.View view = field(activity, name);
		while(!(view instanceof android.widget.EditText)) view = ((ViewGroup)view).getChildAt(0);
		return ((TextView)view).getText().toString();
	}

	/** The text of the TextView in the view, shown or not. */
	private static String innerText(android.view.View view) {
		while(!(view instanceof TextView)) view = ((ViewGroup)view).getChildAt(0);
		return ((TextView)view).getText().toString();
	}

	private static String toast() {
		return Host.texts(ShadowToast.getLatestToast().getView()).toString();
	}

	/** The stored attachments [{name, size, file}] of the field of the newest record with the title. */
	private static JSONArray stored(String title, String field) throws Exception {
		JSONArray records = server.records("archive");
		for(int i=0; i<records.length(); i++) {
			if(records.getJSONObject(i).optString("title").equals(title)) return records.getJSONObject(i).optJSONArray(field);
		}
		return null;
	}

	private static byte[] bytes(JSONObject attachment) throws Exception {
		return Files.readAllBytes(new File(attachment.getString("file")).toPath());
	}

	/** Taps the files one after another in the open select page, then 确定. */
	private void select(String... names) throws Exception {
		for(String name : names) host.tap(Host.findText(host.waitFor(name, 10000), name));
		host.tap(Host.findText(host.top(), "确定"));
	}

	/** J12: two files picked in the device's Download folder are uploaded in chunks; delete one, delete all; an over-size or forbidden file is refused. */
	@Test
	public void uploadTwoFilesDeleteOneThenAllAndRefuseOversizeAndForbidden() throws Exception {
		byte[] report = random(150000); //3个64K数据块
		byte[] contacts = "姓名,电话\n张三,13800000000\n".getBytes("UTF-8");
		device("Download/季度报告.doc", report);
		device("Download/通讯录.csv", contacts);
		Activity record = openRecord("新建资料");
		host.tap(text(field(record, "attachments"), "上传"));
		host.tap(Host.findText(host.waitFor("内部存储", 10000), "内部存储"));
		host.tap(Host.findText(host.waitFor("Download", 10000), "Download"));
		select("季度报告.doc", "通讯录.csv");
		host.waitFor("季度报告.doc(146.48K)", 15000);
		assertTrue(Host.texts(field(record, "attachments")).contains("2")); //附件个数
		JSONArray stored = stored("新建资料", "attachments");
		assertEquals(2, stored.length());
		assertEquals("季度报告.doc", stored.getJSONObject(0).getString("name"));
		assertArrayEquals(report, bytes(stored.getJSONObject(0)));
		assertArrayEquals(contacts, bytes(stored.getJSONObject(1)));

		host.tap(text(field(record, "attachments"), "删除"));
		host.tap(Host.findText(host.waitFor("删除后不可恢复，是否确定删除？", 10000), "确定"));
		host.waitFor("通讯录.csv(" + contacts.length + "B)", 10000);
		assertEquals(1, stored("新建资料", "attachments").length());
		host.tap(text(field(record, "attachments"), "全删"));
		host.tap(Host.findText(host.waitFor("删除后不可恢复，是否确定删除？", 10000), "确定"));
		host.settle(1500);
		assertEquals("", title(record, "attachments"));
		assertEquals(0, stored("新建资料", "attachments").length());

		device("Download/录像.mp4", random(1500000));
		device("Download/setup.exe", random(1000));
		host.tap(text(field(record, "attachments"), "上传"));
		select("录像.mp4");
		host.waitFor("图片", 10000);
		host.settle(1500);
		assertEquals("[上传的文件不允许超过1M]", toast());
		host.tap(text(field(record, "attachments"), "上传"));
		select("setup.exe");
		host.waitFor("图片", 10000);
		host.settle(1500);
		assertEquals("[文件被禁止上传]", toast());
		assertEquals(0, stored("新建资料", "attachments").length());
	}

	/** J13: browse into a folder and make a new one; pick an image from the media store; take a photo, which shows selected. */
	@Test
	public void browseMakeFolderPickImageAndTakePhoto() throws Exception {
		byte[] image = jpeg(0xFF2E7D32);
		device("DCIM/Camera/IMG_20240105_083000.jpg", image);
		IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.addCategory(Intent.CATEGORY_DEFAULT);
		host.installApp("com.example.camera", camera);
		Activity record = openRecord("新建资料");

		host.tap(text(field(record, "attachments"), "上传"));
		host.tap(Host.findText(host.waitFor("内部存储", 10000), "内部存储"));
		host.tap(Host.findText(host.waitFor("Download", 10000), "Download"));
		host.tap(Host.findText(host.waitFor("新建文件夹", 10000), "新建文件夹"));
		host.type(host.waitFor("文件夹名称：", 10000).getWindow().getDecorView(), "会议照片");
		host.tap(Host.findText(host.top(), "确定"));
		host.waitFor("会议照片", 10000);
		assertTrue(device("Download/会议照片", null).isDirectory());
		while(host.top()!=record) host.back();

		host.tap(text(field(record, "photos"), "上传"));
		select("IMG_20240105_083000.jpg");
		host.waitFor("IMG_20240105_083000.jpg(" + StringUtils.getFileSize(image.length) + ")", 15000);

		host.tap(text(field(record, "photos"), "上传"));
		host.tap(Host.findText(host.waitFor("拍照", 10000), "拍照"));
		Intent capture = host.outside.get(host.outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		android.database.Cursor cursor = host.app.getContentResolver().query((Uri)capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		cursor.moveToFirst();
		File photo = new File(cursor.getString(0)); //相机把照片写到媒体库记录的路径
		byte[] photoBytes = jpeg(0xFF1565C0);
		try(FileOutputStream out = new FileOutputStream(photo)) {
			out.write(photoBytes);
		}
		shadowOf(host.top()).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		host.settle(500);
		TextView row = Host.findText(host.top(), photo.getName());
		boolean selected = false;
		for(android.view.View view = row; view!=null && !selected; view = view.getParent() instanceof android.view.View ? (android.view.View)view.getParent() : null) selected = view.isSelected();
		assertTrue(selected);
		host.tap(Host.findText(host.top(), "确定"));
		for(int i=0; i<100 && !Host.texts(field(record, "photos")).contains("2"); i++) host.settle(100); //附件个数
		JSONArray stored = stored("新建资料", "photos");
		assertEquals(2, stored.length());
		assertArrayEquals(image, bytes(stored.getJSONObject(0)));
		assertArrayEquals(photoBytes, bytes(stored.getJSONObject(1)));
	}

	private static class Folder {
		private final String name;
		Folder(String name) { this.name = name; }
	}

	/** J13 finds folders by a property through ListUtils: one read from a private field without a getter; arrays of bytes become lists. */
	@Test
	public void listUtilsFindByAPrivateFieldAndListByteArrays() {
		List<Folder> folders = Arrays.asList(new Folder("DCIM"), new Folder("Download"));
		assertSame(folders.get(1), ListUtils.findObjectByProperty(folders, "name", "Download"));
		assertEquals(Arrays.asList((byte)1, (byte)2), ListUtils.generateListFromArray(new byte[]{1, 2}));
	}

	/** J14: the attachment downloads with progress, then opens in another app through ACTION_VIEW. */
	@Test
	public void downloadAttachmentWithProgressAndOpenIt() throws Exception {
		IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
		viewer.addCategory(Intent.CATEGORY_DEFAULT);
		viewer.addDataType("*/*");
		host.installApp("com.example.viewer", viewer);
		Activity record = openRecord("2024年度工作总结");
		host.tap(text(field(record, "attachments"), "下载"));
		android.app.Activity download = host.waitFor("下 载", 10000);
		assertTrue(Host.texts(download).containsAll(java.util.Arrays.asList("工作总结.txt", "17.55K")));
		host.tap(Host.findText(download, "下 载"));
		host.waitFor("打 开", 10000);
		assertEquals("100.0%", innerText(Host.element(download, "downloadProgressText")));
		host.tap(Host.findText(download, "打 开"));
		Intent open = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/site/files/archive/工作总结.txt").toPath()), Files.readAllBytes(new File(open.getData().getPath()).toPath()));
	}

	/** J15: the image attachment opens the viewer, which downloads and shows the bitmap; a pinch zooms it, a drag moves it with the finger. */
	@Test
	public void imageViewerShowsTheDownloadedBitmapAndPinchZooms() throws Exception {
		Activity record = openRecord("2024年度工作总结");
		host.tap(text(field(record, "photos"), "查看"));
		android.app.Activity viewer = host.waitFor("会场.png", 10000);
		android.view.View image = Host.element(viewer, "viewerImage");
		for(int i=0; i<50 && !"100.0%".equals(innerText(Host.element(viewer, "viewerProgressText"))); i++) host.settle(100); //下载进度
		host.settle(500);
		Bitmap screen = Host.draw(viewer);
		int[] at = new int[2];
		image.getLocationInWindow(at);
		assertEquals(0xFF1E6FD9, screen.getPixel(at[0] + image.getWidth() / 2, at[1] + image.getHeight() / 2)); //图片中间的蓝色方块
		assertEquals(0xFFF28C28, screen.getPixel(at[0] + image.getWidth() / 10, at[1] + image.getHeight() / 10));
		int width = image.getWidth();
		assertEquals(320, width); //图片的宽度(dp), 正好是屏幕宽度
		host.pinch(image, 100, 300);
		assertTrue(image.getWidth() > width * 2);
		image.getLocationInWindow(at); //放大后慢慢拖动: 图片跟着手指移动
		int left = at[0], top = at[1];
		host.swipe(100, 150, 145, 220);
		host.settle(300);
		image.getLocationInWindow(at);
		assertEquals(left + 45, at[0], 3);
		assertEquals(top + 70, at[1], 3);
	}

	/** J15: a panorama wider than the screen but lower than it is fitted to the screen's width. */
	@Test
	public void imageViewerFitsAPanoramaToTheScreenWidth() throws Exception {
		File file = device("Pictures/全景.png", null);
		try(FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(640, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.addRecord("archive", new JSONObject().put("title", "全景照片").put("photos", new JSONArray().put(new JSONObject().put("name", "全景.png").put("file", file.getPath()))));
		host.tap(text(field(openRecord("全景照片"), "photos"), "查看"));
		android.app.Activity viewer = host.waitFor("全景.png", 10000);
		for(int i=0; i<50 && !"100.0%".equals(innerText(Host.element(viewer, "viewerProgressText"))); i++) host.settle(100);
		host.settle(500);
		assertEquals(320, Host.element(viewer, "viewerImage").getWidth());
		assertEquals(50, Host.element(viewer, "viewerImage").getHeight());
	}
}
