/*
 * Converts Message objects to and from bytes. The constructor instantiates each listed class once
 * to learn its command and builds a command-to-class map. putMessageIntoBuffer writes the header
 * from the Message getters, then the subclass's own fields. parseMessage reads the header, finds
 * the class by command byte and fills the same fields back by reflection. Writer and reader agree
 * on field order only because both go through getFields, which sorts by name; any encryption
 * covers the whole serialised body at once.
 */
package com.ralnoza.androidclient.im.parser;

import com.ralnoza.androidclient.im.message.ChatCreateFailed;
import com.ralnoza.androidclient.im.message.ChatDetail;
import com.ralnoza.androidclient.im.message.ChatDetailRequest;
import com.ralnoza.androidclient.im.message.CloseCustomerServiceChat;
import com.ralnoza.androidclient.im.message.CreateChat;
import com.ralnoza.androidclient.im.message.CreateCustomerServiceChat;
import com.ralnoza.androidclient.im.message.CreateGroupChat;
import com.ralnoza.androidclient.im.message.ExitClient;
import com.ralnoza.androidclient.im.message.FileTransferAck;
import com.ralnoza.androidclient.im.message.FileTransferCancel;
import com.ralnoza.androidclient.im.message.FileTransferComplete;
import com.ralnoza.androidclient.im.message.FileTransferRequest;
import com.ralnoza.androidclient.im.message.KeepAlive;
import com.ralnoza.androidclient.im.message.Login;
import com.ralnoza.androidclient.im.message.LoginAck;
import com.ralnoza.androidclient.im.message.Logoff;
import com.ralnoza.androidclient.im.message.Message;
import com.ralnoza.androidclient.im.message.OfflineCheck;
import com.ralnoza.androidclient.im.message.PersonStatusChanged;
import com.ralnoza.androidclient.im.message.RetrieveMessage;
import com.ralnoza.androidclient.im.message.ServerException;
import com.ralnoza.androidclient.im.message.SessionFailed;
import com.ralnoza.androidclient.im.message.SystemMessage;
import com.ralnoza.androidclient.im.message.SystemMessageFeedback;
import com.ralnoza.androidclient.im.message.SystemMessageNotify;
import com.ralnoza.androidclient.im.message.SystemMessageRequest;
import com.ralnoza.androidclient.im.message.Talk;
import com.ralnoza.androidclient.im.message.TalkDetail;
import com.ralnoza.androidclient.im.message.TalkDetailRequest;
import com.ralnoza.androidclient.util.BeanUtils;
import com.ralnoza.androidclient.util.BufferUtils;
import com.ralnoza.androidclient.util.DesUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IM消息解析,客户端和服务器共用.
 * 通讯包内容: STR会话ID, BYTE命令, BYTE应用类型, BYTE状态, STR用户ID, [消息体]
 * 消息体: 具体消息类自己声明的字段,按字段名排序,依次写入; desKey不为null时整体DES加密; 没有字段时不写
 * STR: int32字节数(-1为null) + UTF-8; long和Timestamp(毫秒,-1为null)为int64; boolean和byte为1字节; 整数高位在前
 */
public class MessageParser {
	/**
	 * Each class needs an accessible no-argument constructor, since both the constructor and
	 * parseMessage call newInstance on it; a new message type is receivable only once listed here.
	 */
	private static final Class<?>[] MESSAGE_CLASSES = {
		Login.class, LoginAck.class, Logoff.class, ExitClient.class, KeepAlive.class, PersonStatusChanged.class, SessionFailed.class,
		CreateChat.class, CreateGroupChat.class, ChatDetailRequest.class, ChatDetail.class, Talk.class, TalkDetailRequest.class, TalkDetail.class,
		SystemMessage.class, SystemMessageFeedback.class, SystemMessageNotify.class, SystemMessageRequest.class,
		FileTransferRequest.class, FileTransferAck.class, FileTransferCancel.class, FileTransferComplete.class,
		ChatCreateFailed.class, OfflineCheck.class, RetrieveMessage.class, ServerException.class, CreateCustomerServiceChat.class, CloseCustomerServiceChat.class
	};
	/**
	 * If two classes share a command code, the later one in MESSAGE_CLASSES replaces the earlier
	 * in this map.
	 */
	private Map<Byte, Class<?>> messageClasses = new HashMap<Byte, Class<?>>(); //命令代码:消息类

