/*
 * Keeps a long-lived instant-messaging connection and a cached list of system messages for the
 * client. startService launches the Android service and a keep-alive helper. onStartCommand calls
 * login, which either keeps the live channel or asks the web server for an IM host and port and
 * opens a non-blocking socket on a worker thread. That thread, in doConnectServer, sends messages
 * from a shared queue framed with a 4-byte length prefix, and reads length-prefixed packets that
 * processArrivedData decodes and dispatches by command number. Connection state is guarded by the
 * instance monitor and reset by stopConnection; the system-message file and unread count are
 * guarded by systemMessageLock.
 */
package com.ralnoza.androidclient.im;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.huawei.android.pushagent.api.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.im.message.ChatDetail;
import com.ralnoza.androidclient.im.message.ExitClient;
import com.ralnoza.androidclient.im.message.FileTransferAck;
import com.ralnoza.androidclient.im.message.FileTransferCancel;
import com.ralnoza.androidclient.im.message.FileTransferRequest;
import com.ralnoza.androidclient.im.message.KeepAlive;
import com.ralnoza.androidclient.im.message.Login;
import com.ralnoza.androidclient.im.message.LoginAck;
import com.ralnoza.androidclient.im.message.Message;
import com.ralnoza.androidclient.im.message.PersonStatusChanged;
import com.ralnoza.androidclient.im.message.SystemMessage;
import com.ralnoza.androidclient.im.message.SystemMessageFeedback;
import com.ralnoza.androidclient.im.message.SystemMessageNotify;
import com.ralnoza.androidclient.im.message.SystemMessageRequest;
import com.ralnoza.androidclient.im.message.Talk;
import com.ralnoza.androidclient.im.message.TalkDetail;
import com.ralnoza.androidclient.im.parser.MessageParser;
import com.ralnoza.androidclient.jni.ServiceDaemon;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.BufferUtils;
import com.ralnoza.androidclient.util.DesUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.Md5Utils;
import com.ralnoza.androidclient.util.StringUtils;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IM客户端服务
 *
 */
public class IMService {
	/**
	 * Notification IDs passed to NotificationManager.notify. Each also keys a running count in
	 * notificationNumbers, so repeated notices under one ID replace each other while the count in
	 * the title grows.
	 */
	public static final int NOTIFICATION_SYSTEM_MESSAGE_ID = 0;
	public static final int NOTIFICATION_CHAT_ID = 1;
	/**
	 * Status codes index IM_PERSON_STATUS_TEXTS and IM_PERSON_STATUS_NAMES; indexes 0 and 1 share
	 * the same display text, so a hidden user shows as offline.
	 */
	public static final byte IM_PERSON_STATUS_OFFLINE = 0; //离线
	public static final byte IM_PERSON_STATUS_HIDE = 1; //隐身
	public static final byte IM_PERSON_STATUS_ONLINE = 2; //上线
	public static final byte IM_PERSON_STATUS_BUSY = 3; //忙碌
	public static final byte IM_PERSON_STATUS_LEAVE = 4; //离开
	public static final String[] IM_PERSON_STATUS_TEXTS = {"离线", "离线", "在线", "忙碌", "离开"}; 
	public static final String[] IM_PERSON_STATUS_NAMES = {"offline", "hide", "online", "busy", "leave"}; 
	/**
	 * Stamped on every outgoing message by the send loop in doConnectServer.
	 */
	public static final byte IM_APP_TYPE_MOBILE = 1;
	/**
	 * Count of notices shown per notification ID since the last removeNotifications. sendNotify
	 * increments it and removeNotifications clears it.
	 */
	private Map<Integer, Integer> notificationNumbers = new HashMap<Integer, Integer>(); //用于存放通知(类型:未读记录)的数组
	private String userId; //当前用户ID
	private String loginName; //当前用户登录名
	/**
	 * Sent with every outgoing message. doLogin sets it to online, and a LoginAck overwrites it
	 * with the server's value.
	 */
	private byte status; //0:离线,1:隐身,2:上线,3:忙碌,4:离开
	/**
	 * Serializes read-modify-write of the system-message file and the unread count. It is separate
	 * from the instance monitor that guards the socket state.
	 */
	private Object systemMessageLock = new Object();
	private int unreadSystemMessageCount = 0; //未读系统消息数
	private int unreadChatTalkCount = 0; //未读聊天话题数
	private SocketChannel channel = null;
	private boolean connected = false; //是否已经连接上服务器
	private Selector selector = null;
	private MessageParser messageParser = new MessageParser();
	/**
	 * Updated on connect, on every frame written and on every readable event. The loop queues a
	 * keep-alive after 270000 ms of silence, and login() reuses a channel only if this is under
	 * 300000 ms old.
	 */
	private long lastTransfer = 0; //上次传送数据包的时间,用于检查是否需要发送保持连接的数据包
	/**
	 * Nonzero while a reply is awaited: set after doLogin and when a keep-alive is queued, cleared
	 * when the selector reports any ready key. If it stays set for over 15000 ms, the loop treats
	 * the connection as dead.
	 */
	private long lastKeepAlive = 0; //上次发送保持连接消息的时间
	/**
	 * Holds received bytes across reads so that a packet split over several reads can be
	 * reassembled. Its position marks the end of the valid data.
	 */
	private ByteBuffer receiveBuffer = ByteBuffer.wrap(new byte[8192]);
	/**
	 * Guarded by this. While userId is null, only Login messages leave it. putMessageIntoQueue
	 * keeps it near 100 entries.
	 */
	private List<Message> sendMessageQueue = new ArrayList<Message>(); //要发送的消息
	private AndroidClient androidClient;
	/**
	 * The pending UI refresh, replaced on each new system message so that a burst produces one
	 * refresh.
	 */
	private Runnable updateSystemMessageCallback = null;
	
