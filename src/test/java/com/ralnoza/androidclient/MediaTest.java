/*
 * Opens the meeting record after login and checks how its media fields behave: the PDF field's
 * cached download, viewer and watermark; a file that is not a PDF; the video field's local
 * byte-range proxy and full screen; the HTML field's picture loaded through the server and the
 * external link's browser; and a remote document handed to an outside editor, then uploaded.
 * siteFile reads the bytes the test server serves, so downloads can be compared byte for byte,
 * readAll drains a stream, and settleUntil polls a condition for up to ten seconds while letting
 * the app run.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.ralnoza.androidclient.pages.WebBrowserPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.WatermarkUtils;
import com.ralnoza.androidclient.view.PdfView;
import com.ralnoza.androidclient.view.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import host.Host;

/** J16 PDF, J17 video, J18 web pages, J22 remote documents: the meeting record of the replacement server, after login. */
public class MediaTest extends AppTestBase {

	/** Logs in as zhangsan from the main page and opens the meeting record (会议资料) from the welcome page. */
	private Activity openMeeting() throws Exception {
		return (Activity)openFromWelcome("welcomeMeeting", "2024年度工作会议");
	}

	private static byte[] siteFile(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server/site/files/media/" + name).toPath());
	}

	private void settleUntil(Callable<Boolean> condition) throws Exception {
		// Settles in 100 ms steps until the condition holds or ten seconds pass, then asserts once
		// more, so a timeout fails with the condition still false.
		for(long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end;) host.settle(100);
		assertTrue(condition.call());
	}

	@Test
	public void pdfFieldLoadsTheFileAndShowsTheViewerWithTheUserWatermark() throws Exception {
		Activity view = openMeeting();
		// The download runs in the background, so the test waits until the data service has the
		// file cached before reading it.
		settleUntil(() -> ServiceFactory.getDataService().getCachedFile("/media/files/meeting.pdf")!=null);
		try(InputStream in = ServiceFactory.getDataService().getCachedFile("/media/files/meeting.pdf").getInputStream()) {
			assertArrayEquals(siteFile("meeting.pdf"), readAll(in));
		}
		PDFView viewer = (PDFView)view.getPageView().findChildView(PdfView.class, true).getInnerView();
		assertTrue(viewer.isAttachedToWindow() && viewer.getHeight()>0);
		// The watermark is the background of the viewer's last child, compared pixel for pixel
		// with one generated from the same text and arguments.
		Bitmap watermark = ((BitmapDrawable)viewer.getChildAt(viewer.getChildCount() - 1).getBackground()).getBitmap();
		assertTrue(watermark.sameAs(WatermarkUtils.generateTextWatermarkDrawable(view, "张三", 0xFFFFFFFF, 40, 70, 350, 350).getBitmap()));
		// The first child of the viewer's first child holds one view per rendered page.
		ViewGroup pages = (ViewGroup)((ViewGroup)viewer.getChildAt(0)).getChildAt(0); //查看器显示的页面
		settleUntil(() -> pages.getChildCount()>0);
		assertEquals(2, pages.getChildCount()); //meeting.pdf的两页: 360x290, 第二页取/Pages的360x480
		// Page heights scale with the shown width: with pages 1080 px wide, 1080*290/360 gives 870
		// and 1080*480/360 gives 1440.
		assertEquals(Arrays.asList(Math.round(pages.getWidth() * 290 / 360f), Math.round(pages.getWidth() * 480 / 360f)), Arrays.asList(pages.getChildAt(0).getHeight(), pages.getChildAt(1).getHeight()));
	}

	@Test
	public void pdfFieldWithAFileThatIsNoPdfEndsInTheViewersErrorCallbackAndThePageStaysShown() throws Exception {
		JSONObject meeting = server.records("meeting").getJSONObject(0);
		// A copy of the meeting record differing only in its pdf file; the finally block adds the
		// original back so later tests again see the normal record first.
		server.addRecord("meeting", new JSONObject(meeting.toString()).put("pdf", "minutes.doc")); //排在最前, 代替会议记录
		try {
			Activity view = openMeeting();
			settleUntil(() -> !ShadowLog.getLogsForTag("PdfView").isEmpty());
			// Only the viewer's error callback logs this message under the PdfView tag, and the
			// page's other texts must still be shown afterwards.
			assertEquals("load pdf", ShadowLog.getLogsForTag("PdfView").get(0).msg); //onError, 不是loadPdf中的异常
			assertTrue(Host.texts(view).containsAll(Arrays.asList("2024年度工作会议", "会议网站", "编辑纪要")));
		}
		finally {
			server.addRecord("meeting", meeting);
		}
	}

