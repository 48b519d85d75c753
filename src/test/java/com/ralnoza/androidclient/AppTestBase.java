package com.ralnoza.androidclient;

import com.ralnoza.androidclient.util.Environment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import stubserver.ReplacementServer;

/** Tests that run the app from its start against the replacement server, through the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ReplacementServer server;
	protected Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		for(long end = System.currentTimeMillis() + 1200000; server==null; Thread.sleep(2000)) { //端口被另一个测试进程占用时等它结束
			try {
				server = ReplacementServer.start(18765);
			}
			catch(java.net.BindException e) {
				if(System.currentTimeMillis() > end) throw e;
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		server = null;
	}

	/** From the main page to the login page; types the user name and password and taps 登 录 as a user does. */
	protected android.app.Activity logIn(android.app.Activity main, String userName, String password) throws Exception {
		host.tap(Host.element(main, "mainLogin"));
		return logInOnPage(host.waitFor("用户登录", 10000), userName, password);
	}

	/** On the shown login page types the user name and password and taps 登 录 as a user does. */
	protected android.app.Activity logInOnPage(android.app.Activity login, String userName, String password) throws Exception {
		host.type(Host.element(login, "userName"), userName);
		host.type(Host.element(login, "password"), password);
		host.tap(Host.element(login, "loginLink"));
		return login;
	}

	/** From the app's start logs in as 张三 and taps a link of the welcome page; the page it opens, once it shows the text. */
	protected android.app.Activity openFromWelcome(String linkId, String shownText) throws Exception {
		logIn(host.launchToMain(), "zhangsan", "123456");
		host.tap(Host.element(host.waitFor("欢迎您，张三", 10000), linkId));
		return host.waitFor(shownText, 10000);
	}

	@Before
	public void startHost() {
		Environment.histories.clear(); //静态的页面历史不跨测试
		host = new Host();
	}
}
