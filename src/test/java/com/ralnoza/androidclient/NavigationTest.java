/*
 * These tests drive the app through the host harness against the stub server. openNotices logs in
 * and opens the notice category list, and openList goes from there to one category's records. drag
 * stands in for a finger pulling a list up to load more or down to refresh. records and separators
 * count what the list shows, and toast reads the latest toast. Most tests chain these helpers and
 * then check the host's activity stack, the server's recorded requests or counted views.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.ralnoza.androidclient.util.AnimatorUtils;
import com.ralnoza.androidclient.view.Division;
import com.ralnoza.androidclient.view.RecordList;
import com.ralnoza.androidclient.view.RecordListSeparator;
import com.ralnoza.androidclient.view.ScrollView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** J5 open pages and go back, J6 refresh, J7 record lists: the notices of the replacement server, after login. */
public class NavigationTest extends AppTestBase {

	/** Logs in from the main page as 张三 and opens 查看通知公告 (the category list) from the welcome page. */
	private Activity openNotices() throws Exception {
		// Reuses the top activity when one exists, so the login starts from whatever page is open;
		// otherwise it launches to the main page first.
		Activity main = host.top()==null ? (Activity)host.launchToMain() : (Activity)host.top();
		logIn(main, "zhangsan", "123456");
		// Waits up to 10 seconds for the greeting, then taps the element with id welcomeNotices on
		// that activity.
		host.tap(Host.element(host.waitFor("欢迎您，张三", 10000), "welcomeNotices"));
		return (Activity)host.waitFor("公司新闻", 10000);
	}

	/** Opens the category's notice list from the category list. */
	private Activity openList(Activity index, String category, String firstTitle) throws Exception {
		host.tap(Host.findText(index, category));
		return (Activity)host.waitFor(firstTitle, 10000);
	}

	/** A finger drags the list from 80% to 20% of the screen's height (up, to load more) or back (down, to refresh). */
	private void drag(Activity activity, boolean up) throws Exception {
		android.view.View root = activity.getWindow().getDecorView();
		// For a window 800 high, top is 160 and bottom is 640, so an upward drag runs from y 640
		// to y 160 at mid-width.
		float x = root.getWidth() / 2f, top = root.getHeight() * 0.2f, bottom = root.getHeight() * 0.8f;
		host.swipe(x, up ? bottom : top, x, up ? top : bottom);
		// Settling lets the scroll, any page request and its animations finish before callers
		// count views.
		host.settle(1000);
	}

	/** Shown records (their links) of the notice list. */
	private static int records(Activity activity) {
		// A one-element array lets the lambda below increase the count, since it cannot assign a
		// local variable.
		int[] count = {0};
		activity.getPageView().traversalChildView(view -> {
			// Only views whose definition id is noticeLink and which are shown are counted, so
			// each record adds one.
			if(view.getElementDefinition()!=null && "noticeLink".equals(view.getElementDefinition().optString("id")) && view.getView().isShown()) count[0]++;
			return false;
		});
		return count[0];
	}

	private static int separators(Activity activity) {
		// Separators sit between records, so 10 records give 9, as the tests assert.
		return activity.getPageView().getChildViewsByType(RecordListSeparator.class, false).size();
	}

	private static String toast() {
		// Null when no toast has appeared yet; otherwise the toast's texts as a list string such
		// as "[再按一次退出]".
		return ShadowToast.getLatestToast()==null ? null : Host.texts(ShadowToast.getLatestToast().getView()).toString();
	}