	/**
	 * @param androidClient
	 */
	public IMService(AndroidClient androidClient) {
		this.androidClient = androidClient;
		// Restores the unread count persisted by setUnreadSystemMessageCount; a missing or
		// unparsable preference gives 0.
		this.unreadSystemMessageCount = StringUtils.parseInt(androidClient.getPreference("unreadSystemMessageCount", "0"), 0);
	}

	/**
	 * 启动IM服务
	 * @throws Exception
	 */
	public void startService() throws Exception {
		// Without a session login name nothing is started, neither the service nor the keep-alive
		// mechanism.
		if(ServiceFactory.getSessionService().getLoginName()==null) return;
		Intent intent = new Intent(androidClient, IMAndroidService.class);
		androidClient.startService(intent); //启动服务
		// JobScheduler needs API 21. Older devices fall back to the native daemon started in
		// startDaemonBroadcaster.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			startDaemonJobScheduler(androidClient); //Android 5.0以上使用JobScheduler保持服务后台运行
		}
		else {
			startDaemonBroadcaster(androidClient);  //Android 5.0以下使用共享ID的服务保持服务后台运行
		}	
	}
	
	/**
	 * 启动JobScheduler保活任务
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startDaemonJobScheduler(Context context){
		Log.i("IMDaemonJobService", "startup");
		JobInfo.Builder jobInfo = new JobInfo.Builder(
				1, 
				new ComponentName(context.getPackageName(), DaemonJobService.class.getName())
		);
		jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
		// Asks for a 10000 ms period; the job is persisted across reboots.
		jobInfo.setPeriodic(10000); //设置启动间隔,每10秒检查一次服务是否运行,如果没有运行,则启动
		jobInfo.setPersisted(true); //手机重启后继续保留任务
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		try {
			// cancelAll removes every job of this app, not just job 1, so repeated startService
			// calls do not stack duplicate jobs.
			jobScheduler.cancelAll(); //先取消原有的任务
			// schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so a positive value means
			// the job was accepted.
			if(jobScheduler.schedule(jobInfo.build()) > 0) {
				Log.i("IMDaemonJobService", "schedule job success");
			}
			else {
				Log.i("IMDaemonJobService", "schedule job failed");
			}
		}
		catch(Throwable e) {
			Log.e("IMService", "schedule", e);
		}
	}
	
	/**
	 * 启动共享ID的服务,保持应用永不死亡
	 * @param context
	 */
	private void startDaemonBroadcaster(final Context context) {
		// The component name in package/class form, given to both ServiceDaemon calls.
		final String serviceName = context.getPackageName() + "/" + IMAndroidService.class.getName();
		//运行服务守护进程
        ServiceDaemon.getInstance().runExecutable(context.getPackageName(), "libServiceDaemon.so", "ServiceDaemon", serviceName);
        // The startService call runs on its own thread, 2 seconds after runExecutable, so that the
        // caller is not held by the sleep.
        new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				}
				catch(InterruptedException e) {
					
				}
				//启动被守卫的服务的自动拉起模块
		        ServiceDaemon.getInstance().startService(serviceName, FileUtils.getAppCachePath(context));
			}
		}.start();
	}
	
	/**
	 * 服务被启动
	 */
	public void onStartCommand() {
		// Login failures are only logged, so the cache cleanup below still runs.
		try {
			//登录,连接服务器
			login();
		}
		catch(Throwable e) {
			Log.e("IM", "login", e);
		}
		//清除临时文件,释放内存
		try {
			// The cache is cleared only when no activity is in the foreground, so visible pages
			// keep their data.
			if(androidClient.activeActivity==null) {
				androidClient.clearCache(false);
			}
		}
		catch(Throwable e) {
			Log.e("IM", "clearCache", e);
		}
	}
	
	/**
	 * 是否已经在连接中
	 */
	private boolean connecting = false;
	
	/**
	 * 连接服务器 
	 */
	private void connectServer() {
		// Set by doConnectServer and reset on success or failure. A second call that slips past it
		// still stops at the channel!=null check in doConnectServer.
		if(connecting) {
			Log.i("IM", "Already in the connection");
			return;
		}
		//获取服务器地址
		//使用新线程连接IM服务器
		new Thread() {
			@Override
			public void run() {
				try {
					// Asks the web server for the IM endpoint as JSON with "port" and optional
					// "server". A missing or zero port aborts without connecting.
					ServiceFactory.getDataService().openRequest(Environment.contextPath + "/im/login.shtml", 
																DataService.ResponseDataType.JSON, 
																true,  //使用缓存数据
																true, //删除缓存
																false, //不缓存响应 
																0, //缓存有效期
																0, //数据有效期
																new DataService.DataServiceCallback() {
																	public void onDataDownloaded(String url,
																			Object data,
																			String owner,
																			boolean fromCache) throws Exception {
																		super.onDataDownloaded(url, data, owner, fromCache);
																		final JSONObject dataJO = (JSONObject)data;
																		final int port = JSONUtils.getInt(dataJO, "port", 0);
																		if(port==0) return;
																		final String server = JSONUtils.getString(dataJO, "server");
																		//连接服务器
																		new Thread() {
																			@Override
																			public void run() {
																				doConnectServer(server==null ? //获取服务器地址
																									Environment.serverURL.substring(Environment.serverURL.indexOf("://") + 3) : 
																									server, 
																								port); 
																			}
																		}.start();
																	}
																 }
															);
				}
				catch(Throwable e) {
					Log.e("IM", "login", e);
				}
			}
		}.start();
	}
	
	/**
	 * 连接服务器 
	 * @param host
	 * @param port
	 */
	private void doConnectServer(String host, int port) {
		// Drops a ":port" suffix so that only the host name reaches InetSocketAddress. The port
		// from the JSON is used instead.
		if(host.indexOf(":")!=-1) { //去掉域名后的端口号
			host = host.substring(0, host.indexOf(":"));
		}
		try {
			// The lock ensures that only one thread creates the channel; a thread that finds one
			// already set leaves it to the loop that owns it.
			synchronized(this) {
				if(channel!=null) return;
				connecting = true;
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				Log.i("IM", "connect to " + host + ":" + port);
				// A non-blocking connect returns at once; completion is awaited through OP_CONNECT
				// on the selector.
				channel.connect(new InetSocketAddress(host, port));
				selector = Selector.open();
				channel.register(selector, SelectionKey.OP_CONNECT);
				//等待连接完毕
				if(selector.select(20000)<=0) throw new Exception("connect timeout");
				//检查是否连接上
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				SelectionKey selectionKey = it.next();
				it.remove();
				if(channel.isConnectionPending()) {
					// On completion, the key switches from OP_CONNECT to OP_READ, so the loop
					// below wakes only on incoming data.
					if(channel.finishConnect()) {
						Log.i("IM", "connected.");
						//连接完成后改为监听可读事件
						selectionKey.interestOps(SelectionKey.OP_READ);
					}
					else {
						selectionKey.cancel();
					}
				}
				// Starting lastTransfer here makes the 270-second keep-alive timer count from the
				// moment of connection.
				lastTransfer = System.currentTimeMillis();
				connected = true;
				connecting = false;
			}
			//登录
			try {
				// doLogin returns early unless connected is true, so it must follow the block
				// above. It only queues the Login message, which the loop below sends.
				doLogin();
				lastKeepAlive = System.currentTimeMillis();
			}
			catch(Throwable e) {
				Log.e("IM", "login", e);
			}
			// Each pass flushes the queue under the lock, then selects for up to 10 seconds
			// outside it, so putMessageIntoQueue can add messages and wake the selector meanwhile.
			while(true) { //循环收发数据包
				Message message;
				synchronized(this) {
					//检查是否有消息要发送
					if(sendMessageQueue.isEmpty() && System.currentTimeMillis() - lastTransfer > 270000) { //4.5分钟没有收发消息,发送一个心跳给服务器
						sendMessageQueue.add(new KeepAlive());
						lastKeepAlive = System.currentTimeMillis();
					}
					//检查发送队列是否有数据
					for(Iterator<Message> iterator = sendMessageQueue.iterator(); iterator.hasNext(); ) {
						message = iterator.next();
						// Until LoginAck supplies userId, only Login messages are sent; all other
						// messages stay queued in their order.
						if(userId==null && !(message instanceof Login)) continue;
						iterator.remove();
						byte[] messageBuffer = new byte[8192];
						message.setSessionId(ServiceFactory.getDataService().getSessionId());
						message.setAppType(IM_APP_TYPE_MOBILE);
						message.setUserId(userId);
						message.setStatus(status);
						// The message body is encoded from offset 4 with the DES key, and its
						// length goes into the first 4 bytes. A 120-byte body becomes a 124-byte
						// frame starting with the int 120.
						int length = messageParser.putMessageIntoBuffer(message, messageBuffer, 4, ServiceFactory.getDataService().getDesKey());
						BufferUtils.putInt(length, messageBuffer, 0);
						ByteBuffer byteBuffer = ByteBuffer.wrap(messageBuffer, 0, length + 4);
						while(byteBuffer.hasRemaining()) channel.write(byteBuffer); //非阻塞通道一次可能只写出一部分
						lastTransfer = System.currentTimeMillis();
					}
				}
				// stopConnection nulls the selector, for example after a failed LoginAck or a
				// login elsewhere handled on this thread. The loop then ends without a retry.
				if(selector==null) return;
				// Returns 0 on timeout or when putMessageIntoQueue calls wakeup.
				int n = selector.select(10000);
				if(!channel.isOpen()) {
					throw new Exception("channel closed");
				}
				// Example: a keep-alive queued at t, followed by empty selects at t+10s and t+20s,
				// fails at t+20s because more than 15000 ms have passed. The catch block then
				// reconnects.
				if(n==0 && lastKeepAlive>0 && System.currentTimeMillis()-lastKeepAlive>15000) { //15秒后仍然没有返回数据，断开连接
					throw new Exception("read timeout");
				}
				if(n==0) continue;
				//清除保持连接计时器
				lastKeepAlive = 0;
				//接收数据
				Iterator<SelectionKey> it = n==0 ? null : selector.selectedKeys().iterator();
				int messageBeginIndex, messageLength;
				int bufferLength;
				while(it!=null && it.hasNext()) {
					SelectionKey selKey = it.next();
					it.remove();
					if(!selKey.isReadable()) {
						continue;
					}
					lastTransfer = System.currentTimeMillis();
					// read appends after any leftover partial packet; -1 means the server closed
					// the socket.
					if(channel.read(receiveBuffer)<0) throw new Exception("channel closed"); //服务器断开了连接
					//读取通讯包
					messageBeginIndex = 0;
					messageLength = 0;
					// Each packet is a 4-byte length followed by that many bytes. Parsing goes on
					// while data extends past the next length prefix.
					while(receiveBuffer.position()>messageBeginIndex + 4) {
						bufferLength = receiveBuffer.position();
						// Reads the length prefix at messageBeginIndex. Example: 13 buffered bytes
						// holding a 10-byte frame (length 6) and 3 bytes of the next frame. The
						// first frame is processed, messageBeginIndex becomes 10, and the loop
						// stops because 13 > 14 is false.
						messageLength = BufferUtils.getInt(receiveBuffer.array(), new int[]{messageBeginIndex});
						//消息长度无效,停止解析
						if(messageLength<0 || messageLength>8192) break;
						//接收缓存区中的数据长度不足以保存一个完整的通讯包
						if(bufferLength<messageBeginIndex + 4 + messageLength) break;
						//处理接收到的通讯包
						try {
							// A failure in one packet is logged and skipped, so later packets in
							// the buffer are still parsed.
							processArrivedData(receiveBuffer.array(), messageBeginIndex + 4, messageLength);
						}
						catch(Throwable e) {
							Log.e("IM", "processArrivedData", e);
						}
						//索引到下一条消息
						messageBeginIndex += messageLength + 4;
					}
					//延续上次的未读数据
					if(messageLength<0 || messageLength>8192) { //消息长度为负数或超出缓存区全部长度,不可能存在的情况,当成异常,丢弃缓存中的数据
						// An out-of-range length means the framing is lost, so the whole buffer,
						// including any valid tail, is dropped.
						receiveBuffer.clear();
					}
					else if(messageBeginIndex>0 && receiveBuffer.position()<=messageBeginIndex) { //缓存区中的数据已全部处理
						//清空缓存区，防止缓存区满，因为没有可用空间问题而导致服务异常
						receiveBuffer.clear();
					}
					else if(messageBeginIndex>0) { 
						//保存未读取部分
						byte[] leftdata = new byte[receiveBuffer.position() - messageBeginIndex];
						System.arraycopy(receiveBuffer.array(), messageBeginIndex, leftdata, 0, leftdata.length);
						receiveBuffer.clear();
						receiveBuffer.put(leftdata);
					}
				}
			}
		}
		catch (Throwable e) {
			// Failure path for connect, read, write or timeout.
			connecting = false;
			Log.e("IM", "channel", e);
			synchronized(this) {
				// A null channel means stopConnection already ran (logout, login elsewhere, failed
				// login), so no retry is attempted.
				if(channel==null) return; //连接已被主动断开(注销、他处登录等),不重连
				//断开连接,释放资源
				stopConnection();
			}
			try {
				Thread.sleep(30000); //30秒后重试
			} 
			catch (InterruptedException e1) {
				
			}
			//如果屏幕处于点亮状态,重试
			if(((PowerManager)androidClient.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
				final String retryHost = host;
				// Starting a fresh thread lets this thread end instead of nesting another
				// doConnectServer call on its stack.
				new Thread() { //在新线程中重试,避免递归
					@Override
					public void run() {
						doConnectServer(retryHost, port);
					}
				}.start();
			}
		}
	}
	
	/**
	 * 断开连接
	 */
	public synchronized void stopConnection() {
		// Each close is wrapped in try/catch so this works in any state, including when the
		// selector or channel is null. Anything still queued is discarded.
		try {
			selector.close();
		}
		catch (Throwable e) {
			
		}
		try {
			channel.close();
		} 
		catch (Throwable e) {
			
		}
		sendMessageQueue.clear();
		receiveBuffer.clear();
		channel = null;
		selector = null;
		connected = false;
	}
	
	/**
	 * 处理收发到的数据
	 * @param data
	 * @param dataOffset 数据起始索引
	 * @param dataLength 数据长度
	 * @throws Exception
	 */
	private void processArrivedData(byte[] data, int dataOffset, int dataLength) throws Exception {
		// BufferUtils.getString receives this index array, and the parser then starts at
		// beginIndex[0]; so the packet opens with a session id string before the encoded message.
		int[] beginIndex = {dataOffset};
		String sessionId = BufferUtils.getString(data, beginIndex, dataLength);
		//解析收到的数据
		Message message = messageParser.parseMessage(data, beginIndex[0], dataOffset + dataLength, sessionId, ServiceFactory.getDataService().getDesKey());
		if(message==null) return;
		Log.i("IM", "receive a message, class name is " + message.getClass().getSimpleName() + ".");
		// Unlisted command numbers fall through and are ignored.
		switch(message.getCommand()) {
			case 2: //登录回复
				processLoginAck((LoginAck)message);
				break;
			case 3: //他处登录
				// Logged in elsewhere: stopConnection nulls the channel, so the loop exits and the
				// catch block does not reconnect.
				stopConnection();
				break;
			case 8: //人员状态改变消息
				processPersonStatusChanged((PersonStatusChanged)message);
				break;
			case 9: //Session无效,重新登录
				stopConnection();
				// Clearing loginName stops login() from keeping the old connection, so it
				// reconnects with a fresh session.
				loginName = null;
				login();
				break;
			case 19: //添加用户对话消息
				processChatDetail((ChatDetail)message);
				break;
			case 33: //用户聊天话题
				processTalk((Talk)message);
				break;
			case 35: //添加话题对话消息
				processTalkDetail((TalkDetail)message);
				break;
			case 50: //系统消息提醒
				processSystemMessageNotify((SystemMessageNotify)message);
				break;
			case 48: //系统消息
				processSystemMessage((SystemMessage)message);
				break;
			case 80: //文件传输请求
				processFileTransferRequest((FileTransferRequest)message);
				break;
			case 81: //文件传输请求回复
				processFileTransferAck((FileTransferAck)message);
				break;
			case 82: //取消文件传送
				processFileTransferCancel((FileTransferCancel)message);
				break;
		}
	}
	
	/**
	 * 客户端收到推送消息
	 * @param messageClass
	 * @throws Exception
	 */
	public void processReceivedPushMessage(String messageClass) throws Exception {
		// Only the "SystemMessage" class is handled; other values do nothing.
		if("SystemMessage".equals(messageClass)) {
			updateSystemMessages(); //更新系统消息
			//弹出系统消息页面
			Intent intent = new Intent(androidClient, Activity.class);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("url", Environment.contextPath + "/im/systemMessages.shtml");
			androidClient.startActivity(intent);
		}
	}
	
	/**
	 * 把消息放入发送队列
	 * @param message
	 * @throws Exception 
	 */
	private void putMessageIntoQueue(Message message, int priority) throws Exception {
		//把消息放入发送队列
		synchronized(this) {
			Log.i("IM", "put a message into queue, class name is " + message.getClass().getSimpleName() + ".");
			//发送队列满了，删除登录消息以外的旧消息
			int queueSize = sendMessageQueue.size();
			// When the queue holds 100 or more messages, the oldest non-Login messages are removed
			// until it holds 99, so after the add it has at most 100 unless Login messages alone
			// fill it.
			for(Iterator<Message> it = sendMessageQueue.iterator(); queueSize>=100 && it.hasNext(); ) {
				Message msg = it.next();
				if(msg instanceof Login) continue;
				it.remove();
				queueSize--;
			}
			sendMessageQueue.add(message);
			if(selector != null) {
				// Ends the send loop's 10-second select early so the new message goes out right
				// away.
				selector.wakeup(); //唤醒数据收发线程,发送消息
			}
		}	
	}
	
	/**
	 * 连接服务器,登录
	 * @throws Exception 
	 */
	private synchronized void login() throws Exception {
		String loginName = ServiceFactory.getSessionService().getLoginName();
		if(loginName==null) {
			stopConnection();
			return; //非登录状态
		}
		// Same account, with traffic within 300000 ms: the existing connection is kept. Otherwise
		// it is dropped and rebuilt.
		if(loginName.equals(this.loginName)) { //与上次登录的账号一致
			//如果上次连接在5分钟内,仍然活动,那么不需要重新连接
			if(channel!=null && System.currentTimeMillis() - lastTransfer < 300000) {
				return;
			}
			//上次连接可能断开了,重新连接
			stopConnection(); //先关闭连接
		}
		if(channel!=null && !channel.isOpen()) {
			stopConnection();
		}
		// connectServer eventually calls doLogin from doConnectServer; an open channel gets the
		// Login message queued at once.
		if(channel==null) { //没有活动的连接,重新连接服务器
			connectServer();
		}
		else { //连接服务器,准备登录
			doLogin();
		}
	}
	
	/**
	 * 执行登录操作
	 * @throws Exception
	 */
	private void doLogin() throws Exception {
		// Not yet connected: doConnectServer calls this again once the socket is up.
		if(!connected) return;
		Log.i("IM", "login");
		// Clearing userId holds back all non-Login messages until the LoginAck arrives.
		userId = null;
		loginName = ServiceFactory.getSessionService().getLoginName();
		//厂商推送SDK
		if(Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) { //华为推送
			if(ServiceFactory.getPageService().isHuaweiPushSupport()) { //华为推送支持
				PushManager.requestToken(androidClient);
				PushManager.enableReceiveNotifyMsg(androidClient, true);
			}
		}
		else { //小米推送
			String appId = ServiceFactory.getPageService().getMiPushAppId();
			if(appId!=null && !appId.isEmpty()) {
				MiPushClient.registerPush(
						androidClient, 
						appId, 
						ServiceFactory.getPageService().getMiPushAppKey());  
			}
		}
		//登录
		Login login = new Login();
		// The login name is DES-encrypted with the last 8 characters of deviceId as the key, so
		// deviceId must be at least 8 characters long.
		login.setLoginName(DesUtils.desEncrypt(loginName, Environment.deviceId.substring(Environment.deviceId.length() - 8), "utf-8", "DES"));
		login.setDeviceId(Environment.deviceId);
		status = IM_PERSON_STATUS_ONLINE;
		login.setStatus(status);
		login.setChatSupport(true);
		login.setSystemMessageSupport(true);
		putMessageIntoQueue(login, 0);
		// Queued after Login, so the system-message request is sent only after the LoginAck has
		// set userId.
		updateSystemMessages();
	}
	
	/**
	 * 注销,10秒后强制断开连接
	 * @throws Exception
	 */
	public void logout() throws Exception {
		// ExitClient is queued. stopConnection runs after 10000 ms whether or not it was sent, and
		// the nulled channel prevents a reconnect.
		putMessageIntoQueue(new ExitClient(), -1);
		Environment.handler.postDelayed(new Runnable() {
			public void run() {
				//强制断开连接
				stopConnection();
			}
		}, 10000);
	}

	/**
	 * 创建会话
	 * @throws Exception 
	 */
	public void createChat() throws Exception {
		
	}
	
	/**
	 * 移除所有通知
	 * @throws Exception
	 */
	public void removeNotifications() throws Exception {
		// Resetting the counts makes the next notification title start again at 1.
		notificationNumbers.clear();
		NotificationManager notificationManager = (NotificationManager)androidClient.getSystemService(Context.NOTIFICATION_SERVICE); //通知管理器
		notificationManager.cancelAll();
	}
	
	/**
	 * 处理登录回复
	 * @param loginAck
	 * @throws Exception
	 */
	private void processLoginAck(LoginAck loginAck) throws Exception {
		// A null userId means the login was refused. stopConnection ends the loop without a retry.
		if(loginAck.getUserId()==null) { //登录失败
			stopConnection(); //停止连接
		}
		else { //登录成功
			userId = loginAck.getUserId(); //用户ID
			status = loginAck.getStatus();
		}
	}

	/**
	 * 处理人员状态改变
	 * @param personStatusChanged
	 * @throws Exception 
	 */
	private void processPersonStatusChanged(PersonStatusChanged personStatusChanged) throws Exception {
		
	}

	/**
	 * 处理新消息 
	 * @param chatDetail
	 * @throws Exception 
	 */
	private void processChatDetail(ChatDetail chatDetail) throws Exception {
		
	}

	/**
	 * 处理新增话题 
	 * @param talk
	 * @throws Exception 
	 */
	private void processTalk(Talk talk) throws Exception {
		
	}
	
	/**
	 * 处理新话题回复
	 * @param talkDetail
	 * @throws Exception 
	 */
	private void processTalkDetail(TalkDetail talkDetail) throws Exception {	
		
	}
	
	/**
	 * 处理系统消息提醒
	 * @param systemMessageNotify
	 * @throws Exception
	 */
	private void processSystemMessageNotify(final SystemMessageNotify systemMessageNotify) throws Exception {
		// In the foreground only a sound plays. In the background a notification opens the
		// system-message page.
		if(androidClient.activeActivity!=null) {
			RingtoneManager.getRingtone(androidClient, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
		}
		else {
			//发送通知,点击通知后打开系统消息
			String url = Environment.contextPath + "/im/systemMessages.shtml";
			sendNotify(NOTIFICATION_SYSTEM_MESSAGE_ID, 
					   systemMessageNotify.getSenderName(), 
					   systemMessageNotify.getContent(), 
					   systemMessageNotify.getContent(),
					   Notification.DEFAULT_ALL, 
					   url);
		}
		//更新系统消息,防止没有收到新系统消息提醒
		Environment.handler.postDelayed(new Runnable() {
			public void run() {
				try {
					updateSystemMessages(systemMessageNotify.getSystemMessageId());
				}
				catch (Exception e) {
					Log.e("IMService", "updateSystemMessages", e);
				}
			}
		}, 200);
	}
	
	/**
	 * 更新系统消息
	 * @throws Exception
	 */
	public void updateSystemMessages() throws Exception {
		updateSystemMessages(-1);
	}
	
	/**
	 * 更新系统消息,messageId为-1或该消息尚未保存时,请求最后一条消息之后的消息
	 * @param messageId
	 * @throws Exception
	 */
	private void updateSystemMessages(long messageId) throws Exception {
		synchronized(systemMessageLock) {
			JSONArray systemMessages = getSystemMessages();
			// A request is sent for -1 or an unknown id. It carries the sendTime of the last
			// stored message, or no time if none are stored.
			if(messageId==-1 || JSONUtils.findObjectByProperty(systemMessages, "id", "" + messageId)==null) { //messageId消息尚未更新
				SystemMessageRequest systemMessageRequest = new SystemMessageRequest();
				if(systemMessages!=null && systemMessages.length()!=0) {
					systemMessageRequest.setLastMessageTime(JSONUtils.getTimestamp(JSONUtils.getJSONObject(systemMessages, systemMessages.length()-1), "sendTime").getTime());
				}
				putMessageIntoQueue(systemMessageRequest, -1);	
			}
		}
	}
	
	/**
	 * 处理系统消息
	 * @param systemMessage
	 * @throws Exception
	 */
	private void processSystemMessage(SystemMessage systemMessage) throws Exception {
		// Cancelling the pending refresh and posting a new one 300 ms later turns a burst of
		// messages into one refresh after the last of them.
		if(updateSystemMessageCallback!=null) {
			Environment.handler.removeCallbacks(updateSystemMessageCallback);
		}
		//保存系统消息
		saveSystemMessage(systemMessage);
		//刷新界面
		if(androidClient.activeActivity!=null) {
			updateSystemMessageCallback = new Runnable() {
				public void run() {
					try {
						androidClient.activeActivity.onSystemMessageReceived();
						updateSystemMessageCallback = null;
					}
					catch (Exception e) {
						Log.e("IMService", "onSystemMessageReceived", e); 
					}
				}
			};
			Environment.handler.postDelayed(updateSystemMessageCallback, 300); //避免频繁刷新界面
		}
	}
	
	/**
	 * 更新桌面图标上的消息数量
	 */
	private void updateShortcutBadger() {
		// The badge shows the system and chat unread counts combined.
		ShortcutBadger.applyCount(androidClient, unreadSystemMessageCount + unreadChatTalkCount);
	}
	
	/**
	 * 处理文件传输请求
	 * @param fileTransferRequest
	 * @throws Exception 
	 */
	private void processFileTransferRequest(FileTransferRequest fileTransferRequest) throws Exception {
		
	}
	
	/**
	 * 处理文件传输请求回复
	 * @param fileTransferAck
	 * @throws Exception 
	 */
	private void processFileTransferAck(FileTransferAck fileTransferAck) throws Exception {
	
	}
	
	/**
	 * 处理取消文件传送
	 * @param fileTransferCancel
	 * @throws Exception 
	 */
	private void processFileTransferCancel(FileTransferCancel fileTransferCancel) throws Exception {
		
	}
	
	/**
	 * 显示通知
	 * @param notificationId
	 * @param title
	 * @param content
	 * @param tickerText
	 * @param mode
	 * @param webLink
	 */
	private void sendNotify(int notificationId, String title, String content, String tickerText, int mode, String webLink) {
		NotificationManager notificationManager = (NotificationManager)androidClient.getSystemService(Context.NOTIFICATION_SERVICE); //通知管理器
		// getActiveNotifications needs API 21 and returns only this app's notifications. A notice
		// within the last 5000 ms reduces the defaults to lights, which silences sound and
		// vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
			//找出最后一条通知的时间
			long lastPostTime = 0;
			for(int i = 0; i < notifications.length; i++) {
				lastPostTime = Math.max(lastPostTime, notifications[i].getPostTime());
			}
			//如果5秒内有通知发出,关闭响声
			if(System.currentTimeMillis() - lastPostTime < 5000) {
				mode = Notification.DEFAULT_LIGHTS;
			}
		}
		Integer notificationNumber = notificationNumbers.get(notificationId);
		// The first notice for an ID counts 1, the next 2, and so on; the title then reads like
		// "title(2条消息)".
		notificationNumber = (notificationNumber==null ? 1 : notificationNumber.intValue() + 1);
		notificationNumbers.put(notificationId, notificationNumber);
	    Notification.Builder builder = new Notification.Builder(androidClient);  
	    Intent resultIntent = new Intent(androidClient, Activity.class);
		resultIntent.putExtra("url", webLink);
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so the
		// notification opens the newest webLink.
		final PendingIntent pendingIntent = PendingIntent.getActivity(androidClient,  
																	  0, 
																	  resultIntent,  
																	  PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentTitle(title + (notificationNumber==null ? "" : "(" + notificationNumber + "条消息)")). 
		       setContentText(content). 
		       setTicker(tickerText). 
		       setDefaults(mode). 
		       setSmallIcon(androidClient.getResourceId("drawable", "icon")).
		       setContentIntent(pendingIntent).
		       setAutoCancel(true).
		       setWhen(System.currentTimeMillis());
		Notification notification = builder.build();
		ShortcutBadger.applyNotification(androidClient, notification, notificationNumber);
		notificationManager.notify(notificationId, notification);
	}
	
	/**
	 * 保存系统消息
	 * @param systemMessage
	 * @throws Exception 
	 */
	private void saveSystemMessage(SystemMessage systemMessage) throws Exception {
		synchronized(systemMessageLock) {
			AssetFile systemMessagesFile = getSystemMessagesFile();
			JSONArray systemMessages = JSONUtils.parseJSONArray(systemMessagesFile);
			// A missing or unreadable file starts a new list and resets the unread count to 0 so
			// that the count matches the file.
			if(systemMessages==null) {
				systemMessages = new JSONArray();
				setUnreadSystemMessageCount(0); //重置未读系统消息数
			}
			// Messages are matched by their id as a string, so a message delivered twice is saved
			// and counted once.
			if(JSONUtils.findObjectByProperty(systemMessages, "id", "" + systemMessage.getId())==null) { //消息ID不存在,防止重复保存
				JSONObject systemMessageJO = new JSONObject();
				JSONUtils.setLong(systemMessageJO,  "id",  systemMessage.getId());
				JSONUtils.setLong(systemMessageJO,  "sourceMessageId",  systemMessage.getSourceMessageId());
				JSONUtils.setString(systemMessageJO, "senderName", systemMessage.getSenderName());
				JSONUtils.setString(systemMessageJO, "senderPortrait", systemMessage.getSenderPortrait());
				JSONUtils.setTimestamp(systemMessageJO, "sendTime", systemMessage.getSendTime());
				JSONUtils.setString(systemMessageJO, "content", systemMessage.getContent());
				JSONUtils.setString(systemMessageJO, "webLink", systemMessage.getWebLink());
				systemMessages.put(systemMessageJO);
				//消息数超过200条时,删除排在前面的已读消息
				for(int i = 0; systemMessages.length() > 200 && systemMessages.length()>0 && JSONUtils.getBoolean((JSONObject)systemMessages.get(i), "visited"); ) {
					systemMessages.remove(i);
				}
				//保存
				systemMessagesFile.saveString(systemMessages.toString(), "utf-8", Long.MAX_VALUE);
				//增加未读消息数
				setUnreadSystemMessageCount(unreadSystemMessageCount + 1);
			}
		}
	}
	
	/**
	 * 获取系统消息,没有系统消息时返回null
	 * @return
	 * @throws Exception
	 */
	public JSONArray getSystemMessages() throws Exception {
		synchronized(systemMessageLock) {
			//加载系统消息
			final AssetFile systemMessagesFile = getSystemMessagesFile(); //系统消息文件
			// Null when no keys exist, as well as when the file holds no array.
			return (systemMessagesFile==null ?  null : JSONUtils.parseJSONArray(systemMessagesFile));
		}
	}
	
	/**
	 * 获取系统消息文件
	 * @return
	 * @throws Exception
	 */
	private AssetFile getSystemMessagesFile() throws Exception {
		// The file name is the MD5 of a fixed string under temporary/. Without "systemMessage"
		// keys from the data service, no file is returned.
		AssetFile systemMessagesFile = new AssetFile("temporary/" + Md5Utils.md5Encrypt("systemMessages"), Environment.resources, Environment.cachePath);
		String[] keys = ServiceFactory.getDataService().getEncryptKeys("systemMessage");
		if(keys==null) {
			systemMessagesFile = null;
		}
		else {
			systemMessagesFile.setKeys(keys);
		}
		return systemMessagesFile;
	}
	
	/**
	 * 读取未读系统消息数
	 * @return
	 * @throws Exception
	 */
	public int getUnreadSystemMessageCount() throws Exception {
		return unreadSystemMessageCount;
	}
	
	/**
	 * 设置未读系统消息数
	 * @param count
	 * @throws Exception
	 */
	private void setUnreadSystemMessageCount(int count) throws Exception {
		// Negative counts are clamped to 0. The value is persisted so the constructor can restore
		// it, and the badge is refreshed.
		unreadSystemMessageCount = Math.max(0, count);
		androidClient.setPreference("unreadSystemMessageCount", "" + unreadSystemMessageCount);
		updateShortcutBadger(); //更新图标未读消息数
	}
	
	/**
	 * 反馈系统消息
	 * @param ids
	 * @throws Exception
	 */
	public void feedbackSystemMessages(List<String> ids) throws Exception {
		// Example: ids ["5","7"], both unread. Both are marked visited, the unread count drops by
		// 2, and sourceMessageIds becomes their two source ids joined by a comma. Ids already
		// visited add nothing.
		String sourceMessageIds = null;
		synchronized(systemMessageLock) {
			JSONArray systemMessages = getSystemMessages();
			if(systemMessages==null) return; //没有系统消息文件或密钥
			for(int i = 0; i < systemMessages.length(); i++) {
				JSONObject systemMessage = JSONUtils.getJSONObject(systemMessages, i);
				String id = JSONUtils.getString(systemMessage, "id");
				if(ids.contains(id)) {
					if(!JSONUtils.getBoolean(systemMessage, "visited")) {
						JSONUtils.setBoolean(systemMessage, "visited", true); //设置已读
						//减少未读消息数
						setUnreadSystemMessageCount(unreadSystemMessageCount - 1);
						sourceMessageIds = (sourceMessageIds==null ? "" : sourceMessageIds + ",") + JSONUtils.getString(systemMessage, "sourceMessageId");
					}
				}
			}
			AssetFile systemMessagesFile = getSystemMessagesFile(); //系统消息文件
			// The file is rewritten even when no entry changed.
			systemMessagesFile.saveString(systemMessages.toString(), "utf-8", Long.MAX_VALUE);
		}
		//刷新消息数
		if(androidClient.activeActivity!=null) {
			androidClient.activeActivity.updateSystemMessageCount();
		}
		// Feedback is queued only when at least one message became visited in this call.
		if(sourceMessageIds!=null) {
			SystemMessageFeedback systemMessageFeedback = new SystemMessageFeedback();
			systemMessageFeedback.setSourceMessageIds(sourceMessageIds);
			putMessageIntoQueue(systemMessageFeedback, -1);
		}
	}
	
	/**
	 * 保存推送Token
	 * @param token
	 * @throws Exception
	 */
	public void saveUserPushToken(final String token) throws Exception {
		// An unchanged token sends no request.
		if(token.equals(androidClient.getPreference("pushToken", null))) return; //令牌没有修改
		//保存推送token
		String url = Environment.contextPath + "/mobile/token.shtml?manufacturer=" + Build.MANUFACTURER + "&token=" + URLEncoder.encode(token, "utf-8");
		ServiceFactory.getDataService().openRequest(url, 
													DataService.ResponseDataType.JSON, 
													true,  //使用缓存数据
													false, //删除缓存
													false, //不缓存响应
													0, //缓存有效期
													0, //数据有效期
													new DataService.DataServiceCallback() {
														public void onDataDownloaded(String url, Object data, String owner, boolean fromCache) throws Exception {
															super.onDataDownloaded(url, data, owner, fromCache);
															JSONObject result = (JSONObject)data;
															if("OK".equals(JSONUtils.getString(result, "systemPrompt")))  {
																//记录到本地
																androidClient.setPreference("pushToken", token);
															}
														}
													}
		);	
	}
	
	/**
	 * 删除用户推送Token
	 * @throws Exception
	 */
	public void removeUserPushToken() throws Exception {
		//删除推送token
		String url = Environment.contextPath + "/mobile/token.shtml?remove=true";
		// The local token is cleared only on "OK", so a later saveUserPushToken with the same
		// token uploads it again.
		ServiceFactory.getDataService().openRequest(url, 
													DataService.ResponseDataType.JSON, 
													false,  //使用缓存数据
													false, //删除缓存
													false, //不缓存响应
													0, //缓存有效期
													0, //数据有效期
													new DataService.DataServiceCallback() {
														public void onDataDownloaded(String url, Object data, String owner, boolean fromCache) throws Exception {
															super.onDataDownloaded(url, data, owner, fromCache);
															JSONObject result = (JSONObject)data;
															if("OK".equals(JSONUtils.getString(result, "systemPrompt")))  {
																//清除本地记录
																androidClient.setPreference("pushToken", null);
															}
														}
													}
		);	
	}
}
