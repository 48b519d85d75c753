/*
 * Part of the stand-in for the app's server (the office system's server): notices (records "notice" in categories
 * "noticeCategory"): category index, paged list with pull-to-refresh and load-more, view page with a lazily loaded
 * read count and an unlock URL.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NoticeArea {
	static final int PAGE_ROWS = 10; //每页记录数
	static final JSONObject BACK = obj("id", "backLink", "href", "javascript:window.close()"); //标题栏的返回链接

	static void register(ReplacementServer server) {
		server.route("/notice/index.shtml", true, NoticeArea::index);
		server.route("/notice/list.shtml", true, NoticeArea::list);
		server.route("/notice/view.shtml", true, NoticeArea::view);
		server.route("/notice/unlock.shtml", true, NoticeArea::unlock);
		server.route("/notice/check.shtml", true, NoticeArea::check);
	}

	/** 栏目列表, 每个栏目链接到它的通知列表 */
	static Object index(Exchange x) {
		JSONArray records = new JSONArray();
		for(JSONObject category : x.server.list("noticeCategory")) {
			records.put(obj("id", "categoryRecord", "elementInstances", arr(obj("id", "categoryLink", "href", "/notice/list.shtml?categoryId=" + category.optString("id"), "elementInstances",
					arr(obj("id", "categoryName", "value", category.optString("name")), obj("id", "categoryCount", "value", notices(x, category.optString("id")).size() + " 条"))))));
		}
		return x.server.page("/notice/index", BACK, obj("id", "categoryList", "recordCount", records.length(), "elementInstances", records), obj("id", "checkLink", "href", "/notice/check.shtml"));
	}

	/** 一个栏目的通知, 第page页(每页PAGE_ROWS条), recordCount为总数 */
	static Object list(Exchange x) throws Exception {
		String categoryId = x.param("categoryId");
		List<JSONObject> notices = notices(x, categoryId);
		int from = Math.min(notices.size(), (x.intParam("page", 1) - 1) * PAGE_ROWS);
		JSONArray records = new JSONArray();
		for(JSONObject notice : notices.subList(from, Math.min(notices.size(), from + PAGE_ROWS))) {
			records.put(obj("id", "noticeRecord", "elementInstances", arr(obj("id", "noticeLink", "href", "/notice/view.shtml?id=" + notice.optString("id"), "elementInstances",
					arr(obj("id", "noticeTitle", "value", notice.optString("title")), obj("id", "noticeDate", "value", notice.optString("date")))))));
		}
		String title = "通知公告";
		for(JSONObject category : x.server.list("noticeCategory")) if(category.optString("id").equals(categoryId)) title = category.optString("name");
		JSONObject page = x.server.page("/notice/list", BACK, obj("id", "listTitle", "value", title),
				obj("id", "noticeBody", "elementInstances", arr(obj("id", "noticeList", "recordCount", notices.size(), "elementInstances", records))));
		x.server.subPage(page, "pullRefresh", "/mobile/pullRefresh");
		x.server.subPage(page, "pullLoadMore", "/mobile/pullLoadMore");
		return page.put("closeAction", "window.location='/notice/index.shtml'");
	}

	/** 一条通知; 阅读次数由mobile.fetch=noticeReads延迟载入, 每次载入计一次 */
	static Object view(Exchange x) throws Exception {
		JSONObject notice = null;
		for(JSONObject row : x.server.list("notice")) if(row.optString("id").equals(x.param("id"))) notice = row;
		if(notice==null) return obj("systemPrompt", "通知不存在");
		JSONObject page = x.server.page("/notice/view", obj("id", "viewTitle", "value", notice.optString("title")),
				obj("id", "viewInfo", "value", notice.optString("department") + "  " + notice.optString("date")), obj("id", "viewContent", "value", notice.optString("content")));
		if("noticeReads".equals(x.param("mobile.fetch"))) {
			synchronized(notice) {
				notice.put("reads", notice.optInt("reads") + 1);
			}
			page.getJSONArray("elementInstances").put(obj("id", "noticeReads", "elementInstances", arr(obj("id", "readCount", "value", notice.optString("reads")))));
		}
		x.server.subPage(page, "loading", "/mobile/loading");
		return page.put("unlockURL", "/notice/unlock.shtml?id=" + notice.optString("id"));
	}

	/** 页面关闭时客户端请求解锁, 记下以便测试查看 */
	static Object unlock(Exchange x) {
		x.server.unlocks.add(x.httpExchange.getRequestURI().toString());
		return new JSONObject();
	}

	/** 只应答提示 */
	static Object check(Exchange x) {
		return obj("systemPrompt", "已是最新，共 " + x.server.list("notice").size() + " 条通知");
	}

	private static List<JSONObject> notices(Exchange x, String categoryId) {
		List<JSONObject> notices = new ArrayList<>();
		for(JSONObject notice : x.server.list("notice")) if(notice.optString("categoryId").equals(categoryId)) notices.add(notice);
		return notices;
	}
}
