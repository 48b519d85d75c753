/*
 * Part of the stand-in for the app's server (the office system's server): instant messaging. /im/login.shtml answers
 * the port of the IM socket server, which speaks the client's own wire format (its MessageParser): Login checked
 * against the web session, KeepAlive, ExitClient, and system messages kept per user: created by sendSystemMessage,
 * the online user notified, sent on request, marked read by the feedback; and the system-message page.
 */
package stubserver;

import static stubserver.ReplacementServer.obj;

import com.ralnoza.androidclient.im.message.ExitClient;
import com.ralnoza.androidclient.im.message.KeepAlive;
import com.ralnoza.androidclient.im.message.Login;
import com.ralnoza.androidclient.im.message.LoginAck;
import com.ralnoza.androidclient.im.message.Logoff;
import com.ralnoza.androidclient.im.message.Message;
import com.ralnoza.androidclient.im.message.SessionFailed;
import com.ralnoza.androidclient.im.message.SystemMessage;
import com.ralnoza.androidclient.im.message.SystemMessageFeedback;
import com.ralnoza.androidclient.im.message.SystemMessageNotify;
import com.ralnoza.androidclient.im.message.SystemMessageRequest;
import com.ralnoza.androidclient.im.parser.MessageParser;
import com.ralnoza.androidclient.util.BufferUtils;
import com.ralnoza.androidclient.util.DesUtils;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImArea {
	private final ReplacementServer server;
	private final ServerSocket serverSocket;
	private final MessageParser parser = new MessageParser();
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private final Map<String, Connection> online = new ConcurrentHashMap<>(); //登录名→已登录的连接
	private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>(); //登录名→系统消息
	private long lastSourceId = 0;

	private ImArea(ReplacementServer server) throws Exception {
		this.server = server;
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); //空闲端口
		new Thread(this::accept, "im-accept").start();
	}

	/** 启动IM服务器并注册页面 */
	static ImArea start(ReplacementServer server) throws Exception {
		ImArea im = new ImArea(server);
		server.route("/im/login.shtml", true, x -> obj("port", im.serverSocket.getLocalPort()));
		server.route("/im/systemMessages.shtml", true, x -> x.server.page("/im/systemMessages"));
		return im;
	}

	void stop() {
		try {
			serverSocket.close();
		}
		catch(Exception ignored) {
		}
		for(Connection connection : connections) connection.close();
	}

	private void accept() {
		while(!serverSocket.isClosed()) {
			try {
				Connection connection = new Connection(serverSocket.accept());
				connections.add(connection);
				new Thread(connection, "im-connection").start();
			}
			catch(Exception e) {
				if(!serverSocket.isClosed()) e.printStackTrace();
			}
		}
	}

	// ---- 供测试读取和改变服务器状态 ----

	/** 给用户发一条系统消息(服务器业务产生的消息): 保存, 用户在线时发SystemMessageNotify提醒; 返回该消息 */
	public synchronized JSONObject sendSystemMessage(String loginName, String senderName, String content, String webLink) throws Exception {
		List<JSONObject> list = messages(loginName);
		JSONObject message = obj("id", list.size() + 1, "sourceMessageId", ++lastSourceId, "senderName", senderName, "sendTime", System.currentTimeMillis(),
				"content", content, "webLink", webLink, "read", false);
		list.add(message);
		Connection connection = online.get(loginName);
		if(connection!=null) {
			SystemMessageNotify notify = new SystemMessageNotify();
			notify.setSystemMessageId(message.getLong("id"));
			notify.setSenderName(senderName);
			notify.setContent(content);
			connection.send(notify);
		}
		return message;
	}

	/** 用户的系统消息的副本{id, sourceMessageId, senderName, sendTime, content, webLink, read} */
	public JSONArray systemMessages(String loginName) throws Exception {
		return new JSONArray(new JSONArray(messages(loginName)).toString());
	}

	/** 用户是否已通过IM登录 */
	public boolean isOnline(String loginName) {
		return online.containsKey(loginName);
	}

	/** 断开用户的IM连接(如服务器重启) */
	public void disconnect(String loginName) {
		Connection connection = online.remove(loginName);
		if(connection!=null) connection.close();
	}

	private List<JSONObject> messages(String loginName) {
		return messages.computeIfAbsent(loginName, key -> new CopyOnWriteArrayList<>());
	}

	/** 一个客户端连接: 通讯包为int32长度 + 内容(客户端MessageParser的格式) */
	private class Connection implements Runnable {
		private final Socket socket;
		private JSONObject session; //最近一次收到的消息所属的会话, 发送时用它的ID和DES密钥
		private String loginName; //Login通过后的用户

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while(true) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					int[] index = {0};
					String sessionId = BufferUtils.getString(data, index, data.length);
					JSONObject messageSession = sessionId==null ? null : server.sessions.get(sessionId);
					if(messageSession!=null) session = messageSession;
					Message message = parser.parseMessage(data, index[0], data.length, sessionId, messageSession==null ? null : messageSession.getString("desKey"));
					if(message instanceof Login) login((Login)message, messageSession);
					else if(loginName!=null) process(message);
				}
			}
			catch(Exception e) {
				//连接已断开
			}
			finally {
				close();
			}
		}

		private void login(Login login, JSONObject loginSession) throws Exception {
			if(loginSession==null) { //会话无效
				send(new SessionFailed());
				return;
			}
			String deviceId = login.getDeviceId();
			String name = DesUtils.desDecrypt(login.getLoginName(), deviceId.substring(deviceId.length() - 8), "utf-8", "DES");
			LoginAck ack = new LoginAck();
			if(name.equals(loginSession.getString("loginName"))) {
				loginName = name;
				Connection older = online.put(loginName, this);
				if(older!=null && older!=this) older.send(new Logoff()); //他处登录
			}
			send(ack);
		}

		private void process(Message message) throws Exception {
			if(message instanceof KeepAlive) {
				send(new KeepAlive());
			}
			else if(message instanceof ExitClient) {
				online.remove(loginName, this);
			}
			else if(message instanceof SystemMessageRequest) { //发送该时间以后的消息, 早的在前
				for(JSONObject row : messages(loginName)) {
					if(row.getLong("sendTime") < ((SystemMessageRequest)message).getLastMessageTime()) continue;
					SystemMessage systemMessage = new SystemMessage();
					systemMessage.setId(row.getLong("id"));
					systemMessage.setSourceMessageId(row.getLong("sourceMessageId"));
					systemMessage.setSenderName(row.getString("senderName"));
					systemMessage.setSendTime(new Timestamp(row.getLong("sendTime")));
					systemMessage.setContent(row.getString("content"));
					systemMessage.setWebLink(row.optString("webLink", null));
					send(systemMessage);
				}
			}
			else if(message instanceof SystemMessageFeedback) { //标记已读
				List<String> ids = Arrays.asList(((SystemMessageFeedback)message).getSourceMessageIds().split(","));
				for(JSONObject row : messages(loginName)) {
					if(ids.contains(row.getString("sourceMessageId"))) row.put("read", true);
				}
			}
		}

		/** 发送一条消息, 头部为会话ID、用户(登录名, 未登录时为null)和在线状态, 消息体用会话的DES密钥加密 */
		synchronized void send(Message message) throws Exception {
			message.setSessionId(session==null ? null : session.getString("id"));
			message.setAppType((byte)1);
			message.setUserId(loginName);
			message.setStatus((byte)2);
			byte[] buffer = new byte[8192];
			int length = parser.putMessageIntoBuffer(message, buffer, 4, session==null ? null : session.getString("desKey"));
			BufferUtils.putInt(length, buffer, 0);
			OutputStream out = socket.getOutputStream();
			out.write(buffer, 0, length + 4);
			out.flush();
		}

		void close() {
			if(loginName!=null) online.remove(loginName, this);
			connections.remove(this);
			try {
				socket.close();
			}
			catch(Exception ignored) {
			}
		}
	}
}