	public MessageParser() {
		try {
			for(Class<?> messageClass : MESSAGE_CLASSES) {
				byte command = ((Message)messageClass.newInstance()).getCommand();
				if(command!=0) { //没有命令代码的消息不能收发
					messageClasses.put(command, messageClass);
				}
			}
		}
		catch(Exception e) {
			// Any instantiation failure becomes an Error, so one bad entry stops the parser from
			// being built at all rather than leaving a partial map.
			throw new Error(e);
		}
	}

	/**
	 * 把消息写入缓存区
	 * @param message
	 * @param buffer
	 * @param offset 开始位置
	 * @param desKey 为null时不加密
	 * @return 写入的字节数
	 * @throws Exception 超出缓存区时抛出
	 */
	public int putMessageIntoBuffer(Message message, byte[] buffer, int offset, String desKey) throws Exception {
		// A one-element array lets putString advance the shared write position; plain-offset
		// helpers are followed by manual advances instead.
		int[] index = {offset};
		BufferUtils.putString(message.getSessionId(), buffer, index);
		buffer[index[0]++] = message.getCommand();
		buffer[index[0]++] = message.getAppType();
		buffer[index[0]++] = message.getStatus();
		BufferUtils.putString(message.getUserId(), buffer, index);
		//消息体
		byte[] body = new byte[buffer.length];
		int[] bodyIndex = {0};
		for(Field field : getFields(message.getClass())) {
			putValue(field.getType(), BeanUtils.getDeclaredFieldValue(message.getClass(), message, field.getName()), body, bodyIndex);
		}
		int bodyLength = bodyIndex[0];
		// A body-less message ends right after the user ID, which parseMessage detects when its
		// position reaches end.
		if(bodyLength==0) return index[0] - offset;
		if(desKey!=null) {
			// The encrypted array's size need not equal the plain length, so bodyLength is reset
			// from it.
			body = DesUtils.desEncrypt(body, 0, bodyLength, desKey, "DES");
			bodyLength = body.length;
		}
		System.arraycopy(body, 0, buffer, index[0], bodyLength);
		// Returns the total written from offset; for example, offset 10, header ending at 40 and a
		// 16-byte body give 46.
		return index[0] + bodyLength - offset;
	}

	/**
	 * 解析消息
	 * @param data
	 * @param begin 会话ID之后的位置
	 * @param end 结束位置(不含)
	 * @param sessionId
	 * @param desKey 为null时不解密
	 * @return 未知命令返回null
	 * @throws Exception
	 */
	public Message parseMessage(byte[] data, int begin, int end, String sessionId, String desKey) throws Exception {
		int[] index = {begin};
		// The first byte after the session ID is the command; an unregistered code returns null
		// before anything else is read.
		Class<?> messageClass = messageClasses.get(data[index[0]++]);
		if(messageClass==null) return null;
		Message message = (Message)messageClass.newInstance();
		message.setSessionId(sessionId);
		message.setAppType(data[index[0]++]);
		message.setStatus(data[index[0]++]);
		// The string may use at most the bytes left before end.
		message.setUserId(BufferUtils.getString(data, index, end - index[0]));
		// No bytes after the user ID means no body, so the fields keep their defaults.
		if(index[0]>=end) return message;
		//消息体
		byte[] body = Arrays.copyOfRange(data, index[0], end);
		if(desKey!=null) {
			body = DesUtils.desDecrypt(body, desKey, "DES");
		}
		int[] bodyIndex = {0};
		// Fields are read in the same name-sorted order the writer used, each advancing bodyIndex
		// by its encoded size.
		for(Field field : getFields(messageClass)) {
			BeanUtils.setDeclaredFieldValue(messageClass, message, field.getName(), getValue(field.getType(), body, bodyIndex));
		}
		return message;
	}

