/*
 * Part of the stand-in for the app's server (the office system's server): the app itself (app instance, page
 * definitions, style sheet, file lists and files), and push tokens.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileArea {
	static void register(ReplacementServer server) {
		server.route("/mobile/app.shtml", false, MobileArea::app);
		server.route("/mobile/page.shtml", false, x -> x.server.readJson("pages" + x.param("path") + ".json"));
		server.route("/mobile/styleSheet.shtml", false, MobileArea::styleSheet);
		server.route("/mobile/listFiles.shtml", false, MobileArea::listFiles);
		server.route("/mobile/files/", false, MobileArea::file);
		server.route("/mobile/token.shtml", false, MobileArea::token);
	}

	/** 应用实例: [启动页, (引导页), 主页] 及样式表、文件图标列表的版本 */
	static Object app(Exchange x) throws Exception {
		ReplacementServer server = x.server;
		JSONArray pageInstances = arr(server.page("/mobile/launch"));
		if("true".equals(x.param("mobile.pilot"))) pageInstances.put(server.page("/mobile/pilot"));
		pageInstances.put(server.page("/mobile/main", obj("id", "mainNotices", "href", "/notice/index.shtml"), obj("id", "mainLogin", "href", ReplacementServer.LOGIN_PAGE), obj("id", "mainContacts", "href", "/contacts/index.shtml"), obj("id", "mainSystemMessages", "href", "/im/systemMessages.shtml")));
		return ScriptArea.app((JSONObject)server.readJson("app.json")).put("pageInstances", pageInstances)
				.put("styleSheetModified", server.modified("styleSheet.json")).put("fileIconsModified", server.modified("files/fileIcons"))
				.put("videoPlayer", obj("path", "/mobile/videoPlayer", "modified", server.modified("pages/mobile/videoPlayer.json")));
	}

	/** site/styleSheet.json {类名:{样式名[:状态]:值, childClasses:{...}}} 展开为客户端的 {classes:[...]} */
	static Object styleSheet(Exchange x) throws Exception {
		String themeId = ((JSONObject)x.server.readJson("app.json")).getJSONArray("styleThemes").getJSONObject(0).getString("id");
		return obj("classes", styleClasses((JSONObject)x.server.readJson("styleSheet.json"), themeId));
	}

	private static JSONArray styleClasses(JSONObject classes, String themeId) throws Exception {
		JSONArray result = new JSONArray();
		for(Iterator<String> ids = classes.keys(); ids.hasNext();) {
			String id = ids.next();
			JSONObject styleClass = classes.getJSONObject(id);
			JSONArray styles = new JSONArray();
			for(Iterator<String> names = styleClass.keys(); names.hasNext();) {
				String key = names.next();
				String[] name = key.split(":");
				if(!key.equals("childClasses")) styles.put(obj("name", name[0], "status", name.length>1 ? name[1] : null, "value", styleClass.getString(key)));
			}
			JSONObject children = styleClass.optJSONObject("childClasses");
			result.put(obj("id", id, "styleSheets", arr(obj("themeId", themeId, "styles", styles)), "childClasses", children==null ? null : styleClasses(children, themeId)));
		}
		return result;
	}

	/** 文件列表, 如fileType=fileIcons: site/files/fileIcons/ 下的文件 */
	static Object listFiles(Exchange x) {
		String fileType = x.param("fileType");
		File[] files = fileType==null || fileType.contains("..") ? null : new File(x.server.site, "files/" + fileType).listFiles();
		if(files==null) return null;
		Arrays.sort(files);
		JSONArray list = new JSONArray();
		for(File file : files) list.put(obj("name", file.getName(), "url", "/mobile/files/" + fileType + "/" + file.getName()));
		return list;
	}

	static Object file(Exchange x) throws Exception {
		String path = x.httpExchange.getRequestURI().getPath().substring("/mobile/".length());
		if(!path.contains("..")) x.file(new File(x.server.site, path));
		return null;
	}

	/** 保存(manufacturer, token)或删除(remove=true)当前用户的推送令牌 */
	static Object token(Exchange x) throws Exception {
		String user = x.user()==null ? "" : x.user();
		if("true".equals(x.param("remove"))) x.server.pushTokens.remove(user);
		else x.server.pushTokens.put(user, obj("manufacturer", x.param("manufacturer"), "token", x.param("token")));
		return obj("systemPrompt", "OK");
	}
}
