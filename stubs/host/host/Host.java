/*
 * Stand-in for the Android host (the phone's system) that the app runs on: Robolectric is the host here, and this
 * class does the system's part of it and no more. It grants the permissions the app asks for (the user's "Allow"),
 * launches the launcher activity the manifest declares, starts the activities the app asks for (right after the main
 * thread's message that asked for one), finishes the ones the app finishes, hands results back, and lets the app's
 * threads and main looper run. Its shared storage is the phone's internal (emulated) storage with a media store
 * (MediaStoreProvider); other apps are installed as tests ask.
 * Like a phone it has a default notification sound, its display's frames come as the clock advances, and a started
 * activity's window shows (to the user and the tests) once its first frame has laid it out.
 * It also reads what a screen shows (its visible texts) and draws a screen into a PNG.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Host {
	public final Application app;
	/** the task's activities, the top one last */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** what the app asked other apps to do (dialer, SMS, viewers, installer, camera), for the tests to look at */
	public final List<Intent> outside = new ArrayList<>();
	/** the app's services the host has started, by class name */
	private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

	public Host() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.INTERNET, Manifest.permission.CAMERA);
		Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY); //系统的媒体库
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageEmulated(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile(), true); //内部存储
		shadowOf(app.getPackageManager()).addPackage("com.android.providers.downloads"); //系统的下载管理器
		org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowDownloadManager.class, "queueCounter", 0L); //下载id是下载库的行号, 从1开始
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0)); //手机的默认通知声音
		org.robolectric.shadows.ShadowChoreographer.setPaused(true); //显示器的帧随时钟而来(每15毫秒): 动画随时间进行, 不在一次空闲中跑完
	}

	/** The system's download manager does the downloads the app enqueued: fetches each into its destination, marks it successful and broadcasts its completion. */
	public void completeDownloads() throws Exception {
		android.app.DownloadManager manager = (android.app.DownloadManager)app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		try(android.database.Cursor cursor = manager.query(new android.app.DownloadManager.Query())) {
			while(cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
				org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
				if(request.getStatus()==android.app.DownloadManager.STATUS_SUCCESSFUL) continue;
				try(java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream()) {
					java.nio.file.Files.copy(in, new File(request.getDestination().getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
				app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
			}
		}
		settle(500);
	}

	/** Installs another app (e.g. a camera or a file viewer) whose activity answers intents the filter matches. */
	public void installApp(String packageName, android.content.IntentFilter filter) throws Exception {
		android.content.ComponentName component = new android.content.ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** A tap on the app's icon: the launcher activity of the manifest. */
	public Activity launch() throws Exception {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle(500);
		return top();
	}

	/** Launches the app and goes as a user does from the launch page, through the pilot pages on a first run, to the main page. */
	public Activity launchToMain() throws Exception {
		launch();
		long end = System.currentTimeMillis() + 30000;
		while(System.currentTimeMillis() < end) {
			settle(200);
			Activity top = top();
			if(!(top instanceof com.ralnoza.androidclient.Activity) || ((com.ralnoza.androidclient.Activity)top).getPage()==null) continue;
			String pageName = ((com.ralnoza.androidclient.Activity)top).getPage().getPageDefinition().optString("pageName");
			if("pilot".equals(pageName)) swipePilot();
			else if(!"launch".equals(pageName)) return top;
		}
		throw new AssertionError("the main page did not show");
	}

	/** A user swipes through the pilot pages and past the last one. */
	public void swipePilot() throws Exception {
		Activity top = top();
		View root = top.getWindow().getDecorView();
		int w = root.getWidth(), h = root.getHeight();
		com.ralnoza.androidclient.view.ViewPager pager = (com.ralnoza.androidclient.view.ViewPager)((com.ralnoza.androidclient.Activity)top).getPageView().findChildView(com.ralnoza.androidclient.view.ViewPager.class, true);
		for(int i=0; i<4 && pager.getCurrentPageIndex() < pager.getChildViews().size() - 1; i++) { //快速滑动翻页
			swipe(w * 0.8f, h / 2f, w * 0.1f, h / 2f, 24);
			settle(800);
		}
		swipe(w * 0.8f, h / 2f, w * 0.1f, h / 2f); //在最后一页再次滑动进入应用
		settle(800);
	}

	/** The app's process ends (its activities are gone) and starts again: Application.onCreate runs anew. */
	public void restartProcess() throws Exception {
		for(int i=stack.size()-1; i>=0; i--) {
			stack.get(i).get().finish();
			stack.get(i).pause().stop().destroy();
		}
		stack.clear();
		while(shadowOf(app).getNextStartedActivity()!=null);
		com.ralnoza.androidclient.util.Environment.histories.clear(); //新进程的静态数据
		app.onCreate();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		if(!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(controller);
		View window = controller.get().getWindow().getDecorView();
		for(int i=0; i<100 && window.getWidth()==0 && !controller.get().isFinishing(); i++) { //如手机, 窗口画出第一帧(已有大小)后才显示给用户
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
	}

	/** Lets the app run for about ms milliseconds of real and looper time, doing the host's part meanwhile. */
	public void settle(long ms) throws Exception {
		for(long looperTime=0; looperTime<ms; looperTime+=50) { //主线程时间前进ms毫秒
			long until = android.os.SystemClock.uptimeMillis() + 50;
			boolean changed = false;
			org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
			for(;;) { //逐条处理主线程的消息, 应用要启动的activity随即启动, 如手机; 没有到时的消息时时钟前进(显示器的帧随之而来)
				Duration next = looper.getNextScheduledTaskTime();
				long now = android.os.SystemClock.uptimeMillis();
				if(!next.isZero() && next.toMillis()<=now) {
					looper.runOneTask();
					changed |= startRequested();
					if(!next.equals(looper.getNextScheduledTaskTime()) || now!=android.os.SystemClock.uptimeMillis()) continue;
				}
				if(now>=until) break;
				org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(next.isZero() || next.toMillis()<=now ? 1 : Math.min(next.toMillis(), until) - now));
			}
			Intent next;
			while((next = shadowOf(app).getNextStartedService())!=null) startService(next);
			if(top()!=null) createSurfaces(top().getWindow().getDecorView());
			for(int i=stack.size()-1; i>=0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				Activity activity = controller.get();
				if(!activity.isFinishing()) continue;
				stack.remove(i);
				ShadowActivity shadow = shadowOf(activity);
				if(i>0 && i==stack.size()) { //结果交回打开它的activity (只有用startActivityForResult打开的才有)
					try {
						shadowOf(stack.get(i - 1).get()).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
					}
					catch(RuntimeException notForResult) {
					}
				}
				if(i==stack.size()) controller.pause().stop(); //下面的activity已经暂停、停止, 不再暂停一次
				controller.destroy();
				if(i==stack.size() && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
				changed = true;
			}
			markTaskRoot();
			Thread.sleep(changed ? 1 : 10); //应用的线程同时运行
		}
	}

	/** Starts the activities the app asked for; other apps' requests are kept for the tests. True when one started. */
	private boolean startRequested() throws Exception {
		boolean started = false;
		for(Intent next; (next = shadowOf(app).getNextStartedActivity())!=null;) {
			if(next.getComponent()==null || !next.getComponent().getPackageName().equals(app.getPackageName())) { //其它应用的请求由测试查看
				outside.add(next);
				continue;
			}
			start(next);
			started = true;
		}
		return started;
	}

	/** As the system does: the lowest activity of the task that is not finishing is the task's root (Activity.isTaskRoot). */
	private void markTaskRoot() {
		boolean below = false;
		for(ActivityController<? extends Activity> controller : stack) {
			shadowOf(controller.get()).setIsTaskRoot(!below);
			below |= !controller.get().isFinishing();
		}
	}

	/** Starts a service the app asked for: created once, then onStartCommand for each start, as the system does. */
	@SuppressWarnings("unchecked")
	public void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		if(!services.containsKey(name)) services.put(name, Robolectric.buildService((Class<? extends android.app.Service>)Class.forName(name), intent).create());
		services.get(name).withIntent(intent).startCommand(0, services.size());
	}

	/** Settles until the top activity shows the given text, or fails after timeoutMs. */
	public Activity waitFor(String text, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while(System.currentTimeMillis() < end) {
			settle(100);
			if(top()!=null && texts(top()).contains(text)) {
				settle(50); //显示器画出下一帧后用户才看到
				return top();
			}
		}
		throw new AssertionError("'" + text + "' not shown; the screen shows " + (top()==null ? "nothing" : texts(top())));
	}

	private final java.util.Set<View> surfaces = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());

	/** The system gives each SurfaceView attached to the window its surface once (surfaceCreated); Robolectric's holder never does. */
	private void createSurfaces(View view) {
		if(view instanceof android.view.SurfaceView && view.isAttachedToWindow() && surfaces.add(view)) {
			org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView)view).getFakeSurfaceHolder();
			for(android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
		}
		for(int i=0; view instanceof ViewGroup && i<((ViewGroup)view).getChildCount(); i++) createSurfaces(((ViewGroup)view).getChildAt(i));
	}

	/**
	 * The web engine loads a resource of the page a WebView shows (src relative to the page's base URL), as Chromium does
	 * on its IO thread: it asks the page's WebViewClient (shouldInterceptRequest), then reads the answer to its end.
	 * Returns null when the client leaves the request to the engine (this host has no network of its own).
	 */
	public static byte[] webResource(final android.webkit.WebView webView, final String src) throws Exception {
		final Object[] result = new Object[1];
		Thread io = new Thread(() -> {
			try {
				android.webkit.WebResourceResponse response = webResponse(webView, src);
				if(response==null || response.getData()==null) return;
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for(int n; (n = response.getData().read(buffer))!=-1;) bytes.write(buffer, 0, n);
				result[0] = bytes.toByteArray();
			}
			catch(Exception e) {
				result[0] = e;
			}
		});
		io.start();
		io.join(30000);
		if(result[0] instanceof Exception) throw (Exception)result[0];
		return (byte[])result[0];
	}

	/** The page's WebViewClient's answer to the engine's request for a resource of the page (src relative to the page's base URL). */
	public static android.webkit.WebResourceResponse webResponse(final android.webkit.WebView webView, String src) throws Exception {
		final android.net.Uri url = android.net.Uri.parse(new java.net.URL(new java.net.URL(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl), src).toString());
		final android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
			public android.net.Uri getUrl() { return url; }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
		};
		return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
	}

	/** The texts the screen shows, in drawing order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	/** The texts a view shows (e.g. a toast's view), in drawing order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if(view.getVisibility()!=View.VISIBLE) return;
		if(view instanceof TextView) {
			CharSequence text = ((TextView)view).getText();
			if(text!=null && text.length()>0) texts.add(text.toString());
		}
		if(view instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup)view).getChildCount(); i++) collect(((ViewGroup)view).getChildAt(i), texts);
		}
	}

	/** Finds the first shown android TextView with the text. */
	public static TextView findText(Activity activity, String text) {
		List<View> views = new ArrayList<>();
		find(activity.getWindow().getDecorView(), text, views);
		return views.isEmpty() ? null : (TextView)views.get(0);
	}

	private static void find(View view, String text, List<View> found) {
		if(view.getVisibility()!=View.VISIBLE) return;
		if(view instanceof TextView && text.equals(String.valueOf(((TextView)view).getText()))) found.add(view);
		if(view instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup)view).getChildCount(); i++) find(((ViewGroup)view).getChildAt(i), text, found);
		}
	}

	/** The shown view of the page element with the given element id, or null. */
	public static View element(Activity activity, final String id) {
		final View[] found = new View[1];
		((com.ralnoza.androidclient.Activity)activity).getPageView().traversalChildView(view -> {
			if(found[0]==null && view.getElementDefinition()!=null && id.equals(view.getElementDefinition().optString("id"))) found[0] = view.getView();
			return found[0]!=null;
		});
		return found[0];
	}

	/** A user taps into the text box inside the view (or the box itself), clears it and types the text key by key. */
	public void type(View view, String text) throws Exception {
		android.widget.EditText box = view instanceof android.widget.EditText ? (android.widget.EditText)view : findEditText(view);
		box.requestFocus();
		box.setText("");
		for(char c : text.toCharArray()) box.append(String.valueOf(c));
		settle(100);
	}

	private static android.widget.EditText findEditText(View view) {
		if(view instanceof android.widget.EditText) return (android.widget.EditText)view;
		for(int i=0; view instanceof ViewGroup && i<((ViewGroup)view).getChildCount(); i++) {
			android.widget.EditText box = findEditText(((ViewGroup)view).getChildAt(i));
			if(box!=null) return box;
		}
		return null;
	}

	/** A finger's tap on the middle of a view. */
	public void tap(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y, 0);
		touch(MotionEvent.ACTION_UP, x, y, 80);
		settle(300);
	}

	/** A finger's tap on a point of the window (pixels). */
	public void tapAt(float x, float y) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x, y, 0);
		touch(MotionEvent.ACTION_UP, x, y, 80);
		settle(300);
	}

	/** A finger's slow drag from one point of the screen to another. */
	public void swipe(float x1, float y1, float x2, float y2) throws Exception {
		swipe(x1, y1, x2, y2, 4);
	}

	/** A finger's move from one point to another, stepPx pixels an event: about 4 for a slow drag, 24 for a quick flick. */
	public void swipe(float x1, float y1, float x2, float y2, int stepPx) throws Exception {
		int steps = (int)Math.max(2, Math.hypot(x2 - x1, y2 - y1) / stepPx);
		touch(MotionEvent.ACTION_DOWN, x1, y1, 0);
		for(int i=1; i<=steps; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, i * 8);
		touch(MotionEvent.ACTION_UP, x2, y2, steps * 8 + 8);
	}

	/** Two fingers on the middle of a view move apart (or together) horizontally, from one distance to another. */
	public void pinch(View view, float fromDistance, float toDistance) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		frame();
		downTime = android.os.SystemClock.uptimeMillis();
		touch2(MotionEvent.ACTION_DOWN, 1, x, y, fromDistance, 0);
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromDistance, 8);
		for(int i=1; i<=10; i++) touch2(MotionEvent.ACTION_MOVE, 2, x, y, fromDistance + (toDistance - fromDistance) * i / 10, 8 + i * 16);
		touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toDistance, 184);
		touch2(MotionEvent.ACTION_UP, 1, x, y, toDistance, 192);
		settle(300);
	}

	private void touch2(int action, int pointers, float x, float y, float distance, long after) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for(int i=0; i<pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i==0 ? -distance : distance) / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8));
		MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		top().getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	private long downTime;

	/** One event of a finger on a point of the window: down, move or up, after ms since the finger went down. */
	public void touch(int action, float x, float y, long after) {
		if(action==MotionEvent.ACTION_DOWN) {
			downTime = android.os.SystemClock.uptimeMillis();
			frame();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action==MotionEvent.ACTION_DOWN ? 0 : 8));
		MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, x, y, 0);
		top().getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** The display draws a frame of the window, as it does between a user's gestures (scrollers finish their moves). */
	public void frame() {
		draw(top());
	}

	/** The Home key: the app goes to the background (its top activity pauses and stops). */
	public void home() throws Exception {
		stack.get(stack.size() - 1).pause().stop();
		settle(300);
	}

	/** The Back key. */
	public void back() throws Exception {
		markTaskRoot();
		top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		settle(500);
	}

	/** Draws the screen into a bitmap. */
	public static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		return bitmap;
	}

	/** Draws the screen into a PNG file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		Bitmap bitmap = draw(activity);
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
