package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoza.androidclient.view.Form;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** J10 select pages (list, tree, paged view) and J11 workflow steps, on the notice approval page of the replacement server. */
public class WorkflowTest extends AppTestBase {

	/** Logs in as 张三 and opens 通知审批 (notice 27) from the welcome page. */
	private Activity openRecord() throws Exception {
		return (Activity)openFromWelcome("welcomeWorkflow", "公司召开年度工作会议");
	}

	private static Form form(Activity activity) {
		return (Form)activity.getPageView().findChildView(Form.class, true);
	}

	/** The select button of the form field (the last child of the field). */
	private static android.view.View button(Activity activity, String fieldName) {
		java.util.List<com.ralnoza.androidclient.view.View> children = form(activity).getField(fieldName).getChildViews();
		return children.get(children.size() - 1).getView();
	}

	/** Drags the list up at its end until the next page, with the text, has loaded. */
	private void pullUp(android.app.Activity select, String text) throws Exception {
		android.view.View root = select.getWindow().getDecorView();
		for(int i=0; i<6 && Host.findText(select, text)==null; i++) {
			host.swipe(root.getWidth() / 2f, root.getHeight() * 0.8f, root.getWidth() / 2f, root.getHeight() * 0.2f);
			host.settle(1000);
		}
		assertNotNull(Host.findText(select, text));
	}

	/** Taps the text, then the select page's 确定, and waits for the record page again. */
	private void pick(String text) throws Exception {
		tapText(text);
		host.tap(Host.findText(host.top(), "确定"));
		host.waitFor("流程记录", 10000);
	}

	@Test
	public void listTreeAndViewSelectsWriteValueAndTitle() throws Exception {
		Activity record = openRecord();
		host.tap(button(record, "categoryName"));
		host.waitFor("选择栏目", 10000);
		pick("通知公告");
		assertEquals("2", form(record).getFieldStringValue("categoryId"));
		assertEquals("通知公告", form(record).getFieldStringValue("categoryName"));

		host.tap(button(record, "readerNames"));
		host.waitFor("选择阅读人", 10000);
		host.tap(Host.findText(host.top(), "办公室"));
		host.tap(Host.findText(host.waitFor("王五", 10000), "王五"));
		host.tap(Host.findText(host.top(), ".."));
		host.tap(Host.findText(host.waitFor("综合部", 10000), "综合部"));
		host.waitFor("李四", 10000);
		pick("李四");
		assertEquals("wangwu,lisi", form(record).getFieldStringValue("readerIds"));
		assertEquals("王五,李四", form(record).getFieldStringValue("readerNames"));

		host.tap(button(record, "relatedTitle"));
		android.app.Activity select = host.waitFor("选择关联通知", 10000);
		JSONArray notices = server.records("notice"); //每页10条
		host.waitFor(notices.getJSONObject(0).getString("title"), 10000);
		pullUp(select, notices.getJSONObject(19).getString("title")); //第2页
		pullUp(select, notices.getJSONObject(20).getString("title")); //第3页: 加载第2页后还能再上拉
		pick(notices.getJSONObject(15).getString("title")); //第2页的一行
		assertEquals(notices.getJSONObject(15).getString("id"), form(record).getFieldStringValue("relatedId"));
		assertEquals(notices.getJSONObject(15).getString("title"), form(record).getFieldStringValue("relatedTitle"));
	}

	/** The workflow the server keeps for notice 27. */
	private JSONObject flow() throws Exception {
		JSONArray notices = server.records("notice");
		for(int i=0; i<notices.length(); i++) if(notices.getJSONObject(i).optInt("id")==27) return notices.getJSONObject(i).getJSONObject("workflow");
		return null;
	}

	private String lastLog() throws Exception {
		JSONArray log = flow().getJSONArray("log");
		return log.getString(log.length() - 1);
	}

