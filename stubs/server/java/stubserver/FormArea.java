/*
 * Part of the stand-in for the app's server (the office system's server): forms. The notice edit form (an action
 * page: one field of each kind, save, delete, and for a saved notice a workflow-log tab built from the record's
 * history), the notice management list, the j2oa dispatch form with its keyword extraction, and the dialog page
 * every client dialog is built on.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class FormArea {
	/** 通知表单的字段; readers为复选框组(多值) */
	static final String[] NOTICE_FIELDS = {"title", "content", "categoryId", "department", "date", "time", "expire", "readers", "top", "priority"};
	static final String[] DEPARTMENTS = {"办公室", "综合部", "人力资源部", "信息中心"};
	static final String[][] READERS = {{"全体员工", "all"}, {"部门负责人", "leaders"}, {"党员", "party"}};

	static void register(ReplacementServer server) {
		server.route("/mobile/dialog.shtml", false, FormArea::dialog);
		server.route("/forms/notice/index.shtml", true, FormArea::index);
		server.route("/forms/notice/edit.shtml", true, FormArea::edit);
		server.route("/forms/notice/save.shtml", true, FormArea::save);
		server.route("/forms/notice/delete.shtml", true, FormArea::delete);
		server.route("/forms/notice/workflowLog.shtml", true, FormArea::workflowLog);
		server.route("/forms/notice/diagram.shtml", true, FormArea::diagram);
		server.route("/j2oa/dispatch/edit.shtml", true, FormArea::dispatch);
		server.route("/j2oa/dispatch/save.shtml", true, FormArea::saveDispatch);
		server.route("/j2oa/document/parseKeyword.shtml", true, FormArea::parseKeyword);
	}

	/** 对话框页面: 按钮链接的动作, 对话框主体由客户端按dialogName生成 */
	static Object dialog(Exchange x) {
		return x.server.page("/mobile/dialog", obj("id", "dialogOk", "href", "javascript:doOk();"), obj("id", "dialogCancel", "href", "javascript:window.close();"),
				obj("id", "dialogOther1", "href", "javascript:doOk();"), obj("id", "dialogOther2", "href", "javascript:doOk();"), obj("id", "dialogOther3", "href", "javascript:doOk();"));
	}

	/** 通知管理: 全部通知, 新建和每条通知都在新窗口打开编辑表单 */
	static Object index(Exchange x) {
		JSONArray records = new JSONArray();
		for(JSONObject notice : x.server.list("notice")) {
			records.put(obj("id", "manageRecord", "elementInstances", arr(obj("id", "manageLink", "href", "/forms/notice/edit.shtml?id=" + notice.optString("id"), "elementInstances",
					arr(obj("id", "manageTitle", "value", notice.optString("title")), obj("id", "manageDate", "value", notice.optString("date")))))));
		}
		return x.server.page("/forms/notice/index", obj("id", "newNotice", "href", "/forms/notice/edit.shtml"), obj("id", "manageList", "recordCount", records.length(), "elementInstances", records));
	}

	/** 通知编辑表单(操作页面): 新建时只有基本信息, 已保存的通知另有办理记录标签 */
	static Object edit(Exchange x) throws Exception {
		JSONObject notice = find(x, "notice", x.param("id"));
		if(x.param("id")!=null && notice==null) return obj("systemPrompt", "通知不存在");
		if(notice==null) notice = obj("id", "", "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "priority", "5");
		String id = notice.optString("id");
		JSONArray categories = new JSONArray();
		String categoryTitle = "";
		for(JSONObject category : x.server.list("noticeCategory")) {
			categories.put(obj("title", category.optString("name"), "value", category.optString("id")));
			if(category.optString("id").equals(notice.optString("categoryId"))) categoryTitle = category.optString("name");
		}
		JSONArray departments = new JSONArray(), readers = new JSONArray();
		for(String department : DEPARTMENTS) departments.put(obj("title", department, "value", department, "checked", department.equals(notice.optString("department")) ? true : null));
		for(String[] reader : READERS) readers.put(obj("title", reader[0], "value", reader[1], "checked", values(notice, "readers").contains(reader[1]) ? true : null));
		JSONObject page = x.server.page("/forms/notice/edit", obj("id", "10000", "action", "/forms/notice/save.shtml", "method", "POST", "hiddenFields", arr(obj("id", id)), "elementInstances", arr(
				obj("id", "title", "value", notice.optString("title")), obj("id", "content", "value", notice.optString("content")),
				obj("id", "categoryId", "value", notice.optString("categoryId"), "title", categoryTitle, "items", categories),
				obj("id", "department", "items", departments), obj("id", "date", "value", notice.optString("date")),
				obj("id", "time", "value", notice.optString("time")), obj("id", "expire", "value", notice.optString("expire")),
				obj("id", "readers", "items", readers), obj("id", "top", "value", "1", "checked", "1".equals(notice.optString("top"))),
				obj("id", "priority", "value", notice.optString("priority")), obj("id", "reads", "value", notice.optString("reads", "0")),
				obj("id", "saveLink", "href", "javascript:FormUtils.doAction('save')"),
				obj("id", "deleteLink", "href", id.isEmpty() ? null : "javascript:if(confirm('确定删除这条通知吗？')) FormUtils.doAction('delete')"))));
		JSONArray tabs = arr(obj("id", "basic", "name", "基本信息", "path", "/forms/notice/basic", "selected", true));
		if(!id.isEmpty()) tabs.put(obj("id", "workflowLog", "name", "办理记录", "path", "/forms/notice/log"));
		page.put("actionForm.applicationName", "forms/notice").put("actionForm.formName", "noticeEdit").put("actionForm.tabs", tabs)
				.put("workflowLogUrl", id.isEmpty() ? null : "/forms/notice/workflowLog.shtml?id=" + id + "&steps=" + history(notice).length()); //日志变了地址也变, 不读旧的缓存
		x.server.subPage(page, "{loading}", "/mobile/loading");
		x.server.subPage(page, "/forms/notice/basic", "/forms/notice/basic");
		return id.isEmpty() ? page : x.server.subPage(page, "/forms/notice/log", "/forms/notice/log");
	}

	/** 保存通知, 记入历史; 按表单的设置应答: 提示, 刷新打开者, 新建时重新载入为该通知的编辑表单 */
	static Object save(Exchange x) throws Exception {
		String id = x.param("id");
		JSONObject notice = id==null || id.isEmpty() ? new JSONObject() : find(x, "notice", id);
		if(notice==null) return obj("systemPrompt", "通知不存在");
		synchronized(notice) {
			JSONArray history = notice.has("id") ? history(notice) : new JSONArray();
			for(String field : NOTICE_FIELDS) notice.put(field, field.equals("readers") ? new JSONArray(x.params(field)) : x.param(field)==null ? "" : x.param(field));
			notice.put("history", history.put(obj("action", notice.has("id") ? "修改" : "新建", "user", x.session().optString("userName"),
					"time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))));
		}
		if(!notice.has("id")) {
			x.server.addRecord("notice", notice);
			return obj("systemPrompt", "保存成功", "refreshOpenerRequired", true, "reloadURL", "/forms/notice/edit.shtml?id=" + notice.optString("id"));
		}
		return obj("systemPrompt", "保存成功", "refreshOpenerRequired", true);
	}

	/** 删除通知: 应答deleted关闭表单, 并刷新打开者 */
	static Object delete(Exchange x) {
		JSONObject notice = find(x, "notice", x.param("id"));
		if(notice==null) return obj("systemPrompt", "通知不存在");
		x.server.list("notice").remove(notice);
		return obj("systemPrompt", "已删除", "deleted", true, "refreshOpenerRequired", true);
	}

	/** 流程日志: 记录历史中的每一步为流程图上的一个环节, 从左到右排列 */
	static Object workflowLog(Exchange x) {
		JSONArray history = history(find(x, "notice", x.param("id")));
		JSONArray activities = new JSONArray();
		for(int i=0; i<history.length(); i++) {
			JSONObject step = history.optJSONObject(i);
			String previous = history.optJSONObject(Math.max(0, i - 1)).optString("user");
			activities.put(obj("left", 10 + i * 110, "top", 20, "right", 110 + i * 110, "bottom", 80, "name", step.optString("action"), "participants", arr(step.optString("user")),
					"instances", arr(obj("closed", true, "previousParticipant", previous, "created", step.optString("time"), "transactMode", "单人办理",
							"workItems", arr(obj("participant", step.optString("user"), "transactLogs", arr(obj("time", step.optString("time"), "forwards", step.optString("action")))))))));
		}
		return obj("width", 20 + history.length() * 110, "height", 100, "imageUrl", "/forms/notice/diagram.shtml?id=" + x.param("id") + "&steps=" + history.length(), "activities", activities);
	}

	/** 流程图: 每个环节一个方框(与流程日志的坐标相同), 环节间以线相连 */
	static Object diagram(Exchange x) throws Exception {
		int steps = history(find(x, "notice", x.param("id"))).length();
		BufferedImage image = new BufferedImage(20 + steps * 110, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(new Color(0x1E6FD9));
		for(int i=0; i<steps; i++) {
			graphics.drawRect(10 + i * 110, 20, 100, 60);
			if(i>0) graphics.drawLine(i * 110, 50, 10 + i * 110, 50);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		x.send(200, "image/png", png.toByteArray());
		return null;
	}

	/** 发文拟稿(j2oa/dispatch的dispatch表单); 表单设置了target, 保存结果在新窗口显示 */
	static Object dispatch(Exchange x) throws Exception {
		JSONObject page = x.server.page("/j2oa/dispatch/edit", obj("id", "10000", "action", "/j2oa/dispatch/save.shtml", "method", "POST", "target", "_blank", "elementInstances",
				arr(obj("id", "subject", "value", ""), obj("id", "keyword", "value", ""), obj("id", "saveDispatch", "href", "javascript:FormUtils.doAction('save')"))));
		page.put("actionForm.applicationName", "j2oa/dispatch").put("actionForm.formName", "dispatch").put("actionForm.tabs", arr(obj("id", "draft", "name", "拟稿", "path", "/j2oa/dispatch/draft")));
		x.server.subPage(page, "{loading}", "/mobile/loading");
		return x.server.subPage(page, "/j2oa/dispatch/draft", "/j2oa/dispatch/draft");
	}

	static Object saveDispatch(Exchange x) throws Exception {
		JSONObject dispatch = x.server.addRecord("dispatch", obj("subject", x.param("subject"), "keyword", x.param("keyword"), "user", x.session().optString("userName")));
		return x.server.page("/j2oa/dispatch/saved", obj("id", "savedSubject", "value", dispatch.optString("subject")), obj("id", "savedKeyword", "value", dispatch.optString("keyword")));
	}

	/** 提取关键字: 关键字表(records/keyword.json)中出现在文本里的词, 按在文本中的位置排序, 以空格分隔 */
	static Object parseKeyword(Exchange x) {
		String text = x.param("text")==null ? "" : x.param("text");
		TreeMap<Integer, String> found = new TreeMap<>(); //位置→关键字
		for(JSONObject keyword : x.server.list("keyword")) {
			int at = text.indexOf(keyword.optString("word"));
			if(at!=-1) found.put(at, keyword.optString("word"));
		}
		return obj("keywords", String.join(" ", found.values()));
	}

	private static JSONObject find(Exchange x, String application, String id) {
		for(JSONObject row : x.server.list(application)) if(row.optString("id").equals(id)) return row;
		return null;
	}

	/** 记录的历史; 没有历史的(站点初始)通知以发布为第一步 */
	private static JSONArray history(JSONObject notice) {
		if(notice==null) return new JSONArray();
		JSONArray history = notice.optJSONArray("history");
		return history!=null ? history : arr(obj("action", "发布", "user", notice.optString("department"), "time", notice.optString("date")));
	}

	private static List<String> values(JSONObject record, String field) {
		List<String> values = new ArrayList<>();
		JSONArray array = record.optJSONArray(field);
		for(int i=0; array!=null && i<array.length(); i++) values.add(array.optString(i));
		return values;
	}
}
