/*
 * Part of the stand-in for the app's server (the office system's server): the replacement server the app talks to
 * at its serverURL. It keeps sessions, users, records and the site (stubs/server/site) and routes each request path
 * to the area class that serves it; every area registers its paths in start() with one line.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReplacementServer {
	/** 处理一个请求: 返回JSONObject/JSONArray即以JSON应答, 返回null表示已自行应答(或404) */
	public interface Handler {
		Object handle(Exchange x) throws Exception;
	}

	static final String LOGIN_PAGE = "/jeaf/usermanage/login.shtml"; //未登录时代替需要用户的页面
	final File site;
	private final Map<String, Handler> routes = new HashMap<>(); //路径→处理, 以/结尾的按前缀匹配
	private final Set<String> userRoutes = new HashSet<>(); //需要登录的路径
	final Map<String, JSONObject> sessions = new ConcurrentHashMap<>(); //JSESSIONID→会话
	final Map<String, JSONObject> pushTokens = new ConcurrentHashMap<>(); //登录名→推送令牌
	final List<String> unlocks = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, List<JSONObject>> records = new LinkedHashMap<>(); //应用→记录, 由site/records/<应用>.json载入
	private JSONArray users;
	private HttpServer http;
	private ExecutorService executor;
	private ImArea im;

	private ReplacementServer(File site) throws Exception {
		this.site = site;
		users = (JSONArray)readJson("users.json");
		for(File file : new File(site, "records").listFiles()) {
			JSONArray list = (JSONArray)readJson("records/" + file.getName());
			List<JSONObject> rows = new CopyOnWriteArrayList<>();
			for(int i=0; i<list.length(); i++) rows.add(list.getJSONObject(i));
			records.put(file.getName().replace(".json", ""), rows);
		}
	}

	/** 在本机指定端口启动; 站点目录取系统属性stubserver.site, 默认stubs/server/site */
	public static ReplacementServer start(int port) throws Exception {
		ReplacementServer server = new ReplacementServer(new File(System.getProperty("stubserver.site", "stubs/server/site")));
		MobileArea.register(server);
		LoginArea.register(server);
		NoticeArea.register(server);
		SelectArea.register(server);
		WorkflowArea.register(server);
		server.im = ImArea.start(server);
		FormArea.register(server);
		FileArea.register(server);
		MediaArea.register(server);
		ScriptArea.register(server);
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server::dispatch);
		server.executor = Executors.newCachedThreadPool();
		server.http.setExecutor(server.executor);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		im.stop();
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		start(18765);
		System.out.println("replacement server: http://localhost:18765");
	}

	/** 注册路径; user为true时未登录的请求得到登录页 */
	void route(String path, boolean user, Handler handler) {
		routes.put(path, handler);
		if(user) userRoutes.add(path);
	}

	private void dispatch(HttpExchange httpExchange) {
		try {
			requests.add(httpExchange.getRequestMethod() + " " + httpExchange.getRequestURI());
			Exchange x = new Exchange(this, httpExchange);
			String path = httpExchange.getRequestURI().getPath();
			Handler handler = routes.get(path);
			for(Map.Entry<String, Handler> entry : routes.entrySet()) {
				if(handler==null && entry.getKey().endsWith("/") && path.startsWith(entry.getKey())) handler = entry.getValue();
			}
			if(handler!=null && userRoutes.contains(path) && x.user()==null) handler = routes.get(LOGIN_PAGE);
			Object result = handler==null ? null : handler.handle(x);
			if(result!=null) x.json(partOf(x, result));
			else if(!x.sent) x.send(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
		catch(Throwable e) {
			e.printStackTrace();
			try {
				httpExchange.sendResponseHeaders(500, -1);
			}
			catch(Throwable ignored) {
			}
		}
		finally {
			httpExchange.close();
		}
	}

	/** mobile.fetch=<id>: 只应答该元素实例; mobile.loadMore=<id>: 应答该元素下的记录列表实例 */
	private static Object partOf(Exchange x, Object result) {
		String fetch = x.param("mobile.fetch"), loadMore = x.param("mobile.loadMore");
		JSONObject element = !(result instanceof JSONObject) || (fetch==null && loadMore==null) ? null
				: findElement(((JSONObject)result).optJSONArray("elementInstances"), fetch!=null ? fetch : loadMore);
		if(element==null) return result;
		return obj("elementInstances", fetch!=null ? arr(element) : element.optJSONArray("elementInstances"));
	}

	static JSONObject findElement(JSONArray elements, String id) {
		for(int i=0; elements!=null && i<elements.length(); i++) {
			JSONObject element = elements.optJSONObject(i);
			JSONObject found = id.equals(element.optString("id")) ? element : findElement(element.optJSONArray("elementInstances"), id);
			if(found!=null) return found;
		}
		return null;
	}

	/** 读站点JSON文件, 不存在时返回null */
	Object readJson(String path) throws Exception {
		File file = new File(site, path);
		return file.isFile() ? new JSONTokener(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).nextValue() : null;
	}

	/** 站点文件(目录取其中最新的文件)的修改时间, 作为客户端缓存的版本号 */
	long modified(String path) {
		File file = new File(site, path);
		long modified = file.lastModified();
		for(File child : file.isDirectory() ? file.listFiles() : new File[0]) modified = Math.max(modified, child.lastModified());
		return modified;
	}

	/** 页面实例: 页面定义site/pages/<path>.json, 加上元素实例 */
	JSONObject page(String path, JSONObject... elementInstances) {
		return obj("pages", arr(obj("path", path, "modified", modified("pages" + path + ".json"))), "elementInstances", elementInstances.length==0 ? null : arr((Object[])elementInstances));
	}

	/** 给页面实例加一个子页面(下拉条、加载中页面等) */
	JSONObject subPage(JSONObject page, String id, String path) {
		page.optJSONArray("pages").put(obj("id", id, "path", path, "modified", modified("pages" + path + ".json")));
		return page;
	}

	/** 由键值对构造JSON对象, 值为null的键不写 */
	static JSONObject obj(Object... keyValues) {
		JSONObject object = new JSONObject();
		try {
			for(int i=0; i<keyValues.length; i+=2) object.putOpt((String)keyValues[i], keyValues[i+1]);
		}
		catch(Exception e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	static JSONArray arr(Object... items) {
		JSONArray array = new JSONArray();
		for(Object item : items) array.put(item);
		return array;
	}

	/** DES/ECB/PKCS5Padding, 密钥取key的UTF-8前8字节, 密文Base64 */
	static String des(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	JSONObject user(String loginName) {
		for(int i=0; i<users.length(); i++) {
			if(users.optJSONObject(i).optString("loginName").equals(loginName)) return users.optJSONObject(i);
		}
		return null;
	}

	/** 应用的记录(活动列表, 新的在前, 可边遍历边修改) */
	synchronized List<JSONObject> list(String application) {
		List<JSONObject> list = records.get(application);
		if(list==null) records.put(application, list = new CopyOnWriteArrayList<>());
		return list;
	}

	// ---- 供测试读取和改变服务器状态 ----

	/** 该用户的一个会话{id, loginName, userName, desKey}, 没有时为null */
	public JSONObject session(String loginName) {
		for(JSONObject session : sessions.values()) {
			if(session.optString("loginName").equals(loginName)) return session;
		}
		return null;
	}

	public boolean hasSession(String loginName) {
		return session(loginName)!=null;
	}

	/** 应用(如notice)当前保存的记录的副本 */
	public synchronized JSONArray records(String application) throws Exception {
		return new JSONArray(new JSONArray(list(application)).toString());
	}

	/** 新增一条记录(排在最前), 没有id时分配一个; 返回该记录 */
	public synchronized JSONObject addRecord(String application, JSONObject record) throws Exception {
		List<JSONObject> list = list(application);
		long id = 0;
		for(JSONObject row : list) id = Math.max(id, row.optLong("id"));
		if(!record.has("id")) record.put("id", id + 1);
		list.add(0, record);
		return record;
	}

	/** IM服务器: 系统消息、在线用户 */
	public ImArea im() {
		return im;
	}

	/** 已收到的解锁请求(请求URI) */
	public List<String> unlocks() {
		return new ArrayList<>(unlocks);
	}

	/** 该用户保存的推送令牌{manufacturer, token}, 没有时为null */
	public JSONObject pushToken(String loginName) {
		return pushTokens.get(loginName);
	}

	/** 已收到的请求, 如"GET /notice/list.shtml?categoryId=1&mobile.loadMore=noticeBody&page=2" */
	public List<String> requests() {
		return new ArrayList<>(requests);
	}
}