	/** Taps the text, first dragging the page until it is in sight as a user does (views out of sight leave the window). */
	private void tapText(String text) throws Exception {
		android.view.View root = host.top().getWindow().getDecorView();
		int[] at = new int[2];
		for(int i=0, y=-1; i<12; i++, y=at[1]) {
			host.frame(); //滚动在绘制时前进
			android.widget.TextView view = Host.findText(host.top(), text);
			if(view!=null) view.getLocationInWindow(at);
			if(view!=null && at[1]>60 && at[1] + view.getHeight()<root.getHeight() && at[1]==y) { //在视野中并且已停止滚动
				host.tap(view);
				return;
			}
			if(view==null || at[1]<=60 || at[1] + view.getHeight()>=root.getHeight()) { //在上面时往下拖, 否则往上拖
				host.swipe(root.getWidth() / 2f, root.getHeight() / 2f, root.getWidth() / 2f, root.getHeight() / 2f + (view!=null && at[1]<=60 ? 200 : -200));
			}
			host.settle(500);
		}
		throw new AssertionError("'" + text + "' not in sight; the screen shows " + Host.texts(host.top()));
	}

	/** J11: 确定 on the undo page of a notice not yet sent (nothing to undo) tells the user so. */
	@Test
	public void undoWithNothingToUndoTellsTheUser() throws Exception {
		openRecord();
		tapText("撤销");
		host.waitFor("选择撤销的操作", 10000);
		tapText("确 定");
		assertEquals("[没有可撤销的操作]", Host.texts(ShadowToast.getLatestToast().getView()).toString());
	}

	@Test
	public void sendThroughExitParticipantsAndOpinionThenReverseAndUndo() throws Exception {
		host.tap(Host.findText(openRecord(), "发送"));
		host.waitFor("送部门审核", 10000);
		assertEquals("selectExit", flow().getString("step"));
		tapText("送部门审核"); //第二个出口
		tapText("确 定");
		android.app.Activity dialog = host.waitFor("选择部门审核办理人", 10000);
		assertEquals("toReview", flow().getString("exitId"));
		assertEquals("张三 选择出口：送部门审核", lastLog());

		tapText("多人办理");
		tapText("李四");
		tapText("王五");
		host.tap(Host.element(dialog, "urgeEnabled"));
		assertTrue(Host.texts(dialog).contains("催办时限（小时）"));
		host.type(Host.element(dialog, "urgeHours"), "8");
		tapText("确 定");
		dialog = host.waitFor("填写意见", 10000);
		assertEquals("writeOpinion", flow().getString("step"));
		assertEquals("张三 选择办理人：李四、王五（多人办理，催办8小时）", lastLog());

		int requests = server.requests().size();
		tapText("发 送"); //意见必填
		assertEquals("[办理意见不能为空]", Host.texts(ShadowToast.getLatestToast().getView()).toString());
		assertEquals(requests, server.requests().size());
		host.type(Host.element(dialog, "opinion"), "同意发布");
		tapText("加为常用");
		host.settle(1500);
		JSONObject oftenUse = server.records("oftenUseOpinion").getJSONObject(0);
		assertEquals("zhangsan 同意发布", oftenUse.getString("loginName") + " " + oftenUse.getString("opinion"));
		assertEquals("张三 加为常用意见：同意发布", lastLog());
		tapText("发 送");
		host.waitFor("当前环节：部门审核（李四、王五）", 10000);
		assertNull(flow().optString("step", null));
		assertEquals("张三 发送：拟稿→部门审核（李四、王五），意见：同意发布", lastLog());

		tapText("回退");
		host.waitFor("拟稿（张三）", 10000);
		tapText("确 定");
		host.waitFor("当前环节：拟稿（张三）", 10000);
		assertEquals("draft", flow().getString("activityId"));
		assertEquals("张三 回退：部门审核→拟稿", lastLog());

		tapText("撤销");
		host.waitFor("回退：部门审核→拟稿", 10000); //最近的操作在前, 已选中
		tapText("确 定");
		host.waitFor("当前环节：部门审核（李四、王五）", 10000);
		assertEquals("review", flow().getString("activityId"));
		assertEquals("张三 撤销回退：部门审核→拟稿", lastLog());
	}
}
