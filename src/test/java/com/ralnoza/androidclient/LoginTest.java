/*
 * Checks login and logout end to end: each test starts at the main page, fills the login form
 * through the inherited logIn helper, then compares the page shown, the toast, the session
 * service's login name and whether the test server holds a session. box digs the input widget out
 * of the page's Form field, and toast reads the latest toast's texts in list form.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import com.ralnoza.androidclient.services.ServiceFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** J3 log in, J4 log out: from the main page through the login page against the replacement server. */
public class LoginTest extends AppTestBase {

	/** From the main page to the login page; types the user name and password and taps 登 录. */
	private android.app.Activity logIn(String userName, String password) throws Exception {
		android.app.Activity login = logIn(host.launchToMain(), userName, password);
		// A failed login never leaves the login page, so a fixed 1.5 s wait lets its toast appear;
		// callers await the welcome page themselves on success.
		host.settle(1500);
		return login;
	}

	private static EditText box(android.app.Activity activity, String elementId) {
		// Takes the first Form among the page's descendant views and returns the inner widget of
		// the named field's first child as an EditText.
		return (EditText)((com.ralnoza.androidclient.view.Form)((Activity)activity).getPageView().findChildView(com.ralnoza.androidclient.view.Form.class, true))
				.getField(elementId).getChildViews().get(0).getInnerView();
	}

	private static String toast() {
		return Host.texts(ShadowToast.getLatestToast().getView()).toString();
	}

	@Test
	public void logInShowsTheUserWithTheWatermarkAndOpensTheSession() throws Exception {
		logIn("zhangsan", "123456");
		android.app.Activity welcome = host.waitFor("欢迎您，张三", 10000);
		assertEquals("zhangsan", ServiceFactory.getSessionService().getLoginName());
		assertTrue(server.hasSession("zhangsan"));
		assertTrue(welcome.getWindow().getDecorView().getBackground() instanceof BitmapDrawable); //用户名水印
		Bitmap shown = Host.draw(welcome);
		// With the window background replaced by plain transparency, a different drawing proves
		// the watermark bitmap is visible through the page content.
		welcome.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		assertFalse(shown.sameAs(Host.draw(welcome))); //水印透过页面可见
	}

	@Test
	public void wrongPasswordOrEmptyUserNameShowsThePromptAndOpensNoSession() throws Exception {
		android.app.Activity login = logIn("lisi", "111111");
		assertEquals("[密码错误]", toast());
		assertTrue(Host.texts(login).contains("用户登录"));
		assertFalse(server.hasSession("lisi"));
		assertNull(ServiceFactory.getSessionService().getLoginName());

		host.type(Host.element(login, "userName"), ""); //空用户名: 表单不记为上次登录名
		host.tap(Host.element(login, "loginLink"));
		host.settle(1500);
		assertEquals("[用户不存在]", toast());
		// The failed attempt's user name is still the stored last login name, since the empty one
		// was not recorded.
		assertEquals("lisi", ((AndroidClient)host.app).getPreference("lastLoginName", null));
		assertNull(ServiceFactory.getSessionService().getLoginName());
	}

	@Test
	public void logOutEndsTheSessionAndShowsTheLoginPageWithTheLastName() throws Exception {
		logIn("lisi", "654321");
		android.app.Activity welcome = host.waitFor("欢迎您，李四", 10000);
		host.tap(Host.element(welcome, "logoutLink"));
		android.app.Activity login = host.waitFor("用户登录", 10000);
		assertFalse(server.hasSession("lisi"));
		assertNull(ServiceFactory.getSessionService().getLoginName());
		assertEquals("lisi", box(login, "userName").getText().toString());
		// With the name filled in, the password box has focus, so the user only has to type the
		// password.
		assertTrue(box(login, "password").isFocused());
	}
}
