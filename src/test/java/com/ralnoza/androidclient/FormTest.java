/*
 * Drives the notice and dispatch forms through the UI as a user would: each test logs in, opens a
 * page from the welcome page, taps and types into fields, then checks both the shown texts and the
 * records the test server stored. The helpers build on one another: logIn leads to
 * openNoticeForms, which leads to openNotice. field and text reach into the page's Form view by
 * field name, while tapField and tapText press a field's child view or a dialog's visible text
 * after reveal has scrolled it fully on screen. onScreen and onScreenTexts rely on shown, which
 * walks the whole view tree and keeps only non-empty text views lying wholly inside the window, so
 * dialog entries are matched by text and position rather than by id.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.view.Form;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.Image;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/** J8 notice form, J9 action page with the workflow log, J19 dialogs, J23 keywords of the dispatch form. */
public class FormTest extends AppTestBase {

	/** Logs in as 张三 from the main page through the login page; the welcome page. */
	private Activity logIn() throws Exception {
		// The greeting is awaited rather than the login page, so the returned activity is the page
		// shown after a successful login.
		logIn(host.launchToMain(), "zhangsan", "123456");
		return (Activity)host.waitFor("欢迎您，张三", 10000);
	}

	/** 通知管理 from the welcome page. */
	private Activity openNoticeForms() throws Exception {
		// Each call goes through a fresh login from the main page, so this is the first step of
		// any test that uses it.
		host.tap(Host.element(logIn(), "welcomeNoticeForms"));
		return (Activity)host.waitFor("新建通知", 10000);
	}

	/** Opens a notice (or 新建通知) from the list; waits until its fields are shown. */
	private Activity openNotice(Activity list, String title) throws Exception {
		// The list row is scrolled into full view before the tap; waiting for the department label
		// confirms the form's fields have rendered, so top() then returns the newly opened form
		// and not the list.
		host.tap(reveal(Host.findText(list, title)));
		host.waitFor("发布部门", 10000);
		return (Activity)host.top();
	}

	private static FormField field(android.app.Activity activity, String name) {
		// Takes the first Form found among the page's descendant views and fetches the field by
		// its submit name; the casts assume the page holds a Form and that the named field is a
		// FormField.
		return (FormField)((Form)((Activity)activity).getPageView().findChildView(Form.class, true)).getField(name);
	}

	private static String text(android.app.Activity activity, String name) {
		// The first child view's inner TextView is where a field shows its current value, for
		// example the date after a calendar choice; an empty string means nothing has been chosen.
		return ((TextView)field(activity, name).getChildViews().get(0).getInnerView()).getText().toString();
	}

	/** Taps the field's child view (its button or box), scrolled into sight, and lets a dialog open. */
	private void tapField(android.app.Activity activity, String name, int child) throws Exception {
		// The child index depends on the field type: these tests use 1 for the list, date and
		// date-time buttons, 3 for the clock button and 7 for the time part of a date-time field.
		host.tap(reveal(field(activity, name).getChildViews().get(child).getView()));
		host.settle(1000);
	}

	/** Taps the text on the top screen; with several on the screen, the column-th from the left. */
	private void tapText(String text, int column) throws Exception {
		// column indexes the left-to-right order from onScreen, so 0 is the leftmost match; when
		// the clock shows the same number in several columns, 1 picks the second column. A text
		// that is not fully on screen gives an empty list and an IndexOutOfBoundsException.
		host.tap(onScreen(host.top(), text).get(column));
		host.settle(300);
	}

	/** The user scrolls the page until the view is on the screen, and waits until the page stands still. */
	private android.view.View reveal(android.view.View view) throws Exception {
		android.view.View root = host.top().getWindow().getDecorView();
		int[] at = new int[2];
		android.graphics.Rect visible = new android.graphics.Rect();
		// At most ten swipes; if the view is still not wholly visible after them, it is returned
		// as it is and the tap lands wherever it lies.
		for(int i=0; i<10; i++) {
			view.getLocationInWindow(at);
			// Wholly visible means the visible rectangle has the view's full height and ends at or
			// above the window's bottom edge.
			if(view.getGlobalVisibleRect(visible) && visible.height()==view.getHeight() && visible.bottom<=root.getHeight()) break; //整个可见
			// The swipe moves the view toward the window's vertical middle, capped at 200 px
			// either way: a view at y=1500 in a 1000 px tall window gives 500-1500=-1000, clamped
			// to -200, an upward swipe that brings it closer.
			float dy = Math.max(-200, Math.min(200, root.getHeight() / 2f - at[1]));
			host.swipe(root.getWidth() / 2f, root.getHeight() / 2f, root.getWidth() / 2f, root.getHeight() / 2f + dy);
			// The count resets whenever y changes, so the loop only ends after four checks in a
			// row, each 150 ms plus a frame apart, find the view unmoved; this waits out any fling
			// before visibility is checked again.
			for(int y=-1, still=0; still<4; still = y==at[1] ? still + 1 : 0) { //等滚动停止
				y = at[1];
				host.settle(150);
				host.frame();
				view.getLocationInWindow(at);
			}
		}
		return view;
	}

