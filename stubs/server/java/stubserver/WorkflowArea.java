/*
 * Part of the stand-in for the app's server (the office system's server): the approval workflow of the notice
 * records (process in site/workflow/notice.json). The record page with its select fields; send (select the exit
 * when there are several, select participants, write the opinion with the user's common opinions), reverse and
 * undo, each step answered with a workflow dialog page. The state is kept in the record's "workflow" object; every
 * action moves it and adds a line to its log.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkflowArea {
	private static final String ACTIONS = "/workflow/notice/"; //记录页面和流程动作的路径

	static void register(ReplacementServer server) {
		server.route(ACTIONS + "edit.shtml", true, WorkflowArea::edit);
		server.route(ACTIONS + "send.shtml", true, WorkflowArea::send);
		server.route(ACTIONS + "reverse.shtml", true, WorkflowArea::reverse);
		server.route(ACTIONS + "undo.shtml", true, WorkflowArea::undo);
	}

	/** 记录页面: 当前环节和办理人, 选择字段(栏目、阅读人、关联通知), 发送、回退、撤销, 流程记录(新的在前) */
	static Object edit(Exchange x) throws Exception {
		JSONObject notice = notice(x);
		if(notice==null) return obj("systemPrompt", "通知不存在");
		synchronized(notice) {
			JSONObject flow = flow(x, notice);
			String categoryName = "";
			for(JSONObject category : x.server.list("noticeCategory")) if(category.optString("id").equals(notice.optString("categoryId"))) categoryName = category.optString("name");
			JSONArray log = flow.getJSONArray("log"), records = new JSONArray();
			for(int i=log.length()-1; i>=0; i--) records.put(obj("id", "logRecord", "elementInstances", arr(obj("id", "logText", "value", log.getString(i)))));
			return x.server.page("/workflow/notice/edit", obj("id", "flowTitle", "value", notice.optString("title")),
					obj("id", "flowActivity", "value", activity(x, flow.getString("activityId")).getString("name") + "（" + join(flow.getJSONArray("participants")) + "）"),
					obj("id", "noticeForm", "action", ACTIONS + "edit.shtml", "method", "POST", "hiddenFields", arr(obj("id", notice.optString("id")),
							obj("categoryId", notice.optString("categoryId")), obj("readerIds", notice.optString("readerIds")), obj("relatedId", notice.optString("relatedId")))),
					obj("id", "categoryName", "value", categoryName, "selectUrl", "/select/definition.shtml?name=category"),
					obj("id", "readerNames", "value", notice.optString("readerNames"), "selectUrl", "/select/definition.shtml?name=readers"),
					obj("id", "relatedTitle", "value", notice.optString("relatedTitle"), "selectUrl", "/select/definition.shtml?name=notices"),
					obj("id", "sendLink", "href", "javascript:FormUtils.doAction('send')"), obj("id", "reverseLink", "href", "javascript:FormUtils.doAction('reverse')"),
					obj("id", "undoLink", "href", "javascript:FormUtils.doAction('undo')"), obj("id", "flowLog", "recordCount", records.length(), "elementInstances", records));
		}
	}

	/**
	 * 发送, 按workflowAction一步步进行: 没有(保存表单; 出口多于一个时选择出口), afterSelectExit(选择办理人),
	 * afterSelectParticipant(填写意见), 常用意见的添加和删除(opinionPackage.opinionAction), saveOpinion(转到出口的环节)
	 */
	static Object send(Exchange x) throws Exception {
		JSONObject notice = notice(x);
		if(notice==null) return obj("systemPrompt", "通知不存在");
		synchronized(notice) {
			JSONObject flow = flow(x, notice);
			JSONArray exits = activity(x, flow.getString("activityId")).getJSONArray("exits");
			String action = x.param("workflowAction"), opinionAction = x.param("opinionPackage.opinionAction"), opinion = x.param("opinionPackage.opinion");
			if(action==null) {
				if(exits.length()==0) return obj("systemPrompt", "流程已结束，不能发送");
				for(String field : new String[]{"categoryId", "readerIds", "readerNames", "relatedId", "relatedTitle"}) notice.put(field, x.param(field));
				if(exits.length()>1) return step(x, flow, "selectExit", "发送，选择出口", selectExitDialog(x, notice, exits));
				flow.put("exitId", exits.getJSONObject(0).getString("id"));
				return step(x, flow, "selectParticipant", "发送，出口：" + exits.getJSONObject(0).getString("name"), participantDialog(x, notice, flow));
			}
			if("afterSelectExit".equals(action)) {
				flow.put("exitId", x.param("workflowRun.selectedExitIds").split(",")[0]);
				return step(x, flow, "selectParticipant", "选择出口：" + exit(flow, exits).getString("name"), participantDialog(x, notice, flow));
			}
			if("afterSelectParticipant".equals(action)) {
				JSONArray participants = new JSONArray();
				for(String id : x.param("workflowParticipantIds").split(",")) participants.put(person(x, id));
				String urgeHours = "true".equals(x.param("workflowRun.urgeEnabled")) ? x.param("workflowRun.urgeHours") : "0";
				flow.put("selectedParticipants", participants).put("transactMode", x.param("workflowRun.transactMode")).put("urgeHours", urgeHours);
				return step(x, flow, "writeOpinion", "选择办理人：" + join(participants) + "（" + ("single".equals(x.param("workflowRun.transactMode")) ? "单人办理" : "多人办理") + "，催办" + urgeHours + "小时）",
						opinionDialog(x, notice, flow, ""));
			}
			if("appendOftenUseOpinion".equals(opinionAction)) {
				x.server.list("oftenUseOpinion").add(obj("loginName", x.user(), "opinion", opinion));
				return step(x, flow, "writeOpinion", "加为常用意见：" + opinion, opinionDialog(x, notice, flow, opinion));
			}
			if("deleteOftenUseOpinion".equals(opinionAction)) {
				String selected = x.param("opinionPackage.selectedOftenUseOpinion");
				for(JSONObject row : x.server.list("oftenUseOpinion")) if(row.optString("loginName").equals(x.user()) && row.optString("opinion").equals(selected)) x.server.list("oftenUseOpinion").remove(row);
				return step(x, flow, "writeOpinion", "删除常用意见：" + selected, opinionDialog(x, notice, flow, opinion));
			}
			if("saveOpinion".equals(action)) {
				JSONObject from = activity(x, flow.getString("activityId")), to = activity(x, exit(flow, exits).getString("to"));
				String name = "发送：" + from.getString("name") + "→" + to.getString("name") + "（" + join(flow.getJSONArray("selectedParticipants")) + "），意见：" + opinion;
				move(flow, name, to.getString("id"), flow.getJSONArray("selectedParticipants"));
				flow.put("opinion", opinion);
				return step(x, flow, null, name, obj("systemPrompt", "已发送", "reloadURL", ACTIONS + "edit.shtml?id=" + notice.optString("id")));
			}
			return null;
		}
	}

	/** 回退: 列出当前环节之前的环节实例(近的在前); doReverse转回所选实例的环节和办理人 */
	static Object reverse(Exchange x) throws Exception {
		JSONObject notice = notice(x);
		if(notice==null) return obj("systemPrompt", "通知不存在");
		synchronized(notice) {
			JSONObject flow = flow(x, notice);
			JSONArray instances = flow.getJSONArray("instances");
			if(!"doReverse".equals(x.param("workflowAction"))) {
				JSONArray records = new JSONArray();
				for(int i=instances.length()-2; i>=0; i--) {
					JSONObject instance = instances.getJSONObject(i);
					records.put(obj("id", "reverseRecord", "elementInstances", arr(obj("id", "reverseLink", "href", "javascript:selectReverseActivityInstance('" + instance.getString("id") + "')",
							"elementInstances", arr(obj("id", "reverseName", "value", activity(x, instance.getString("activityId")).getString("name") + "（" + join(instance.getJSONArray("participants")) + "）"))))));
				}
				return step(x, flow, "selectReverseInstance", "回退，选择环节", dialog(x, notice, "selectReverseInstance", "选择回退的环节", "reverse", "javascript:doOK()",
						obj("id", "reverseInstances", "recordCount", records.length(), "elementInstances", records)));
			}
			JSONObject instance = null;
			for(int i=0; i<instances.length(); i++) if(instances.getJSONObject(i).getString("id").equals(x.param("workflowRun.selectedReverseInstanceId"))) instance = instances.getJSONObject(i);
			String name = "回退：" + activity(x, flow.getString("activityId")).getString("name") + "→" + activity(x, instance.getString("activityId")).getString("name");
			move(flow, name, instance.getString("activityId"), instance.getJSONArray("participants"));
			return step(x, flow, null, name, obj("systemPrompt", "已回退", "reloadURL", ACTIONS + "edit.shtml?id=" + notice.optString("id")));
		}
	}

	/** 撤销: 列出做过的转移(新的在前); doUndo恢复所选转移之前的状态, 它和它之后的转移不再可撤销 */
	static Object undo(Exchange x) throws Exception {
		JSONObject notice = notice(x);
		if(notice==null) return obj("systemPrompt", "通知不存在");
		synchronized(notice) {
			JSONObject flow = flow(x, notice);
			JSONArray history = flow.getJSONArray("history");
			if(!"doUndo".equals(x.param("workflowAction"))) {
				JSONArray records = new JSONArray();
				for(int i=history.length()-1; i>=0; i--) {
					records.put(obj("id", "undoRecord", "elementInstances", arr(obj("id", "undoLink", "href", "javascript:selectWorkflowUndo('" + history.getJSONObject(i).getString("id") + "')",
							"elementInstances", arr(obj("id", "undoName", "value", history.getJSONObject(i).getString("name")))))));
				}
				return step(x, flow, "selectWorkflowUndo", "撤销，选择操作", dialog(x, notice, "selectWorkflowUndo", "选择撤销的操作", "undo", "javascript:doOK()",
						obj("id", "workflowUndos", "recordCount", records.length(), "elementInstances", records)));
			}
			JSONArray kept = new JSONArray();
			for(int i=0; i<history.length(); i++) {
				JSONObject entry = history.getJSONObject(i);
				if(!entry.getString("id").equals(x.param("workflowRun.selectedWorkflowUndoId"))) {
					kept.put(entry);
					continue;
				}
				for(Iterator<String> keys = entry.getJSONObject("before").keys(); keys.hasNext();) {
					String key = keys.next();
					flow.put(key, entry.getJSONObject("before").get(key));
				}
				flow.put("history", kept);
				return step(x, flow, null, "撤销" + entry.getString("name"), obj("systemPrompt", "已撤销", "reloadURL", ACTIONS + "edit.shtml?id=" + notice.optString("id")));
			}
			return obj("systemPrompt", "没有可撤销的操作");
		}
	}

	private static JSONObject selectExitDialog(Exchange x, JSONObject notice, JSONArray exits) throws Exception {
		JSONArray records = new JSONArray();
		for(int i=0; i<exits.length(); i++) {
			records.put(obj("id", "exitRecord", "elementInstances", arr(obj("id", "exitLink", "href", "javascript:selectExit('" + exits.getJSONObject(i).getString("id") + "')",
					"elementInstances", arr(obj("id", "exitName", "value", exits.getJSONObject(i).getString("name")))))));
		}
		return dialog(x, notice, "selectExit", "选择出口", "send", "javascript:doOK()", obj("id", "exits", "recordCount", records.length(), "elementInstances", records));
	}

	/** 选择出口的环节的办理人: 办理方式(单人/多人), 催办及时限, 候选人 */
	private static JSONObject participantDialog(Exchange x, JSONObject notice, JSONObject flow) throws Exception {
		JSONObject to = activity(x, exit(flow, activity(x, flow.getString("activityId")).getJSONArray("exits")).getString("to"));
		JSONArray candidates = to.getJSONArray("candidates"), records = new JSONArray();
		for(int i=0; i<candidates.length(); i++) {
			records.put(obj("id", "participantRecord", "elementInstances", arr(obj("id", "participantLink", "href", "javascript:selectParticipant('" + candidates.getString(i) + "')",
					"elementInstances", arr(obj("id", "participantName", "value", person(x, candidates.getString(i))))))));
		}
		return dialog(x, notice, "selectParticipant", "选择" + to.getString("name") + "办理人", "send", "javascript:doOk()",
				obj("id", "transactMode", "items", arr(obj("title", "单人办理", "value", "single"), obj("title", "多人办理", "value", "vote/2"))),
				obj("id", "urgeEnabled", "value", "true"), obj("id", "urgeHours", "value", "0"),
				obj("id", "participants", "recordCount", records.length(), "elementInstances", records)).put("urgeHoursAdjustable", true);
	}

	/** 填写意见(必填), 常用意见为当前用户的 */
	private static JSONObject opinionDialog(Exchange x, JSONObject notice, JSONObject flow, String opinion) throws Exception {
		JSONArray items = new JSONArray();
		for(JSONObject row : x.server.list("oftenUseOpinion")) if(row.optString("loginName").equals(x.user())) items.put(obj("title", row.optString("opinion"), "value", row.optString("opinion")));
		return dialog(x, notice, "writeOpinion", "填写意见", "send", "javascript:FormUtils.doAction('send', 'workflowAction=saveOpinion')",
				obj("id", "opinionType", "value", activity(x, flow.getString("activityId")).getString("name") + "意见"), obj("id", "opinion", "value", opinion),
				obj("id", "oftenUseOpinion", "items", items)).put("singleOpinionType", true).put("opinionRequired", true);
	}

	/**
	 * 流程对话框(页面类由actionForm.innerDialog决定): 客户端在页面中加入表单10000, 表单中是名为name的子页面;
	 * 表单提交到action, 隐藏字段带记录id、workflowRun.currentAction和workflowAction(对话框名)
	 */
	private static JSONObject dialog(Exchange x, JSONObject notice, String name, String title, String action, String okHref, JSONObject... elementInstances) throws Exception {
		JSONArray instances = arr(obj("id", "dialogTitle", "value", title), obj("id", "okLink", "href", okHref), obj("id", "10000", "action", ACTIONS + action + ".shtml", "method", "POST",
				"hiddenFields", arr(obj("id", notice.optString("id")), obj("workflowRun.currentAction", action), obj("workflowAction", name))));
		for(JSONObject instance : elementInstances) instances.put(instance);
		return x.server.subPage(x.server.page("/jeaf/workflow/dialog"), name, "/jeaf/workflow/" + name).put("elementInstances", instances)
				.put("actionForm.applicationName", "jeaf/workflow").put("actionForm.formName", name).put("actionForm.innerDialog", "jeaf/workflow/" + name)
				.put("actionForm.tabs", arr(obj("id", name, "name", title, "path", name)));
	}

	/** 流程日志加一行(用户名 内容); step为等待的对话框, null为没有 */
	private static Object step(Exchange x, JSONObject flow, String step, String text, Object answer) throws Exception {
		flow.put("step", step);
		flow.getJSONArray("log").put(x.session().optString("userName") + " " + text);
		return answer;
	}

	/** 转到环节: 转移前的状态记入history供撤销, 新的环节实例记入instances供回退 */
	private static void move(JSONObject flow, String name, String activityId, JSONArray participants) throws Exception {
		String id = String.valueOf(flow.getInt("seq") + 1);
		JSONObject before = new JSONObject(obj("activityId", flow.get("activityId"), "participants", flow.get("participants"), "instances", flow.get("instances")).toString());
		flow.getJSONArray("history").put(obj("id", id, "name", name, "before", before));
		flow.put("seq", Integer.parseInt(id)).put("activityId", activityId).put("participants", participants);
		flow.getJSONArray("instances").put(obj("id", id, "activityId", activityId, "participants", participants));
	}

	/** 记录的流程状态, 没有时从第一个环节开始, 办理人为当前用户 */
	private static JSONObject flow(Exchange x, JSONObject notice) throws Exception {
		if(!notice.has("workflow")) {
			JSONObject first = ((JSONObject)x.server.readJson("workflow/notice.json")).getJSONArray("activities").getJSONObject(0);
			JSONArray participants = arr(x.session().optString("userName"));
			notice.put("workflow", obj("activityId", first.getString("id"), "participants", participants, "seq", 1, "log", new JSONArray(), "history", new JSONArray(),
					"instances", arr(obj("id", "1", "activityId", first.getString("id"), "participants", participants))));
		}
		return notice.getJSONObject("workflow");
	}

	private static JSONObject activity(Exchange x, String id) throws Exception {
		JSONArray activities = ((JSONObject)x.server.readJson("workflow/notice.json")).getJSONArray("activities");
		for(int i=0; i<activities.length(); i++) if(activities.getJSONObject(i).getString("id").equals(id)) return activities.getJSONObject(i);
		return null;
	}

	/** 已选的出口 */
	private static JSONObject exit(JSONObject flow, JSONArray exits) throws Exception {
		for(int i=0; i<exits.length(); i++) if(exits.getJSONObject(i).getString("id").equals(flow.getString("exitId"))) return exits.getJSONObject(i);
		return null;
	}

	/** 人员姓名 */
	private static String person(Exchange x, String id) {
		for(JSONObject department : x.server.list("department")) {
			JSONArray people = department.optJSONArray("people");
			for(int i=0; i<people.length(); i++) if(people.optJSONObject(i).optString("id").equals(id)) return people.optJSONObject(i).optString("name");
		}
		return id;
	}

	private static JSONObject notice(Exchange x) {
		for(JSONObject row : x.server.list("notice")) if(row.optString("id").equals(x.param("id"))) return row;
		return null;
	}

	private static String join(JSONArray names) {
		StringBuilder text = new StringBuilder();
		for(int i=0; i<names.length(); i++) text.append(i==0 ? "" : "、").append(names.optString(i));
		return text.toString();
	}
}
