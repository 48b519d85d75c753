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
		server = ReplacementServer.start(18765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startHost() {
		Environment.histories.clear(); //静态的页面历史不跨测试
		host = new Host();
	}
}
