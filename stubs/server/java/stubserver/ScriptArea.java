/*
 * Part of the stand-in for the app's server (the office system's server): the contacts (records "contacts"), whose
 * pages answer with page scripts (call, SMS, open, edit, new, confirm-then-delete, close) and title-bar page actions
 * (one of them starts a workflow from the server's list of workflows); and the app update: the app instance offers
 * a newer appVersion when a test asks for it, with the installation package at androidAppDownLoadUrl.
 */
package stubserver;

import static stubserver.ReplacementServer.arr;
import static stubserver.ReplacementServer.obj;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptArea {
	static final String DOWNLOAD_URL = "/update/android.apk"; //新版本安装包
	/** 可发起的流程: [{workflowId, workflowName, activityEntries[{id, name}]}] */
	static final JSONArray WORKFLOWS = arr(
			obj("workflowId", "31", "workflowName", "请假申请", "activityEntries", arr(obj("id", "apply", "name", "填写申请"))),
			obj("workflowId", "32", "workflowName", "用车申请", "activityEntries", arr(obj("id", "personal", "name", "个人用车"), obj("id", "department", "name", "部门用车"))));
	static final JSONObject BACK = obj("id", "backLink", "href", "javascript:window.close()"); //标题栏的返回链接
	private static volatile String offeredVersion; //提供的新版本, null时按site/app.json

	static void register(ReplacementServer server) {
		offeredVersion = null;
		server.route("/contacts/index.shtml", false, ScriptArea::index);
		server.route("/contacts/person.shtml", false, ScriptArea::person);
		server.route(DOWNLOAD_URL, false, ScriptArea::download);
	}

	/** 测试用: 应用实例提供新版本version(null: 不再提供); 应用下次启动(载入应用实例)时生效 */
	public static void offerVersion(String version) {
		offeredVersion = version;
	}

	/** 应用实例: 提供新版本时改写appVersion并给出安装包地址 */
	static JSONObject app(JSONObject app) throws Exception {
		String version = offeredVersion;
		return version==null ? app : app.put("appVersion", version).put("androidAppDownLoadUrl", DOWNLOAD_URL + "?version=" + version);
	}

	/** 安装包(内容只是版本号) */
	static Object download(Exchange x) throws Exception {
		x.send(200, "application/vnd.android.package-archive", ("APK " + offeredVersion).getBytes(StandardCharsets.UTF_8));
		return null;
	}

	/** 通讯录: department=部门时只列该部门, delete=id时先删除该联系人; 标题栏有页面操作 */
	static Object index(Exchange x) throws Exception {
		String department = x.param("department"), delete = x.param("delete");
		if(delete!=null) x.server.list("contacts").removeIf(contact -> contact.optString("id").equals(delete));
		JSONArray records = new JSONArray();
		for(JSONObject contact : x.server.list("contacts")) {
			if(department!=null && !department.equals(contact.optString("department"))) continue;
			String id = contact.optString("id"), name = contact.optString("name"), mobile = contact.optString("mobile");
			records.put(obj("id", "contactRecord", "elementInstances", arr(
					obj("id", "contactLink", "href", "javascript:PageUtils.openurl('/contacts/person.shtml?id=" + id + "')", "elementInstances", arr(obj("id", "contactName", "value", name), obj("id", "contactMobile", "value", mobile))),
					obj("id", "callLink", "href", "javascript:makePhoneCall('" + mobile + "')"), obj("id", "smsLink", "href", "javascript:sendSms('" + mobile + "')"),
					obj("id", "editLink", "href", "javascript:PageUtils.editrecord('contacts', 'person', 'open', '" + id + "')"),
					obj("id", "deleteLink", "href", "javascript:if(confirm('确定删除" + name + "吗？')) {window.location='/contacts/index.shtml?delete=" + id + "'}"))));
		}
		JSONObject page = x.server.page("/contacts/index", BACK, obj("id", "officeLink", "href", "javascript:window.location='/contacts/index.shtml?department=office'"),
				obj("id", "contactList", "recordCount", records.length(), "elementInstances", records));
		return page.put("pageActions", arr(obj("title", "新建联系人", "iconUrl", "/mobile/files/fileIcons/doc.gif", "execute", "PageUtils.newrecord('contacts', 'person', '')"),
				obj("title", "发起申请", "iconUrl", "/mobile/files/fileIcons/file.gif", "execute", "PageUtils.createWorkflowInstnace('" + WORKFLOWS + "', '/contacts/person.shtml?act=create')"),
				obj("title", "刷新", "iconUrl", "/mobile/files/fileIcons/txt.gif", "execute", "window.location='/contacts/index.shtml'")));
	}

	/** 联系人页面: act=create(新建, 或带workflowId, activityId发起流程), act=edit&id=(编辑), 只有id(查看, 标题栏的唯一操作是拨号) */
	static Object person(Exchange x) throws Exception {
		JSONObject contact = null;
		for(JSONObject row : x.server.list("contacts")) if(row.optString("id").equals(x.param("id"))) contact = row;
		String title = contact==null ? "填写新联系人" : ("edit".equals(x.param("act")) ? "编辑联系人：" : "联系人：") + contact.optString("name");
		for(int i=0; i<WORKFLOWS.length(); i++) {
			JSONObject workflow = WORKFLOWS.getJSONObject(i);
			if(!workflow.getString("workflowId").equals(x.param("workflowId"))) continue;
			JSONArray activities = workflow.getJSONArray("activityEntries");
			for(int j=0; j<activities.length(); j++) {
				if(activities.getJSONObject(j).getString("id").equals(x.param("activityId"))) title = workflow.getString("workflowName") + "：" + activities.getJSONObject(j).getString("name");
			}
		}
		JSONObject page = x.server.page("/contacts/person", BACK, obj("id", "personTitle", "value", title),
				obj("id", "actionName", "value", ""));
		if(contact!=null && x.param("act")==null) page.put("pageActions", arr(obj("title", "拨号", "execute", "makePhoneCall('" + contact.optString("mobile") + "')")));
		return page;
	}
}
