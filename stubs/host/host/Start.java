/*
 * The start command's host run (README "Start"): starts the replacement server (stubs/server) and runs the app in
 * Robolectric as a phone would: a tap on its icon, then the launch page, the pilot pages on a first run and the
 * main page. Each screen's visible texts are printed and a PNG of it is written under target/screens/.
 */
package host;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start(18765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void run() throws Exception {
		Host host = new Host();
		Activity shown = null;
		int screen = 0;
		host.launch();
		long end = System.currentTimeMillis() + 60000;
		while(System.currentTimeMillis() < end && screen < 8) {
			host.settle(300);
			Activity top = host.top();
			if(top==null || top==shown) {
				continue;
			}
			shown = top;
			screen++;
			host.frame(); //首次绘制时下载图片
			host.settle(1500); //图片等异步内容
			System.out.println("== screen " + screen + ": " + Host.texts(top));
			System.out.println("   picture: " + Host.screenshot(top, "screen" + screen).getPath());
			if(isPilot(top)) swipePilot(host);
		}
	}

	private static boolean isPilot(Activity activity) {
		return activity instanceof com.ralnoza.androidclient.Activity
				&& "pilot".equals(((com.ralnoza.androidclient.Activity)activity).getPage().getPageDefinition().optString("pageName"));
	}

	private static void swipePilot(Host host) throws Exception {
		host.swipePilot();
	}
}
