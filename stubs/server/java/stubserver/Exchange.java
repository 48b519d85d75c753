/*
 * Part of the stand-in for the app's server (the office system's server): one request and its answer, with the
 * request's parameters (query and form body), its session (cookie JSESSIONID) and the ways to answer it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Exchange {
	private static final SecureRandom RANDOM = new SecureRandom();
	final ReplacementServer server;
	final HttpExchange httpExchange;
	private final Map<String, String> params = new HashMap<>(); //同名参数取第一个
	private final Map<String, List<String>> multiParams = new HashMap<>(); //同名参数的全部值
	private JSONObject session;
	byte[] body; //POST的请求体
	boolean sent; //已应答

	Exchange(ReplacementServer server, HttpExchange httpExchange) throws Exception {
		this.server = server;
		this.httpExchange = httpExchange;
		parse(httpExchange.getRequestURI().getRawQuery());
		if("POST".equals(httpExchange.getRequestMethod())) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int n; (n = httpExchange.getRequestBody().read(buffer))!=-1;) body.write(buffer, 0, n);
			this.body = body.toByteArray();
			if(!"application/octet-stream".equals(httpExchange.getRequestHeaders().getFirst("Content-Type"))) parse(new String(this.body, StandardCharsets.UTF_8)); //二进制数据不是表单
		}
		String cookies = httpExchange.getRequestHeaders().getFirst("Cookie");
		for(String cookie : cookies==null ? new String[0] : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if(pair[0].equals("JSESSIONID") && pair.length==2) session = server.sessions.get(pair[1]);
		}
	}

	private void parse(String query) throws Exception {
		for(String pair : query==null || query.isEmpty() ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			String name = URLDecoder.decode(nameValue[0], "UTF-8");
			if(!params.containsKey(name)) params.put(name, nameValue.length==2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			multiParams.computeIfAbsent(name, k -> new ArrayList<>()).add(nameValue.length==2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
	}

	public String param(String name) {
		return params.get(name);
	}

	/** 同名参数的全部值(如复选框组), 没有时为空列表 */
	public List<String> params(String name) {
		return multiParams.getOrDefault(name, new ArrayList<>());
	}

	public int intParam(String name, int defaultValue) {
		try {
			return Integer.parseInt(params.get(name));
		}
		catch(Exception e) {
			return defaultValue;
		}
	}

	public String method() {
		return httpExchange.getRequestMethod();
	}

	/** 当前会话, 没有登录时为null */
	public JSONObject session() {
		return session;
	}

	/** 当前登录名, 没有登录时为null */
	public String user() {
		return session==null ? null : session.optString("loginName");
	}

	/** 为用户开始新会话(替换当前会话): 会话有自己的随机8位DES密钥 */
	JSONObject newSession(JSONObject user) throws Exception {
		endSession();
		StringBuilder desKey = new StringBuilder();
		while(desKey.length()<8) desKey.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(56)));
		session = ReplacementServer.obj("id", UUID.randomUUID().toString().replace("-", "").toUpperCase(), "loginName", user.getString("loginName"), "userName", user.getString("name"), "desKey", desKey.toString());
		server.sessions.put(session.getString("id"), session);
		httpExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.getString("id") + "; Path=/");
		return session;
	}

	void endSession() {
		if(session!=null) server.sessions.remove(session.optString("id"));
		session = null;
	}

	/** http://host:port, 取自请求头Host */
	String serverURL() {
		return "http://" + httpExchange.getRequestHeaders().getFirst("Host");
	}

	void json(Object json) throws Exception {
		send(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	void redirect(String url) throws Exception {
		httpExchange.getResponseHeaders().set("Location", url);
		send(302, null, new byte[0]);
	}

	/** 应答站点文件, 带Content-Length、Content-Type和文件名 */
	void file(File file) throws Exception {
		if(!file.isFile()) return;
		String type = URLConnection.guessContentTypeFromName(file.getName());
		httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		send(200, type==null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	/** 应答; 有会话时带头mobile.desKey = DES(会话密钥, 请求头mobile.deviceId的后8位) */
	void send(int status, String contentType, byte[] body) throws Exception {
		String deviceId = httpExchange.getRequestHeaders().getFirst("mobile.deviceId");
		if(session!=null && deviceId!=null && deviceId.length()>=8) {
			httpExchange.getResponseHeaders().set("mobile.desKey", ReplacementServer.des(session.getString("desKey"), deviceId.substring(deviceId.length() - 8)));
		}
		if(contentType!=null) httpExchange.getResponseHeaders().set("Content-Type", contentType);
		httpExchange.sendResponseHeaders(status, body.length==0 ? -1 : body.length);
		try(OutputStream out = httpExchange.getResponseBody()) {
			out.write(body);
		}
		sent = true;
	}
}