	/**
	 * 获取消息类自己声明的字段,按名称排序(ART和JVM返回的字段顺序不同)
	 * @param messageClass
	 * @return
	 */
	private List<Field> getFields(Class<?> messageClass) {
		List<Field> fields = new ArrayList<Field>();
		for(Field field : messageClass.getDeclaredFields()) {
			// getDeclaredFields excludes inherited fields, so Message's header fields never enter
			// the body; statics and compiler-added synthetic fields are skipped as well.
			if(!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				fields.add(field);
			}
		}
		// String.compareTo is case-sensitive; Login's fields, for instance, sort as chatSupport,
		// deviceId, loginName, systemMessageSupport.
		Collections.sort(fields, new Comparator<Field>() {
			public int compare(Field field, Field otherField) {
				return field.getName().compareTo(otherField.getName());
			}
		});
		return fields;
	}

	/**
	 * 写入字段值
	 */
	private void putValue(Class<?> type, Object value, byte[] buffer, int[] index) throws Exception {
		if(type==byte.class) {
			// Primitive fields arrive boxed from reflection, so the casts unbox them.
			buffer[index[0]++] = (Byte)value;
		}
		else if(type==boolean.class) {
			buffer[index[0]++] = (byte)((Boolean)value ? 1 : 0);
		}
		else if(type==int.class) {
			// putInt takes a plain offset, so the position is advanced by 4 by hand.
			BufferUtils.putInt((Integer)value, buffer, index[0]);
			index[0] += 4;
		}
		else if(type==long.class) {
			putLong((Long)value, buffer, index);
		}
		else if(type==String.class) {
			BufferUtils.putString((String)value, buffer, index);
		}
		else if(type==Timestamp.class) {
			// A null Timestamp is written as -1, which is why a real time of -1 ms would read back
			// as null.
			putLong(value==null ? -1 : ((Timestamp)value).getTime(), buffer, index);
		}
		else {
			// Only the exact types above are accepted; a boxed Integer or a double field, for
			// example, throws here.
			throw new Exception("unsupported field type " + type.getName());
		}
	}

	/**
	 * 读取字段值
	 */
	private Object getValue(Class<?> type, byte[] buffer, int[] index) throws Exception {
		if(type==byte.class) {
			return buffer[index[0]++];
		}
		else if(type==boolean.class) {
			return buffer[index[0]++]!=0;
		}
		else if(type==int.class) {
			// Here getInt takes the position array and advances it itself.
			return BufferUtils.getInt(buffer, index);
		}
		else if(type==long.class) {
			return getLong(buffer, index);
		}
		else if(type==String.class) {
			// A string may extend at most to the end of the body.
			return BufferUtils.getString(buffer, index, buffer.length - index[0]);
		}
		else if(type==Timestamp.class) {
			long time = getLong(buffer, index);
			return time==-1 ? null : new Timestamp(time);
		}
		throw new Exception("unsupported field type " + type.getName());
	}

	private void putLong(long value, byte[] buffer, int[] index) throws Exception {
		// The unsigned shift puts the high 32 bits first; for example, 0x0000000100000002 becomes
		// the ints 1 then 2. Both writes use fixed offsets, so index is advanced by 8 afterwards.
		BufferUtils.putInt((int)(value>>>32), buffer, index[0]);
		BufferUtils.putInt((int)value, buffer, index[0] + 4);
		index[0] += 8;
	}

	private long getLong(byte[] buffer, int[] index) throws Exception {
		// The high word is read first, which advances index to the low word.
		long high = BufferUtils.getInt(buffer, index);
		// Masking stops a negative low word from sign-extending over the high half. For example,
		// high 0 with low -1 gives 4294967295, not -1, while high -1 with low -1 gives -1.
		return (high<<32) | (BufferUtils.getInt(buffer, index) & 0xFFFFFFFFL);
	}
}
