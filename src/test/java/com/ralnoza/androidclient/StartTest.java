package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ralnoza.androidclient.util.CanvasUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.TabStrip;
import com.ralnoza.androidclient.view.ViewPager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import host.Host;

public class StartTest extends AppTestBase {
	private String pageName() {
		return ((Activity)host.top()).getPage().getPageDefinition().optString("pageName");
	}

	/** J1: launch page for its duration, the pilot on the first run (a flick a page, a long drag on the last enters the app), then the main page; a second start skips the pilot. */
	@Test
	public void launchPilotThenMainAndSecondStartSkipsPilot() throws Exception {
		host.launch();
		assertEquals("launch", pageName());
		assertTrue(Host.texts(host.top()).contains("随时随地 高效协同"));
		while("launch".equals(pageName())) host.settle(50);
		assertEquals("pilot", pageName());
		assertTrue(Host.texts(host.top()).contains("通知公告，一手掌握"));
		android.view.View window = host.top().getWindow().getDecorView();
		int w = window.getWidth(), h = window.getHeight(); //指导页一显示即有大小, 用户随即滑动
		ViewPager pager = (ViewPager)((Activity)host.top()).getPageView().findChildView(ViewPager.class, true);
		for(int page=1; page<=2; page++) { //每页快速左划一次, 最后一页不再翻
			host.swipe(w * 0.85f, h / 2f, w * 0.15f, h / 2f, 24);
			host.settle(800);
			assertEquals(1, pager.getCurrentPageIndex());
		}
		host.swipe(w * 0.85f, h / 2f, w * 0.15f, h / 2f); //在最后一页慢慢拖过进入应用
		host.waitFor("常用功能", 5000);
		assertEquals("main", pageName());

		host.restartProcess();
		host.launch();
		assertEquals("launch", pageName());
		host.waitFor("常用功能", 5000);
		assertEquals("main", pageName());
	}

	/** J2: the main page shows its definition's views, styled by the server's style sheet (its spinner turns); a min width in effect holds under a larger max width. */
	@Test
	public void mainPageShowsItsViewsStyledByTheServer() throws Exception {
		host.launchToMain();
		host.frame(); //首次绘制时才下载图片
		host.settle(1000);
		List<String> texts = Host.texts(host.top());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("漳州移动办公", "常用功能", "通知公告", "本周安排", "待办", "已办")));
		Bitmap screen = Host.draw(host.top());
		assertEquals(0xFF1E6FD9, screen.getPixel(screen.getWidth() - 5, 5)); //titleBar的backgroundColor
		assertEquals(0xFFFFFFFF, Host.findText(host.top(), "漳州移动办公").getCurrentTextColor()); //titleBar子类text的fontColor
		int banner = screen.getPixel(screen.getWidth() / 2, 100); //服务器的图片
		assertTrue(Integer.toHexString(banner), Color.blue(banner) > Color.red(banner) + 60);

		host.swipe(160, 400, 160, 100); //往上拖到标签条
		host.settle(1000);
		android.view.View todo = Host.findText(host.top(), "暂无待办事项");
		Rect shown = new Rect();
		assertTrue(todo.getGlobalVisibleRect(shown) && shown.height()==todo.getHeight()); //标签页的内容可见
		host.swipe(250, shown.centerY(), 50, shown.centerY(), 24); //在标签页上快速左划
		host.settle(1000);
		TabStrip tabs = (TabStrip)((Activity)host.top()).getPageView().findChildView(TabStrip.class, true);
		assertEquals(1, tabs.getTabSelectedIndex());
		assertTrue(Host.findText(host.top(), "本周已办 3 件").getGlobalVisibleRect(shown));
		tabs.getStyleSheet().setMinWidth("400"); //最小宽度生效, 最大宽度不生效
		tabs.getStyleSheet().setMaxWidth("500");
		tabs.remeasure();
		assertEquals(DimensionUtils.dp2px(host.top(), 400), tabs.getMeasuredWidth());
	}

	/** J1 rebuilds the main page when the server's page instance differs from the shown one: instances compare by content, empty objects and arrays of values included. */
	@Test
	public void pageInstancesCompareByContent() throws Exception {
		String page = "{empty:{}, classes:['a','b'], sizes:[1,2], style:{color:'red'}, elements:[{id:'x'},{}]}";
		assertTrue(JSONUtils.isEquals(new JSONObject(page), new JSONObject(page)));
		assertFalse(JSONUtils.isEquals(new JSONObject(page), new JSONObject(page.replace("'b'", "'c'"))));
		assertFalse(JSONUtils.isEquals(new JSONObject(page), new JSONObject(page.replace("red", "blue"))));
	}

	/** J2's drawing: a polygon with no background colour, a full stretch of an image larger than its box, the caps of an arc line in a box away from the origin. */
	@Test
	public void canvasDrawsUnfilledPolygonsFullStretchesAndArcCapsInTheirBox() {
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		CanvasUtils.drawPolygon(canvas, new PointF[]{new PointF(10, 10), new PointF(90, 10), new PointF(90, 90)}, 4, Color.RED, null);
		assertEquals(Color.RED, bitmap.getPixel(50, 10));
		assertEquals(0, bitmap.getPixel(80, 30)); //不填充
		Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		CanvasUtils.drawBitmap(canvas, new Rect(100, 0, 200, 100), 1, image, null, "full", null, null);
		assertEquals(Color.BLUE, bitmap.getPixel(150, 50));
		CanvasUtils.drawArcLine(canvas, 100, 150, 100, 100, -90, 90, 10, 0, null, 0, null, 4, Color.GREEN, 0, null, null);
		assertEquals(Color.GREEN, bitmap.getPixel(148, 155)); //起点短线在弧形框的顶部中间
	}

	/** J1: a first launch without the storage permission asks for it; once the user allows it, the launch page shows. */
	@Test
	public void launchAsksPermissionAndShowsOnceAllowed() throws Exception {
		org.robolectric.Shadows.shadowOf(host.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.launch();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = org.robolectric.Shadows.shadowOf(host.top()).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
		org.robolectric.Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE); //用户点"允许"
		host.top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		host.waitFor("随时随地 高效协同", 5000);
	}

	/** J1: the app takes the screen size closest to the screen, whatever the list's order; an uncaught exception still ends the process as the system would. */
	@Test
	public void closestScreenSizeAndUncaughtExceptionEndsProcess() throws Exception {
		host.launch();
		int width = com.ralnoza.androidclient.util.Environment.screenWidth; //服务器的列表: 360竖向在前
		((AndroidClient)host.app).saveScreenSizes(new org.json.JSONArray("[{width:640,landscape:true},{width:360,landscape:false}]"));
		assertEquals(width, com.ralnoza.androidclient.util.Environment.screenWidth);

		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> ended = new java.util.ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e)); //系统的处理: 结束进程
		try {
			host.restartProcess();
			Thread thread = new Thread(() -> { throw new IllegalStateException("uncaught"); });
			thread.start();
			thread.join();
			assertEquals(1, ended.size());
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