	@Test
	public void videoFieldPlaysThroughTheLocalProxyWhichServesByteRanges() throws Exception {
		final List<String> sources = new ArrayList<>(); //播放器打开的地址
		// The provider is asked for media info each time the player opens a source, so it records
		// every address the player was given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				java.lang.reflect.Field url = source.getClass().getDeclaredField("dataSource"); //DataSource没有取地址的方法
				url.setAccessible(true);
				sources.add((String)url.get(source));
			}
			catch(ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// A duration of 3000 ms is what makes the page show 00:03 as the total time.
			return new ShadowMediaPlayer.MediaInfo(3000, 100);
		});
		Activity view = openMeeting();
		assertTrue(Host.texts(view).containsAll(Arrays.asList("播放", "00:00", "00:03")));
		host.tap(Host.findText(view, "播放"));
		settleUntil(() -> !sources.isEmpty());
		assertTrue(server.requests().contains("POST /media/play.shtml?id=1"));
		// The player gets a localhost address on some port, with a 36-character hex-and-dash path
		// in UUID form, not the server's own URL.
		assertTrue(sources.get(0).matches("http://localhost:\\d+/[-0-9a-f]{36}"));

		HttpURLConnection player = (HttpURLConnection)new URL(sources.get(0)).openConnection(); //播放器按范围读取
		// Bytes 1000 through 2199 inclusive are 1200 bytes, so the proxy must answer 206 with a
		// Content-Range naming the file's full length of 2804; copyOfRange's end of 2200 is
		// exclusive, matching the same 1200 bytes.
		player.setRequestProperty("Range", "bytes=1000-2199");
		assertEquals(206, player.getResponseCode());
		assertEquals("bytes 1000-2199/2804", player.getHeaderField("Content-Range"));
		assertEquals("video/mp4", player.getContentType());
		assertArrayEquals(Arrays.copyOfRange(siteFile("meeting.mp4"), 1000, 2200), readAll(player.getInputStream()));
		// Swapping the path for a fresh random UUID asks for a stream the proxy does not know,
		// which it answers with 404.
		HttpURLConnection closed = (HttpURLConnection)new URL(sources.get(0).replaceAll("/[-0-9a-f]+$", "/" + java.util.UUID.randomUUID())).openConnection(); //已关闭的请求
		closed.setReadTimeout(5000);
		assertEquals(404, closed.getResponseCode());
		try(java.net.Socket idle = new java.net.Socket("localhost", new URL(sources.get(0)).getPort())) { //连接后没有发出请求
			// Closing the output side without sending a request leaves the proxy with nothing to
			// serve; read returning -1 shows it closed the connection instead of waiting.
			idle.shutdownOutput();
			idle.setSoTimeout(5000);
			assertEquals(-1, idle.getInputStream().read()); //本地服务关闭了连接
		}
		host.settle(1000); //播放中: 暂停按钮, 播放时间前进
		assertTrue(Host.texts(view).contains("暂停") && !Host.texts(view).contains("00:00"));
		android.view.View titleBar = view.getPageView().getChildViews().get(0).getView();
		titleBar.setVisibility(android.view.View.GONE); //全屏前已隐藏的页面子视图
		host.tap(Host.findText(view, "全屏"));
		host.tap(Host.findText(view, "退出全屏"));
		// Leaving full screen restores the page's views without making visible the one that was
		// already hidden beforehand.
		assertEquals(android.view.View.GONE, titleBar.getVisibility());
		assertTrue(Host.texts(view).contains("会议网站"));
	}

	@Test
	public void externalLinkOpensTheBrowserAndTheHtmlFieldGetsItsPictureThroughTheServer() throws Exception {
		Activity view = openMeeting();
		android.webkit.WebView notes = (android.webkit.WebView)view.getPageView().findChildView(WebView.class, true).getInnerView();
		// The HTML field's content is loaded as data with a base URL, so its picture keeps the
		// relative server path.
		String html = shadowOf(notes).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("会议纪要：全年预算已通过") && html.contains("src=\"/media/files/seal.png\""));
		// The picture is fetched through the web view's request handling, and the server's request
		// log shows the app went to the server for it.
		assertArrayEquals(siteFile("seal.png"), Host.webResource(notes, "/media/files/seal.png"));
		assertTrue(server.requests().contains("GET /media/files/seal.png"));
		InputStream picture = Host.webResponse(notes, "/media/files/seal.png").getData();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(); //逐字节读: 下一段数据还没到时等它
		// Reads one byte at a time to the end, proving the response stream blocks for later data
		// rather than ending early.
		for(int b; (b = picture.read())!=-1;) bytes.write(b);
		assertArrayEquals(siteFile("seal.png"), bytes.toByteArray());

		host.tap(Host.element(view, "meetingSite"));
		settleUntil(() -> ((Activity)host.top()).getPage() instanceof WebBrowserPage);
		android.webkit.WebView browser = (android.webkit.WebView)((Activity)host.top()).getPageView().findChildView(WebView.class, true).getInnerView();
		assertEquals("https://www.example.com/meeting/2024.html", shadowOf(browser).getLastLoadedUrl());
		// Two history entries give the browser a page to go back to, so the first back press goes
		// back inside the web view.
		for(String page : new String[]{"2024", "agenda"}) shadowOf(browser).pushEntryToHistory("https://www.example.com/meeting/" + page + ".html"); //网页中点了链接
		host.back(); //网页中后退
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		assertTrue(((Activity)host.top()).getPage() instanceof WebBrowserPage);
		host.back(); //回到会议页
		host.waitFor("2024年度工作会议", 10000);
		// The browser page was not left in the history, so the next back press reaches the welcome
		// page.
		host.back(); //历史: 欢迎页
		host.waitFor("欢迎您，张三", 10000);
	}

	@Test
	public void remoteDocumentIsSavedAndTheEditedFileUploadedWithTheTaskInTheNextSubmit() throws Exception {
		ComponentName editor = new ComponentName("com.example.office", "com.example.office.Editor"); //能打开doc文件的应用
		// Registers an outside activity that views application/msword data, so the app finds an
		// editor to open the downloaded document with.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(editor);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("application/msword");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(editor, filter);
		Activity view = openMeeting();
		host.tap(Host.element(view, "meetingDocument"));
		host.tap(Host.findText(host.waitFor("编辑正文", 10000), "编辑正文"));
		// host.outside collects intents that leave the app; the first one's data path is the saved
		// local copy of the document.
		settleUntil(() -> !host.outside.isEmpty());
		File document = new File(host.outside.get(0).getData().getPath());
		assertArrayEquals(siteFile("minutes.doc"), Files.readAllBytes(document.toPath()));

		// The last controller in the stack is the app's top activity, paused and stopped as if the
		// user had switched to the editor.
		org.robolectric.android.controller.ActivityController<?> app = host.stack.get(host.stack.size() - 1); //在编辑器中修改后回到应用
		app.pause().stop();
		byte[] edited = "会议纪要（定稿）\n一、全年预算已通过。\n二、下次会议六月召开。\n".getBytes("UTF-8");
		Files.write(document.toPath(), edited);
		// Moves the file's modification time two seconds on, so it clearly differs from the time
		// it had when handed to the editor.
		document.setLastModified(document.lastModified() + 2000);
		app.restart().resume();
		host.tap(Host.findText(host.waitFor("正文已经修改，是否上传？", 10000), "确定"));
		settleUntil(() -> server.records("meeting").getJSONObject(0).has("documentTask"));
		JSONObject meeting = server.records("meeting").getJSONObject(0);
		assertEquals("1-1", meeting.getString("documentTask"));
		assertArrayEquals(edited, Files.readAllBytes(new File(meeting.getString("documentFile")).toPath()));
		// After the upload the local copy is deleted.
		assertTrue(!document.exists());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte blocks until read returns -1.
		for(int n; (n = in.read(buffer))!=-1;) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