	@Test
	public void recordOpensOnTopAndBackReturnsThenExits() throws Exception {
		android.hardware.SensorManager sensors = (android.hardware.SensorManager)host.app.getSystemService(android.content.Context.SENSOR_SERVICE);
		// An accelerometer must exist for pages to register a listener; the last assertion checks
		// that all listeners were removed.
		org.robolectric.Shadows.shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER)); //手机的方向传感器
		Activity main = (Activity)host.launchToMain();
		host.back(); //按一次只提示
		assertEquals("[再按一次退出]", toast());
		assertSame(main, host.top());
		Activity list = openList(openNotices(), "公司新闻", "公司召开年度工作会议");
		host.tap(Host.findText(list, "新办公楼正式启用"));
		Activity view = (Activity)host.waitFor("阅读次数：1", 10000); //延迟载入的阅读次数
		// The record page stands above the list, giving two activities on the host's stack.
		assertEquals(2, host.stack.size());
		assertTrue(Host.texts(view).contains("人力资源部  2024-09-26"));

		host.back(); //关闭通知页, 请求解锁
		assertEquals(1, host.stack.size());
		assertSame(list, host.top());
		// Closing the record page requests the unlock of notice 25.
		assertTrue(server.unlocks().contains("/notice/unlock.shtml?id=25"));

		host.back(); //列表页的closeAction转到栏目页
		host.waitFor("行业动态", 10000);
		host.back(); //历史: 欢迎页
		Activity welcome = (Activity)host.waitFor("欢迎您，张三", 10000);
		host.back(); //2秒内按两次退出
		assertSame(welcome, host.top());
		host.back();
		// The second back within two seconds finishes the last page, leaving no top activity.
		assertNull(host.top());
		assertTrue(org.robolectric.Shadows.shadowOf(sensors).getListeners().isEmpty()); //关闭的页面不再监听方向
	}

	@Test
	public void promptOnlyAnswerShowsToastAndLinksStillOpen() throws Exception {
		Activity index = openNotices();
		host.tap(Host.findText(index, "检查更新"));
		host.settle(1000);
		// The message includes the server's current notice count, so the expected text is built
		// from the server's records.
		assertEquals("[已是最新，共 " + server.records("notice").length() + " 条通知]", toast());
		assertSame(index, host.top());
		// The prompt-only answer must not block the category links that follow.
		openList(index, "通知公告", "关于国庆节放假安排的通知");
	}

	/** J6's pull bar turns its arrow past the threshold: the turn ends at its angle and does not start over. */
	@Test
	public void arrowTurnEndsAtItsAngle() throws Exception {
		android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		android.view.View arrow = new android.view.View(activity);
		activity.setContentView(arrow);
		// Turns the view from 0 to 180 degrees over 600 ms; settling 1500 ms outlasts the
		// animation.
		AnimatorUtils.rotation(arrow, 0, 180, 600);
		host.settle(1500);
		assertEquals(180f, arrow.getRotation(), 0);
		// After the turn ends, a rotation set by hand must stay at 90 degrees, which proves the
		// animator did not start over.
		arrow.setRotation(90);
		host.settle(1500);
		assertEquals(90f, arrow.getRotation(), 0);
	}

	@Test
	public void pullToRefreshShowsNewRecord() throws Exception {
		Activity list = openList(openNotices(), "通知公告", "关于国庆节放假安排的通知");
		// The record is added after the list has loaded, so only the refresh can bring it in.
		server.addRecord("notice", new JSONObject("{categoryId:2,title:'新通知到达',department:'办公室',date:'2024-10-01'}"));
		drag(list, false);
		host.waitFor("新通知到达", 10000);
		// After the refresh the first page again holds 10 records, the new one among them.
		assertEquals(10, records(list));
		assertEquals(9, separators(list));
	}

	@Test
	public void listLoadsMorePagesUntilTheLastPageHint() throws Exception {
		Activity index = openNotices();
		Activity list = openList(index, "公司新闻", "公司召开年度工作会议");
		assertEquals(10, records(list));
		assertEquals(9, separators(list));
		drag(list, true);
		drag(list, true);
		// Two upward drags load page 2, giving 20 records.
		assertEquals(20, records(list));
		drag(list, true);
		drag(list, true);
		host.waitFor("没有更多了", 5000);
		// Category 1 holds 25 notices: pages of 10 give 10, 20, then 25 on page 3, after which the
		// last-page hint appears.
		assertEquals(25, records(list));
		assertEquals(24, separators(list));
		assertTrue(server.requests().contains("GET /notice/list.shtml?categoryId=1&mobile.loadMore=noticeBody&page=3"));

		ScrollView[] body = {null};
		// The lambda stores the match and returns true; the not-null test only turns the
		// assignment into a condition that is always true.
		list.getPageView().traversalChildView(view -> view instanceof ScrollView && "noticeBody".equals(view.getElementDefinition().optString("id")) && (body[0] = (ScrollView)view)!=null);
		// At most five downward drags, stopping as soon as scrollY is 0, so the next drag is a
		// refresh rather than a scroll.
		for(int i=0; i<5 && body[0].getScrollY()>0; i++) drag(list, false); //回到顶部
		drag(list, false); //下拉刷新: 末页提示去掉, 又从第2页加载
		assertEquals(10, records(list));
		drag(list, true);
		drag(list, true);
		assertEquals(20, records(list));

		host.back();
		// Back returns to the category list; 行业动态 has no notices and shows 暂无通知.
		Activity empty = openList((Activity)host.waitFor("行业动态", 10000), "行业动态", "暂无通知");
		assertEquals(0, records(empty));
	}

	/** Divisions built on the list page: one without a scroller of its own (pulled up and released), one scrolled to its end while it still shows its loading page. */
	@Test
	public void loadMoreOnDivisionsWithoutScrollerOrStillLoading() throws Exception {
		Activity list = openList(openNotices(), "通知公告", "关于国庆节放假安排的通知");
		// The RecordList's parent serves as the parent of both divisions built below.
		com.ralnoza.androidclient.view.View body = list.getPageView().findChildView(RecordList.class, true).getParentView();
		Division box = new Division(list, new JSONObject("{type:'division',pullToLoadMorePageId:'pullLoadMore'}"), body);
		box.initView(-1);
		box.setPullToRefresh(false); //如选择页对其列表所在的滚动视图
		// Each event is at x 100; y goes from 300 to 200, so the finger pulls up by 100 pixels and
		// lets go.
		for(float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) { //上拉后松开
			box.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, (int)e[0], 100, e[1], 0));
		}
		host.settle(500);
		// Page 2 means exactly one load-more happened.
		assertEquals(2, box.getPage()); //已加载更多

		Division ticker = new Division(list, new JSONObject("{type:'division',styleClass:'ticker',loadingPageId:'pullLoadMore',pullToLoadMorePageId:'pullLoadMore'}"), body);
		ticker.initView(-1);
		ticker.remeasure(); //显示着加载中页面(高于滚动条)时布局
		android.view.View root = list.getWindow().getDecorView();
		// Measuring and laying out the decor view at its own size gives the ticker real bounds
		// before it is touched and scrolled.
		root.measure(android.view.View.MeasureSpec.makeMeasureSpec(root.getWidth(), android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(root.getHeight(), android.view.View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		for(int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) ticker.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		ticker.setScrollY(1000, 0); //仍在加载中, 滚动到底端
		assertTrue(ticker.isLoading() && ticker.getScrollY()>0);
		host.settle(500);
		// The page stays 1 because a division that is still loading does not load more.
		assertEquals(1, ticker.getPage()); //加载中不加载更多
	}

	/** A page answered before login, or for a session the server no longer knows, is not shown to the user from the cache. */
	@Test
	public void cachedPageIsShownOnlyToItsOwner() throws Exception {
		java.util.List<String> shown = new java.util.ArrayList<>(); //显示过的页面
		// A dynamic proxy implements the callbacks and records only the page name of each resumed
		// activity; returning null suits the void methods.
		host.app.registerActivityLifecycleCallbacks((android.app.Application.ActivityLifecycleCallbacks)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{android.app.Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if("onActivityResumed".equals(method.getName())) shown.add(((Activity)args[0]).getPage().getPageDefinition().optString("pageName"));
					return null;
				}));
		host.tap(Host.element(host.launchToMain(), "mainNotices")); //未登录: 登录页面
		logInOnPage(host.waitFor("用户登录", 10000), "zhangsan", "123456");
		host.waitFor("欢迎您，张三", 10000);
		// Clearing after login leaves only the pages resumed by the tap below.
		shown.clear();
		host.tap(Host.element(host.top(), "welcomeNotices"));
		host.waitFor("公司新闻", 10000);
		// Only the index page is resumed, so no copy cached before login was shown.
		assertEquals("[index]", shown.toString());

		// After the restart the cached index belongs to a session the server no longer knows, so
		// the tap must end on the login page.
		host.restartProcess(); //服务器不再认识缓存了栏目页的会话
		host.tap(Host.element(host.launchToMain(), "mainNotices"));
		host.waitFor("用户登录", 10000);
	}

	@Test
	public void welcomeTickerScrollsStopsUnderTheFingerAndMovesOn() throws Exception {
		logIn(host.launchToMain(), "zhangsan", "123456");
		Activity welcome = (Activity)host.waitFor("欢迎您，张三", 10000);
		com.ralnoza.androidclient.view.View[] body = {null}; //向上滚动的最新通知标题
		// Finds the view whose definition has scrollBody true and stops at it.
		welcome.getPageView().traversalChildView(view -> view.getElementDefinition()!=null && view.getElementDefinition().optBoolean("scrollBody") && (body[0] = view)!=null);
		android.view.View ticker = body[0].getView();
		int y = ticker.getScrollY();
		host.settle(1500);
		// The ticker moves on its own within 1.5 seconds.
		assertNotEquals(y, ticker.getScrollY());
		int[] at = new int[2];
		ticker.getLocationInWindow(at);
		// Touches 20 pixels right of and 5 pixels below the ticker's top-left corner in the
		// window.
		host.touch(android.view.MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 5, 0); //手指按住: 停止
		host.settle(100);
		y = ticker.getScrollY();
		host.settle(1000);
		assertEquals(y, ticker.getScrollY());
		// The release is timed 1200 ms after the down event, at time 0.
		host.touch(android.view.MotionEvent.ACTION_UP, at[0] + 20, at[1] + 5, 1200); //松开: 继续滚动
		host.settle(1000);
		assertNotEquals(y, ticker.getScrollY());
	}
}
