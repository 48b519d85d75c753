/*
 * Sends HTTP requests to the server and keeps JSON, text and binary responses in an on-disk cache
 * keyed by the MD5 of the URL and tagged with the logged-in user. It also keeps the session:
 * cookies are replayed by hand and a DES key is taken from response headers. openRequest, submit
 * and postData each build a Request and pass it to execute. execute runs the Request on the thread
 * pool, or on a worker thread while the calling thread runs the queued callbacks. Request.run
 * calls fetch, which follows redirects through connect, and then receive, which streams the body,
 * writes the cache and reports results through fire. fire decides which thread runs each
 * DataServiceCallback method.
 */
package com.ralnoza.androidclient.services;

import android.os.Looper;
import android.util.Log;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.DesUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.HttpUtils.HttpResponse;
import com.ralnoza.androidclient.util.Md5Utils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 数据服务: 向服务器请求数据, 缓存响应, 保持会话(cookie、DES密钥)
 *
 */
public class DataService {
	/**
	 * A sentinel that is never run; the drain loop in execute compares against it by identity to
	 * know the worker has finished.
	 */
	private static final FutureTask<Object> END = new FutureTask<Object>(new Runnable() { public void run() {} }, null); //同步请求结束标记
	private AndroidClient androidClient;
	/**
	 * connect reads cookies from this manager and writes them back on every hop. With a null store
	 * the manager uses its default in-memory store, so cookies last only as long as this service.
	 */
	private CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL); //会话cookie
	private String desKey; //会话DES密钥(已解密)
	/**
	 * Set by logout and cleared in connect after the next response's headers have been stored.
	 */
	private boolean logout; //已注销, cookie保留到注销请求应答后清除
	private ThreadPool threadPool = new ThreadPool(20, 1, 60000); //异步请求线程池
	
	/**
	 * 响应数据类型
	 */
	public enum ResponseDataType { JSON, TEXT, BINARY }
	
	public DataService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 打开请求
	 * @param url 完整URL, 或以/开头的路径(前面加serverURL)
	 * @param type 响应数据类型
	 * @param async false: 返回前所有回调已执行
	 * @param refresh true: 不使用缓存, 从服务器获取
	 * @param cacheResponse true: 缓存响应, 同时允许从缓存读取
	 * @param rangeStart 字节范围开始, 0,0表示全部
	 * @param rangeEnd 字节范围结束, 0表示到结尾
	 * @param callback
	 * @throws Exception
	 */
	public void openRequest(String url, ResponseDataType type, boolean async, boolean refresh, boolean cacheResponse, long rangeStart, long rangeEnd, DataServiceCallback callback) throws Exception {
		Request request = new Request(url, type, "GET", null, null, false, callback);
		// Ranged requests are never cached and never read from cache. For example, rangeStart 100
		// forces cacheResponse to false even if the caller asked for caching.
		request.cacheResponse = cacheResponse && rangeStart==0 && rangeEnd==0;
		if(rangeStart>0 || rangeEnd>0) {
			// Example: (100, 0) gives "bytes=100-", (100, 199) gives "bytes=100-199" and (0, 199)
			// gives "bytes=0-199".
			request.range = "bytes=" + rangeStart + "-" + (rangeEnd>0 ? "" + rangeEnd : "");
		}
		//缓存命中: 在当前线程中回调, 然后在后台检查数据是否有更新, 其回调在主线程中执行
		if(!refresh && request.cacheResponse && request.readCache()) {
			if(request.revalidating) {
				request.callbackOnMainThread = true;
				// An expired entry is rechecked in the background whatever async says. The later
				// onDataUpdated and onEnd callbacks run on the main thread.
				execute(request, true);
			}
			else {
				// For a fresh cache hit, no request is made, and onEnd is fired at once with a
				// null response and every flag false.
				request.fire("onEnd", null, false, false, false);
			}
			return;
		}
		execute(request, async);
	}
	
	/**
	 * 提交表单(异步, 不缓存), 响应为JSON时回调onDataDownloaded, 否则作为文件
	 * @param url
	 * @param httpMethod GET时没有请求体, 其他按POST提交
	 * @param externalFile 文件保存到Environment.externalFilePath
	 * @param params
	 * @param callback
	 * @throws Exception
	 */
	public void submit(String url, String httpMethod, boolean externalFile, List<NameValuePair> params, DataServiceCallback callback) throws Exception {
		// Any method other than GET (compared case-insensitively) is sent as POST. The response
		// type is left null, so receive chooses between JSON and file from the Content-Type.
		boolean isGet = "GET".equalsIgnoreCase(httpMethod);
		execute(new Request(url, null, isGet ? "GET" : "POST", isGet ? null : HttpUtils.encodeParameters(params).getBytes("utf-8"), "application/x-www-form-urlencoded; charset=utf-8", externalFile, callback), true);
	}
	
	/**
	 * 提交二进制数据(异步), 响应文本通过onDataDownloaded返回
	 * @param url
	 * @param data
	 * @param length
	 * @param callback
	 * @throws Exception
	 */
	public void postData(String url, byte[] data, int length, DataServiceCallback callback) throws Exception {
		// Copies the first length bytes so the caller may reuse its buffer while the request is
		// pending.
		execute(new Request(url, ResponseDataType.TEXT, "POST", Arrays.copyOf(data, length), "application/octet-stream", false, callback), true);
	}
	
	/**
	 * 注销: 清除DES密钥, cookie和会话ID在随后的注销请求应答后清除(服务器才能结束会话)
	 * @throws Exception
	 */
	public void logout() throws Exception {
		// Cookies are deliberately kept here; connect clears them only after the next response, so
		// that request still carries the session.
		logout = true;
		desKey = null;
	}
	
	/**
	 * 获取会话ID(JSESSIONID), 没有会话时返回null
	 * @return
	 */
	public String getSessionId() {
		for(HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
			if("JSESSIONID".equalsIgnoreCase(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 获取会话DES密钥, 由服务器通过响应头mobile.desKey发送(用设备ID后8位加密)
	 * @return
	 */
	public String getDesKey() {
		return desKey;
	}
	
	/**
	 * 获取本地加密密钥: md5(设备ID+登录名+用途)分成4个8位密钥, 没有登录时返回null
	 * @param purpose
	 * @return
	 * @throws Exception
	 */
	public String[] getEncryptKeys(String purpose) throws Exception {
		String loginName = getOwner();
		if(loginName==null) {
			return null;
		}
		String md5 = Md5Utils.md5Encrypt(Environment.deviceId + loginName + purpose);
		// Splits the first 32 characters of the digest into four consecutive 8-character keys; the
		// result depends on device, user and purpose together.
		return new String[]{md5.substring(0, 8), md5.substring(8, 16), md5.substring(16, 24), md5.substring(24, 32)};
	}
	
	/**
	 * 获取已缓存的文件, 没有缓存时返回null
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public AssetFile getCachedFile(String url) throws Exception {
		AssetFile file = getCacheFile(url, ResponseDataType.BINARY);
		// Returns null when the cached file belongs to another user, as well as when it does not
		// exist.
		return file.exists() && isOwner(file) ? file : null;
	}
	
	/**
	 * 缓存文件: JSON/TEXT在assembly目录, 二进制文件在temporary目录, 文件名为md5(url)
	 */
	private AssetFile getCacheFile(String url, ResponseDataType type) throws Exception {
		// JSON and TEXT share the assembly directory, so one URL read as both types maps to the
		// same file.
		return new AssetFile((type==ResponseDataType.BINARY ? AndroidClient.DIRECTORY_TEMPORARY : AndroidClient.DIRECTORY_ASSEMBLY) + "/" + Md5Utils.md5Encrypt(url), Environment.resources, Environment.cachePath);
	}
	
	/**
	 * 缓存文件是否属于当前用户(都没有用户也算)
	 */
	private boolean isOwner(AssetFile file) {
		// A file with no owner matches only when nobody is logged in, and an owned file matches
		// only that login name.
		return file.getOwner()==null ? getOwner()==null : file.getOwner().equals(getOwner());
	}
	
	/**
	 * 当前用户
	 */
	private String getOwner() {
		return ServiceFactory.getSessionService().getLoginName();
	}
	
	/**
	 * 执行请求
	 * @param request
	 * @param async
	 * @throws Exception
	 */
	private void execute(final Request request, boolean async) throws Exception {
		// Returns at once; callbacks then run on the pool thread, unless callbackOnMainThread
		// routes them to the main thread.
		if(async) {
			threadPool.execute(new ThreadPool.Task() {
				public void process() {
					request.run();
				}
			});
			return;
		}
		//同步请求: 网络在工作线程中访问(主线程不允许), 回调交回调用线程执行
		request.callerThread = Thread.currentThread();
		request.callbackQueue = new LinkedBlockingQueue<FutureTask<Object>>();
		new Thread() {
			public void run() {
				try {
					request.run();
				}
				finally {
					// END is added even if run throws, so the caller's loop below always ends.
					request.callbackQueue.add(END);
				}
			}
		}.start();
		// The caller blocks here and runs each callback the worker queues. The worker waits on
		// task.get until that callback has run, so callbacks execute in order on the caller's
		// thread.
		for(FutureTask<Object> task = request.callbackQueue.take(); task!=END; task = request.callbackQueue.take()) {
			task.run();
		}
	}
	
	/**
	 * 请求
	 */
	private class Request {
		private String url; //请求的URL, 也是缓存的键
		/**
		 * submit passes null; openRequest and postData always set a type.
		 */
		private ResponseDataType type; //null: 按Content-Type区分JSON和文件(submit)
		private String method;
		private byte[] body; //请求体
		private String bodyType; //请求体类型
		private boolean externalFile; //文件保存到外部文件目录
		private DataServiceCallback callback;
		private boolean cacheResponse;
		private String range; //Range请求头
		/**
		 * Set by readCache from the cache file's expiry. While set, progress callbacks and failure
		 * reporting are suppressed, and If-Modified-Since is sent.
		 */
		private boolean revalidating; //检查缓存的数据是否有更新
		private long ifModifiedSince; //缓存的Last-Modified
		private String cachedText; //缓存的文本
		private HttpResponse response;
		private boolean redirected;
		private Thread callerThread; //同步请求的调用线程
		private BlockingQueue<FutureTask<Object>> callbackQueue; //同步请求的回调队列
		private boolean callbackOnMainThread; //回调交给主线程执行
		
		public Request(String url, ResponseDataType type, String method, byte[] body, String bodyType, boolean externalFile, DataServiceCallback callback) {
			this.url = url;
			this.type = type;
			this.method = method;
			this.body = body;
			this.bodyType = bodyType;
			this.externalFile = externalFile;
			// A bare DataServiceCallback does nothing and returns defaults, so fire never has to
			// test for a null callback.
			this.callback = (callback==null ? new DataServiceCallback() : callback);
		}
		
		/**
		 * 从缓存读取, 命中时回调并返回true
		 */
		private boolean readCache() {
			try {
				AssetFile file = getCacheFile(url, type);
				// An entry owned by another user counts as a miss, and openRequest then goes to
				// the network.
				if(!file.exists() || !isOwner(file)) {
					return false;
				}
				Object data = file;
				if(type!=ResponseDataType.BINARY) {
					cachedText = file.readString("utf-8");
					data = (type==ResponseDataType.JSON ? parseJSON(cachedText) : cachedText);
				}
				revalidating = file.isExpire();
				ifModifiedSince = file.lastModified();
				//缓存中记录的是重定向后的URL
				String finalUrl = (file.getCustomAttribute()==null ? url : file.getCustomAttribute());
				if(data==file) {
					fire("onFileDownloaded", finalUrl, file, file.getOwner(), true, null);
				}
				else {
					fire("onDataDownloaded", finalUrl, data, file.getOwner(), true);
				}
				return true;
			}
			catch(Throwable e) {
				Log.e("DataService", "read cache " + url, e);
				return false;
			}
		}
		
		/**
		 * 执行请求, 失败时回调onFailed, 最后回调onEnd
		 */
		public void run() {
			boolean failed = false;
			boolean canceled = false;
			try {
				// fetch returns false only when onResponsing asks to cancel.
				canceled = !fetch();
			}
			catch(Throwable e) {
				Log.w("DataService", url, e);
				if(!revalidating) { //后台检查更新失败时不提示
					failed = true;
					// The message is picked in this order: a JSONException means bad data format;
					// otherwise a received non-2xx status is reported with its code; otherwise it
					// is a connection failure. For example, a 404 throws in fetch with response
					// set, so the message carries 404.
					String error = e instanceof JSONException ? "数据格式错误" : (response!=null && response.getStatusCode()/100!=2 ? "服务器错误：" + response.getStatusCode() : "网络连接失败");
					Boolean handled = (Boolean)fire("onFailed", response, error);
					// fire returns null when the callback itself threw, and that case also shows
					// the toast.
					if(handled==null || !handled) {
						androidClient.showToast(error);
					}
				}
			}
			// onEnd always fires last, after success, cancellation or failure. failed stays false
			// for background revalidation errors.
			fire("onEnd", response, redirected, failed, canceled);
		}
		
		/**
		 * 发送请求(跟随重定向)并接收响应, 取消时返回false
		 */
		private boolean fetch() throws Exception {
			String requestUrl = url;
			String method = this.method;
			byte[] body = this.body;
			HttpURLConnection connection;
			for(;;) {
				// Reset before each connect, so that if connect throws, run sees no response and
				// reports a connection failure rather than a stale status.
				response = null;
				connection = connect(requestUrl, method, body);
				response = new HttpResponse(connection);
				String location = connection.getHeaderField("Location");
				// The loop ends on any non-3xx status, or on a 3xx that has no Location header.
				if(response.getStatusCode()/100!=3 || location==null) {
					break;
				}
				connection.disconnect();
				location = new URL(connection.getURL(), location).toString();
				String redirectUrl = (String)fire("onRedirect", response, location);
				// The callback may substitute another target; returning null, including when the
				// callback threw, keeps the Location.
				requestUrl = (redirectUrl==null ? location : redirectUrl);
				redirected = true;
				// After a redirect the request is always repeated as a GET with no body.
				method = "GET";
				body = null;
			}
			try {
				// The cached data was already delivered, so nothing more is reported apart from
				// onEnd.
				if(revalidating && response.getStatusCode()==HttpURLConnection.HTTP_NOT_MODIFIED) { //缓存数据没有修改
					return true;
				}
				if(response.getStatusCode()/100!=2) {
					throw new IOException("HTTP " + response.getStatusCode());
				}
				//重定向后的URL, 本服务器的地址改为路径
				if(redirected && requestUrl.startsWith(Environment.serverURL + "/")) {
					requestUrl = requestUrl.substring(Environment.serverURL.length());
				}
				return receive(connection, redirected ? requestUrl : url);
			}
			finally {
				// The connection is released only after receive has consumed the body.
				connection.disconnect();
			}
		}
		
		/**
		 * 建立连接, 发送请求头和请求体, 保存cookie和会话密钥
		 */
		private HttpURLConnection connect(String requestUrl, String method, byte[] body) throws Exception {
			URL httpUrl = new URL(requestUrl.startsWith("/") ? Environment.serverURL + requestUrl : requestUrl);
			HttpURLConnection connection = (HttpURLConnection)httpUrl.openConnection();
			// Redirects are followed by fetch, so each hop's cookies and session key pass through
			// connect and onRedirect can change the target.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod(method);
			connection.setRequestProperty("mobile.deviceId", Environment.deviceId);
			connection.setRequestProperty("mobile.appType", Environment.appType);
			connection.setRequestProperty("mobile.appVersion", Environment.appVersion);
			StringBuilder cookies = new StringBuilder();
			// The manager returns the stored cookies as request-header values, which are joined
			// with "; " into one Cookie header.
			for(List<String> values : cookieManager.get(httpUrl.toURI(), new HashMap<String, List<String>>()).values()) {
				for(String cookie : values) {
					cookies.append(cookies.length()==0 ? "" : "; ").append(cookie);
				}
			}
			if(cookies.length()>0) {
				connection.setRequestProperty("Cookie", cookies.toString());
			}
			if(range!=null) {
				connection.setRequestProperty("Range", range);
			}
			if(revalidating && ifModifiedSince>0) {
				connection.setIfModifiedSince(ifModifiedSince);
			}
			if(body!=null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", bodyType);
				// The body is sent with a fixed length, so the full request is not buffered a
				// second time.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(body);
				outputStream.close();
			}
			// getHeaderFields sends the request and reads the response headers. Storing them
			// before the logout check means cookies set by the logout response are removed as
			// well.
			cookieManager.put(httpUrl.toURI(), connection.getHeaderFields());
			if(logout) { //注销请求已应答
				logout = false;
				cookieManager.getCookieStore().removeAll();
			}
			String key = connection.getHeaderField("mobile.desKey");
			if(key!=null) { //会话密钥, 用设备ID后8位加密
				// The key is decrypted with the last 8 characters of the device ID.
				desKey = DesUtils.desDecrypt(key, Environment.deviceId.substring(Environment.deviceId.length() - 8), "utf-8", "DES");
			}
			return connection;
		}
		
		/**
		 * 接收响应数据, 保存缓存, 回调
		 */
		private boolean receive(HttpURLConnection connection, String finalUrl) throws Exception {
			// BINARY is always a file. With a null type (submit), anything whose Content-Type is
			// missing or lacks "json" is a file. TEXT and JSON are always read into memory.
			boolean isFile = type==ResponseDataType.BINARY || (type==null && (response.getContentType()==null || response.getContentType().indexOf("json")==-1));
			// The name is taken first from Content-Disposition, then from the mobile.fileName
			// query parameter of the original url, then from the last path segment of the final
			// URL; for example, ".../files/a.pdf" gives "a.pdf".
			String fileName = HttpUtils.getFileName(connection.getHeaderField("Content-Disposition"));
			if(fileName==null) {
				fileName = StringUtils.getQueryParameter(url, "mobile.fileName");
			}
			if(fileName==null) {
				fileName = connection.getURL().getPath().substring(connection.getURL().getPath().lastIndexOf('/') + 1);
			}
			// The nanoTime suffix keeps concurrent downloads of one URL from sharing a temp file.
			String tempName = Md5Utils.md5Encrypt(url) + "_" + System.nanoTime();
			String externalPath = null;
			AssetFile file = null;
			OutputStream outputStream;
			if(!isFile) {
				outputStream = new ByteArrayOutputStream();
			}
			else if(externalFile) {
				externalPath = Environment.externalFilePath + fileName;
				outputStream = new FileOutputStream(externalPath);
			}
			else { //缓存的文件先写入临时文件, 完成后改名; 不缓存的写入媒体缓存目录
				file = new AssetFile(cacheResponse ? Environment.cachePath + "/" + AndroidClient.DIRECTORY_TEMPORARY + "/" + tempName : Environment.mediaCachePath + tempName);
				outputStream = file.getOutputStream();
			}
			int contentLength = connection.getContentLength();
			if(!revalidating) {
				fire("onResponseStart", response, contentLength);
			}
			boolean completed = false;
			InputStream inputStream = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int received = 0;
				long start = System.currentTimeMillis();
				for(int len = inputStream.read(buffer); len!=-1; len = inputStream.read(buffer)) {
					outputStream.write(buffer, 0, len);
					received += len;
					if(revalidating) continue;
					// Bytes per second since the start; 1000L keeps the product in long, and
					// max(1, ...) avoids dividing by zero. For example, 8192 bytes after 0 ms
					// gives 8192000.
					int speed = (int)(received * 1000L / Math.max(1, System.currentTimeMillis() - start));
					Boolean go = (Boolean)fire("onResponsing", response, buffer, len, contentLength, received, speed);
					if(go!=null && !go) { //取消
						// The finally block below then deletes the partial file, because completed
						// is still false.
						return false;
					}
				}
				completed = true;
			}
			finally {
				inputStream.close();
				outputStream.close();
				if(!completed) { //删除不完整的文件
					if(file!=null) file.delete();
					if(externalPath!=null) new File(externalPath).delete();
				}
			}
			String owner = getOwner();
			// External files are not cached and get no file properties; the caller receives only
			// the path.
			if(externalPath!=null) {
				fire("onResponseComplete", response);
				fire("onExternalFileDownloaded", finalUrl, externalPath, owner, response);
				return true;
			}
			Object data = file;
			if(!isFile) {
				// The charset comes from the response Content-Type.
				String text = new String(((ByteArrayOutputStream)outputStream).toByteArray(), HttpUtils.getCharset(connection.getContentType()));
				data = (type==ResponseDataType.TEXT ? text : parseJSON(text));
				// JSON is parsed before this check, so invalid data still fails; an unchanged body
				// ends quietly with no update callback and nothing written.
				if(revalidating && text.equals(cachedText)) { //数据没有变化
					return true;
				}
				if(cacheResponse) {
					file = new AssetFile(Environment.cachePath + "/" + AndroidClient.DIRECTORY_ASSEMBLY + "/" + tempName);
					// The text is written back as UTF-8 so that readCache, which always reads
					// UTF-8, gets the same text whatever charset the server used.
					byte[] bytes = text.getBytes("utf-8");
					OutputStream fileOutputStream = file.getOutputStream();
					fileOutputStream.write(bytes, 0, bytes.length);
					fileOutputStream.close();
				}
			}
			if(file!=null) {
				file.setFileProperties(connection.getLastModified(), getExpire(connection), fileName, response.getContentType(), owner, finalUrl);
				if(cacheResponse) {
					// Properties are set before the rename, so the entry becomes visible under its
					// MD5 name with owner, expiry and final URL already recorded. Uncached
					// binaries stay under their temporary name in the media cache.
					file.renameTo(getCacheFile(url, type));
				}
			}
			if(revalidating) {
				// A background update reports only onDataUpdated, not onResponseComplete or the
				// downloaded callbacks.
				fire("onDataUpdated", finalUrl, data, owner);
				return true;
			}
			fire("onResponseComplete", response);
			if(isFile) {
				fire("onFileDownloaded", finalUrl, file, owner, false, response);
			}
			else {
				fire("onDataDownloaded", finalUrl, data, owner, false);
			}
			return true;
		}
		
		/**
		 * 缓存有效期: 带mobile.modified的数据不变; 其次Cache-Control的max-age、Expires; 否则JSON/TEXT每次检查更新, 二进制文件不过期
		 */
		private long getExpire(HttpURLConnection connection) throws Exception {
			if(url.indexOf("mobile.modified=")!=-1) {
				return Long.MAX_VALUE;
			}
			String cacheControl = connection.getHeaderField("Cache-Control");
			int index = (cacheControl==null ? -1 : cacheControl.indexOf("max-age="));
			if(index!=-1) {
				// Example: "public, max-age=600" gives the text "600", so expiry is now plus
				// 600000 ms. A value that cannot be parsed becomes 0, which expires the entry at
				// once.
				return System.currentTimeMillis() + 1000 * StringUtils.parseLong(cacheControl.substring(index + "max-age=".length()).split("[,;]")[0].trim(), 0);
			}
			if(connection.getExpiration()>0) {
				return connection.getExpiration();
			}
			return type==ResponseDataType.BINARY ? -1 : 0;
		}
		
		/**
		 * 解析JSON, 结果为JSONObject或JSONArray
		 */
		private Object parseJSON(String text) throws JSONException {
			// Top-level values other than an object or array, such as a bare number or unquoted
			// text, are rejected.
			Object data = new JSONTokener(text).nextValue();
			if(!(data instanceof JSONObject) && !(data instanceof JSONArray)) {
				throw new JSONException("not a JSON object or array");
			}
			return data;
		}
		
		/**
		 * 回调, 同步请求时在调用线程中执行, 后台检查更新时在主线程中执行; 回调抛出的异常只记录日志
		 */
		private Object fire(final String event, final Object... args) {
			Callable<Object> callable = new Callable<Object>() {
				public Object call() throws Exception {
					switch(event) {
					case "onDataDownloaded":
						callback.onDataDownloaded((String)args[0], args[1], (String)args[2], (Boolean)args[3]);
						return null;
					case "onDataUpdated":
						callback.onDataUpdated((String)args[0], args[1], (String)args[2]);
						return null;
					case "onFileDownloaded":
						callback.onFileDownloaded((String)args[0], (AssetFile)args[1], (String)args[2], (Boolean)args[3], (HttpResponse)args[4]);
						return null;
					case "onExternalFileDownloaded":
						callback.onExternalFileDownloaded((String)args[0], (String)args[1], (String)args[2], (HttpResponse)args[3]);
						return null;
					case "onRedirect":
						return callback.onRedirect((HttpResponse)args[0], (String)args[1]);
					case "onResponseStart":
						callback.onResponseStart((HttpResponse)args[0], (Integer)args[1]);
						return null;
					case "onResponsing":
						return callback.onResponsing((HttpResponse)args[0], (byte[])args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4], (Integer)args[5]);
					case "onResponseComplete":
						callback.onResponseComplete((HttpResponse)args[0]);
						return null;
					case "onFailed":
						return callback.onFailed((HttpResponse)args[0], (String)args[1]);
					default: //onEnd
						callback.onEnd((HttpResponse)args[0], (Boolean)args[1], (Boolean)args[2], (Boolean)args[3]);
						return null;
					}
				}
			};
			try {
				// Only background revalidation sets this. The callback is posted to the main
				// thread's handler, and this thread waits for its result.
				if(callbackOnMainThread && Looper.myLooper()!=Looper.getMainLooper()) {
					FutureTask<Object> task = new FutureTask<Object>(callable);
					Environment.handler.post(task);
					return task.get();
				}
				// Asynchronous requests, and calls already on the caller's thread, run the
				// callback directly.
				if(callbackQueue==null || Thread.currentThread()==callerThread) {
					return callable.call();
				}
				// The worker of a synchronous request hands the callback to the caller's drain
				// loop and blocks until it has run.
				FutureTask<Object> task = new FutureTask<Object>(callable);
				callbackQueue.put(task);
				return task.get();
			}
			catch(Throwable e) {
				Log.e("DataService", event + " " + url, e);
				// An exception from the callback ends up here, so the caller sees null: onRedirect
				// then keeps the Location, onResponsing continues the download and onFailed shows
				// the toast.
				return null;
			}
		}
	}
	
	/**
	 * 数据服务回调, 默认方法转给next(如果有)
	 */
	public static class DataServiceCallback {
		/**
		 * Each default method forwards to next; with no next, the defaults are no-ops, onRedirect
		 * keeps the given URL, onResponsing continues and onFailed reports the failure as
		 * unhandled.
		 */
		private DataServiceCallback next;
		
		public DataServiceCallback() {
			super();
		}
		
		public DataServiceCallback(DataServiceCallback next) {
			super();
			this.next = next;
		}
		
		/**
		 * 数据(JSONObject/JSONArray/String)下载完成
		 * @param url 重定向后的URL
		 * @param data
		 * @param owner 数据所属用户
		 * @param isCached 是否来自缓存
		 * @throws Exception
		 */
		public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
			if(next!=null) next.onDataDownloaded(url, data, owner, isCached);
		}
		
		/**
		 * 缓存数据已经在服务器上更新
		 * @param url
		 * @param data
		 * @param owner
		 * @throws Exception
		 */
		public void onDataUpdated(String url, Object data, String owner) throws Exception {
			if(next!=null) next.onDataUpdated(url, data, owner);
		}
		
		/**
		 * 文件下载完成
		 * @param url
		 * @param file
		 * @param owner
		 * @param isCached
		 * @param response 来自缓存时为null
		 * @throws Exception
		 */
		public void onFileDownloaded(String url, AssetFile file, String owner, boolean isCached, HttpResponse response) throws Exception {
			if(next!=null) next.onFileDownloaded(url, file, owner, isCached, response);
		}
		
		/**
		 * 外部文件下载完成
		 * @param url
		 * @param filePath
		 * @param owner
		 * @param response
		 * @throws Exception
		 */
		public void onExternalFileDownloaded(String url, String filePath, String owner, HttpResponse response) throws Exception {
			if(next!=null) next.onExternalFileDownloaded(url, filePath, owner, response);
		}
		
		/**
		 * 重定向
		 * @param response
		 * @param redirectUrl
		 * @return 实际转向的URL
		 * @throws Exception
		 */
		public String onRedirect(HttpResponse response, String redirectUrl) throws Exception {
			return next!=null ? next.onRedirect(response, redirectUrl) : redirectUrl;
		}
		
		/**
		 * 开始接收响应数据
		 * @param response
		 * @param contentLength 未知时为-1
		 * @throws Exception
		 */
		public void onResponseStart(HttpResponse response, int contentLength) throws Exception {
			if(next!=null) next.onResponseStart(response, contentLength);
		}
		
		/**
		 * 接收到数据
		 * @param response
		 * @param buffer
		 * @param length
		 * @param contentLength
		 * @param received 已接收字节数
		 * @param bytesPerSecond 速度
		 * @return false: 取消
		 * @throws Exception
		 */
		public boolean onResponsing(HttpResponse response, byte[] buffer, int length, int contentLength, int received, int bytesPerSecond) throws Exception {
			return next!=null ? next.onResponsing(response, buffer, length, contentLength, received, bytesPerSecond) : true;
		}
		
		/**
		 * 响应接收完成(缓存已保存)
		 * @param response
		 * @throws Exception
		 */
		public void onResponseComplete(HttpResponse response) throws Exception {
			if(next!=null) next.onResponseComplete(response);
		}
		
		/**
		 * 请求失败
		 * @param response 没有响应时为null
		 * @param error
		 * @return true: 已处理, 不再提示
		 * @throws Exception
		 */
		public boolean onFailed(HttpResponse response, String error) throws Exception {
			return next!=null ? next.onFailed(response, error) : false;
		}
		
		/**
		 * 请求结束
		 * @param response
		 * @param redirected
		 * @param failed
		 * @param canceled
		 * @throws Exception
		 */
		public void onEnd(HttpResponse response, boolean redirected, boolean failed, boolean canceled) throws Exception {
			if(next!=null) next.onEnd(response, redirected, failed, canceled);
		}
	}
}