	/** The text views with the text that lie wholly on the screen, from left to right. */
	private static List<android.view.View> onScreen(android.app.Activity activity, String text) {
		List<android.view.View> found = new ArrayList<>();
		for(android.view.View view : shown(activity)) if(((TextView)view).getText().toString().equals(text)) found.add(view);
		// The x difference is rounded to an int, so views less than half a pixel apart compare
		// equal and, since List.sort is stable, keep their tree order.
		found.sort((a, b) -> Math.round(a.getX() - b.getX()));
		return found;
	}

	/** The texts that lie wholly on the screen, in drawing order. */
	private static List<String> onScreenTexts(android.app.Activity activity) {
		List<String> texts = new ArrayList<>();
		// Drawing order here is the depth-first order of the view tree, which is what lets a
		// caller read the label that follows a given text.
		for(android.view.View view : shown(activity)) texts.add(((TextView)view).getText().toString());
		return texts;
	}

	private static List<android.view.View> shown(android.app.Activity activity) {
		List<android.view.View> views = new ArrayList<>();
		// The decor view is both the start of the walk and the bounds that each text view must fit
		// inside.
		collect(activity.getWindow().getDecorView(), activity.getWindow().getDecorView(), views);
		return views;
	}

	private static void collect(android.view.View view, android.view.View root, List<android.view.View> views) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Only shown, non-empty text views whose whole box lies inside the window count; partly
		// clipped ones are dropped, which is why tapping helpers call reveal first.
		if(view instanceof TextView && view.isShown() && ((TextView)view).getText().length()>0 && at[0]>=0 && at[1]>=0 && at[0] + view.getWidth()<=root.getWidth() && at[1] + view.getHeight()<=root.getHeight()) views.add(view);
		// Children are visited even when their parent was not added, so text views nested in
		// layouts are found; descendants of hidden views are still excluded by isShown.
		for(int i=0; view instanceof ViewGroup && i<((ViewGroup)view).getChildCount(); i++) collect(((ViewGroup)view).getChildAt(i), root, views);
	}

	/** Taps the 办理记录 tab; the workflow diagram once the log has loaded. */
	private Image diagram(Activity form) throws Exception {
		host.tap(Host.findText(form, "办理记录"));
		// The 1500 ms settle gives the log time to load before the first Image in the page is
		// taken as the diagram.
		host.settle(1500);
		return (Image)form.getPageView().findChildView(Image.class, true);
	}

	private static String toast() {
		// Joins the texts in the latest toast's view in list form, so a single message reads as
		// that message inside square brackets.
		return Host.texts(ShadowToast.getLatestToast().getView()).toString();
	}

	@Test
	public void aNewNoticeFilledThroughEveryKindOfFieldIsStoredAndListed() throws Exception {
		Activity list = openNoticeForms();
		Activity form = openNotice(list, "新建通知");
		host.type(Host.element(form, "title"), "防汛工作部署");
		host.type(Host.element(form, "content"), "请各部门做好防汛准备。");
		tapField(form, "categoryId", 1); //栏目: 列表对话框
		tapText("通知公告", 0);
		tapText("确定", 0);
		// The department is chosen by tapping its second child directly; no dialog is involved.
		host.tap(reveal(field(form, "department").getChildViews().get(1).getView())); //综合部
		tapField(form, "date", 1); //日历, 当月15日
		tapText("15", 0);
		tapText("确定", 0);
		tapField(form, "time", 3); //时钟: 时01→02, 分01
		tapText("01", 0);
		tapText("02", 0);
		tapText("01", 1);
		tapText("确定", 0);
		tapField(form, "expire", 1); //日期时间: 当月20日 01:01:01
		tapText("20", 0);
		tapText("确定", 0);
		// Child 7 opens the time part of the date-time field; its dialog shows hour, minute and
		// second columns, picked by column indexes 0, 1 and 2.
		tapField(form, "expire", 7);
		tapText("01", 0);
		tapText("01", 1);
		tapText("01", 2);
		tapText("确定", 0);
		host.tap(reveal(field(form, "readers").getChildViews().get(0).getView())); //全体员工
		host.tap(reveal(field(form, "readers").getChildViews().get(2).getView())); //党员
		host.tap(reveal(field(form, "top").getInnerView()));
		host.type(Host.element(form, "priority"), "8");
		host.tap(reveal(Host.element(form, "saveLink")));
		host.waitFor("办理记录", 10000); //重新载入为已保存通知的表单
		assertEquals("[保存成功]", toast());

		// LocalDate.toString gives yyyy-MM-dd, so its first eight characters are yyyy-MM- with the
		// dash, and appending the chosen days 15 and 20 rebuilds the stored values of this month.
		String month = LocalDate.now().toString().substring(0, 8);
		// Record 0 is taken as the notice that was just saved.
		JSONObject notice = server.records("notice").getJSONObject(0);
		assertEquals("防汛工作部署", notice.getString("title"));
		assertEquals("请各部门做好防汛准备。", notice.getString("content"));
		// The stored category is the option's value, not the label tapped in the dialog.
		assertEquals("2", notice.getString("categoryId"));
		assertEquals("综合部", notice.getString("department"));
		assertEquals(month + "15", notice.getString("date"));
		assertEquals("02:01", notice.getString("time"));
		assertEquals(month + "20 01:01:01", notice.getString("expire"));
		assertEquals("[\"all\",\"party\"]", notice.getJSONArray("readers").toString());
		// The top field was toggled once from off, which the server records as 1.
		assertEquals("1", notice.getString("top"));
		assertEquals("8", notice.getString("priority"));
		assertFalse(notice.has("reads")); //只读字段不提交
		host.back();
		host.waitFor("防汛工作部署", 10000); //打开者(列表)已刷新
	}

	@Test
	public void anEmptyRequiredFieldOrANumberOutOfRangeStopsTheSubmitWithItsHint() throws Exception {
		Activity list = openNoticeForms();
		Activity form = openNotice(list, "新建通知");
		// Counted before the failing submits and compared at the end, showing neither attempt
		// stored a record.
		int notices = server.records("notice").length();
		host.tap(reveal(Host.element(form, "saveLink")));
		assertEquals("[请输入标题,不能为空]", toast());
		reveal(Host.element(form, "title"));
		assertTrue(Host.texts(form).contains("请输入标题,不能为空")); //字段下方的提示
		host.type(Host.element(form, "title"), "放假安排");
		// 12 lies above the allowed range, so the second submit fails on the priority after the
		// title has been filled.
		host.type(Host.element(form, "priority"), "12");
		host.tap(reveal(Host.element(form, "saveLink")));
		assertEquals("[优先级必须介于1和10之间]", toast());
		assertTrue(Host.texts(form).contains("优先级必须介于1和10之间"));
		assertEquals(notices, server.records("notice").length());
	}

	@Test
	public void theActionPageShowsItsTabsAndTheWorkflowLogOfTheRecordsHistory() throws Exception {
		// Seeds a notice with no workflow steps beyond its creation, so the first diagram reports
		// one step.
		server.addRecord("notice", new JSONObject().put("categoryId", 1).put("title", "年度检查安排").put("department", "办公室").put("date", "2024-09-30"));
		Activity list = openNoticeForms();
		Activity form = openNotice(list, "年度检查安排");
		assertTrue(Host.texts(form).containsAll(java.util.Arrays.asList("基本信息", "办理记录")));
		String id = server.records("notice").getJSONObject(0).getString("id");
		assertEquals("/forms/notice/diagram.shtml?id=" + id + "&steps=1", diagram(form).getSrc()); //发布
		host.tap(Host.findText(form, "基本信息"));
		host.type(Host.element(form, "title"), "年度检查安排(修订)");
		host.tap(reveal(Host.element(form, "saveLink")));
		host.settle(1000);
		assertEquals("[保存成功]", toast());
		host.back();
		form = openNotice((Activity)host.waitFor("年度检查安排(修订)", 10000), "年度检查安排(修订)"); //再次打开
		Image diagram = diagram(form);
		assertEquals("/forms/notice/diagram.shtml?id=" + id + "&steps=2", diagram.getSrc()); //发布、修改两个环节
		// The diagram is shown 240 dp wide, which fixes where the step tapped below lies.
		assertEquals(DimensionUtils.dp2px(form, 240), diagram.getInnerView().getWidth());
		int[] at = new int[2];
		diagram.getInnerView().getLocationInWindow(at);
		// The point 170 dp across and 50 dp down inside the 240 dp wide diagram is where the
		// second step is drawn.
		host.tapAt(at[0] + DimensionUtils.dp2px(form, 170), at[1] + DimensionUtils.dp2px(form, 50)); //点"修改"环节
		host.settle(1000);
		List<String> popup = Host.texts(host.top());
		assertTrue(popup.toString(), popup.contains("办公室")); //发送人
		// The popup entry for the step begins with the handler's name and a line break and ends
		// with the action name.
		assertTrue(popup.toString(), popup.stream().anyMatch(text -> text.startsWith("张三\n") && text.endsWith(" 修改")));
	}

	@Test
	public void deleteAsksFirstThenClosesTheFormAndTheListDropsTheRecord() throws Exception {
		server.addRecord("notice", new JSONObject().put("categoryId", 1).put("title", "待删除的通知").put("date", "2024-09-30"));
		Activity list = openNoticeForms();
		Activity form = openNotice(list, "待删除的通知");
		host.tap(reveal(Host.element(form, "deleteLink")));
		host.settle(1000);
		assertTrue(Host.texts(host.top()).contains("确定删除这条通知吗？"));
		tapText("取消", 0);
		// Cancelling the confirmation leaves the form on top, and the record is untouched.
		assertEquals(form, host.top());
		host.tap(reveal(Host.element(form, "deleteLink")));
		host.settle(1000);
		tapText("确定", 0);
		host.settle(1500);
		assertEquals("[已删除]", toast());
		assertTrue(Host.texts(host.top()).contains("新建通知")); //表单已关闭
		assertFalse(server.records("notice").toString().contains("待删除的通知"));
		// A second wait lets the list reload before checking that the deleted title is gone.
		host.settle(1500);
		assertFalse(Host.texts(host.top()).contains("待删除的通知")); //打开者已刷新
	}

	@Test
	public void dialogsReturnTheChoiceAndCancelReturnsNoneAndTheCalendarShowsLunarDays() throws Exception {
		Activity list = openNoticeForms();
		Activity form = openNotice(list, "公司召开年度工作会议"); //2024-09-28
		tapField(form, "date", 1);
		// Each day number on the calendar is followed in drawing order by its lunar day or solar
		// term, so indexOf(day)+1 reads the label under that day; indexOf takes the first match on
		// screen.
		List<String> days = onScreenTexts(host.top());
		assertEquals("八月", days.get(days.indexOf("3") + 1)); //2024-09-03 八月初一
		assertEquals("白露", days.get(days.indexOf("7") + 1));
		assertEquals("秋分", days.get(days.indexOf("22") + 1));
		assertEquals("十七", days.get(days.indexOf("19") + 1));
		tapText("10", 0);
		tapText("取消", 0);
		// Cancel keeps the value the field had before the dialog opened.
		assertEquals("2024-09-28", text(form, "date"));
		tapField(form, "date", 1);
		tapText("10", 0);
		tapText("确定", 0);
		// getFieldStringValue(false) is the value the form would submit, in yyyy-MM-dd form.
		assertEquals("2024-09-10", field(form, "date").getFieldStringValue(false));
		tapField(form, "categoryId", 1);
		tapText("行业动态", 0);
		tapText("取消", 0);
		assertEquals("公司新闻", text(form, "categoryId"));
		tapField(form, "time", 3);
		tapText("01", 0);
		tapText("取消", 0);
		// Cancelling the clock on an empty time field leaves it empty, not set to the tapped hour.
		assertEquals("", text(form, "time"));
	}

	@Test
	public void leavingTheSubjectFillsTheKeywordsAndTheSavedDispatchOpensOnTop() throws Exception {
		host.tap(Host.element(logIn(), "welcomeDispatch"));
		Activity form = (Activity)host.waitFor("主题词", 10000);
		host.type(Host.element(form, "subject"), "关于做好防汛和安全生产工作的通知");
		// Tapping another field takes focus from the subject, which is when the keywords are
		// filled in.
		host.tap(Host.element(form, "keyword")); //离开标题字段
		host.settle(1000);
		assertEquals("防汛 安全生产", text(form, "keyword"));
		host.tap(Host.findText(form, "保 存"));
		host.waitFor("发文已保存", 10000);
		// The result page was opened as a new window, so the form sits second from the top of the
		// activity stack.
		assertEquals(form, host.stack.get(host.stack.size() - 2).get()); //表单设置了target, 结果在新窗口
		JSONObject dispatch = server.records("dispatch").getJSONObject(0);
		assertEquals("关于做好防汛和安全生产工作的通知", dispatch.getString("subject"));
		assertEquals("防汛 安全生产", dispatch.getString("keyword"));
	}
}
