/*
 * Part of the stand-in for the app's server (the office system's server): select pages for form fields. The select
 * page itself (single or multi), the select definitions (notice categories as a list, departments and their people
 * as a tree whose children load on demand, notices as a paged view) and their data.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SelectArea {
	static void register(ReplacementServer server) {
		server.route("/mobile/select.shtml", true, SelectArea::selectPage);
		server.route("/select/definition.shtml", true, SelectArea::definition);
		server.route("/select/children.shtml", true, SelectArea::children);
		server.route("/select/notices.shtml", true, SelectArea::notices);
	}

	/** 选择页面, multiSelect=true时为多选页面; 数据视图上拉加载下一页 */
	static Object selectPage(Exchange x) {
		JSONObject page = x.server.page("true".equals(x.param("multiSelect")) ? "/mobile/multiSelect" : "/mobile/select");
		return x.server.subPage(page, "pullLoadMore", "/mobile/pullLoadMore");
	}

	/** 选择定义: name=category(列表, 单选), readers(部门和人员树, 多选人员), notices(通知视图, 单选) */
	static Object definition(Exchange x) throws Exception {
		String name = x.param("name");
		if("category".equals(name)) {
			StringBuilder items = new StringBuilder();
			for(JSONObject category : x.server.list("noticeCategory")) items.append(items.length()==0 ? "" : ",").append(category.optString("name")).append('|').append(category.optString("id"));
			return obj("type", "list", "title", "选择栏目", "itemsText", items.toString(),
					"parameters", arr(obj("name", "categoryId", "field", "value"), obj("name", "categoryName", "field", "title")));
		}
		if("readers".equals(name)) {
			JSONArray departments = new JSONArray();
			for(JSONObject department : x.server.list("department")) departments.put(obj("id", department.optString("id"), "name", department.optString("name"), "nodeType", "department", "hasChildNodes", true));
			return obj("type", "tree", "title", "选择阅读人", "multiSelect", true, "selectNodeTypes", "person", "listChildNodesUrl", "/select/children.shtml",
					"rootNode", obj("id", "root", "name", "漳州公司", "nodeType", "unit", "hasChildNodes", true, "childNodes", departments),
					"parameters", arr(obj("name", "readerIds", "field", "id"), obj("name", "readerNames", "field", "name")));
		}
		if("notices".equals(name)) {
			return obj("type", "view", "title", "选择关联通知", "viewDataUrl", "/select/notices.shtml",
					"parameters", arr(obj("name", "relatedId", "field", "id"), obj("name", "relatedTitle", "field", "title")));
		}
		return null;
	}

	/** 树的下级节点: 部门(parentNodeId)的人员 */
	static Object children(Exchange x) throws Exception {
		JSONArray nodes = new JSONArray();
		for(JSONObject department : x.server.list("department")) {
			JSONArray people = department.optString("id").equals(x.param("parentNodeId")) ? department.getJSONArray("people") : new JSONArray();
			for(int i=0; i<people.length(); i++) nodes.put(obj("id", people.getJSONObject(i).optString("id"), "name", people.getJSONObject(i).optString("name"), "nodeType", "person"));
		}
		return nodes;
	}

	/** 通知视图的一页: 每页pageRows条, 第viewPackage.curPage页 */
	static Object notices(Exchange x) {
		List<JSONObject> notices = x.server.list("notice");
		int pageRows = x.intParam("pageRows", 10);
		int from = Math.min(notices.size(), (x.intParam("viewPackage.curPage", 1) - 1) * pageRows);
		JSONArray records = new JSONArray();
		for(JSONObject notice : notices.subList(from, Math.min(notices.size(), from + pageRows))) records.put(obj("id", notice.optString("id"), "title", notice.optString("title"), "date", notice.optString("date")));
		return obj("recordCount", notices.size(), "pageCount", (notices.size() + pageRows - 1) / pageRows, "records", records);
	}
}
