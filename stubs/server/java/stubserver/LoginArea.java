/*
 * Part of the stand-in for the app's server (the office system's server): log in against site/users.json, the
 * landing page (with a ticker of the newest notice titles) and log out.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoginArea {
	private static final String LOGIN_NAME_KEY = "DES_KEY_PLACEHOLDER"; //与客户端LoginForm相同的密钥

	static void register(ReplacementServer server) {
		server.route(ReplacementServer.LOGIN_PAGE, false, LoginArea::login);
		server.route("/jeaf/usermanage/welcome.shtml", true, LoginArea::welcome);
		server.route("/jeaf/sessionmanage/logout.shtml", false, LoginArea::logout);
	}

	/** GET: 登录页; POST: 检查密码, 成功时新会话并302到欢迎页, 地址带DES加密的登录名和用户名 */
	static Object login(Exchange x) throws Exception {
		if(!"POST".equals(x.method()) || x.param("userName")==null) return loginPage(x);
		JSONObject user = x.server.user(x.param("userName"));
		if(user==null) return obj("systemPrompt", "用户不存在");
		if(!user.getString("password").equals(x.param("password"))) return obj("systemPrompt", "密码错误");
		x.newSession(user);
		x.redirect(x.serverURL() + "/jeaf/usermanage/welcome.shtml" +
				"?mobile.lastLoginName=" + URLEncoder.encode(ReplacementServer.des(user.getString("loginName"), LOGIN_NAME_KEY), "UTF-8") +
				"&mobile.lastLoginUserName=" + URLEncoder.encode(ReplacementServer.des(user.getString("name"), LOGIN_NAME_KEY), "UTF-8"));
		return null;
	}

	static JSONObject loginPage(Exchange x) {
		return x.server.page("/jeaf/usermanage/login",
				obj("id", "loginForm", "action", ReplacementServer.LOGIN_PAGE, "method", "POST", "elementInstances",
						arr(obj("id", "userName", "value", ""), obj("id", "password", "value", ""), obj("id", "loginLink", "href", "javascript:doLogin()"))));
	}

	static Object welcome(Exchange x) {
		JSONArray newest = new JSONArray(); //最新的5条通知的标题, 向上滚动显示
		for(JSONObject notice : x.server.list("notice")) if(newest.length()<5) newest.put(obj("id", "newestRecord", "elementInstances", arr(obj("id", "newestTitle", "value", notice.optString("title")))));
		return x.server.page("/jeaf/usermanage/welcome", obj("id", "welcomeText", "value", "欢迎您，" + x.session().optString("userName")), obj("id", "newestList", "recordCount", newest.length(), "elementInstances", newest),
				obj("id", "welcomeNotices", "href", "/notice/index.shtml"), obj("id", "welcomeWorkflow", "href", "/workflow/notice/edit.shtml?id=27"), obj("id", "welcomeArchive", "href", "/archive/index.shtml"), obj("id", "welcomeMeeting", "href", "/media/view.shtml?id=1"), obj("id", "logoutLink", "href", "/jeaf/sessionmanage/logout.shtml"),
				obj("id", "welcomeNoticeForms", "href", "/forms/notice/index.shtml"), obj("id", "welcomeDispatch", "href", "/j2oa/dispatch/edit.shtml"));
	}

	static Object logout(Exchange x) {
		x.endSession();
		return loginPage(x);
	}
}
