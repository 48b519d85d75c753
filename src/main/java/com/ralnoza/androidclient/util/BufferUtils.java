package com.ralnoza.androidclient.util;

/**
 * 字节缓冲工具, 大端字节序; 字符串为int32长度(-1表示null) + UTF-8字节
 *
 */
public class BufferUtils {
	
	/**
	 * 读取int, index[0]前进4
	 * @param buffer
	 * @param index
	 * @return
	 */
	public static int getInt(byte[] buffer, int[] index) {
		int i = index[0];
		index[0] += 4;
		return ((buffer[i] & 0xff)<<24) | ((buffer[i + 1] & 0xff)<<16) | ((buffer[i + 2] & 0xff)<<8) | (buffer[i + 3] & 0xff);
	}
	
	/**
	 * 写入int
	 * @param value
	 * @param buffer
	 * @param offset
	 */
	public static void putInt(int value, byte[] buffer, int offset) {
		buffer[offset] = (byte)(value>>>24);
		buffer[offset + 1] = (byte)(value>>>16);
		buffer[offset + 2] = (byte)(value>>>8);
		buffer[offset + 3] = (byte)value;
	}
	
	/**
	 * 读取字符串, index[0]前进4+长度
	 * @param buffer
	 * @param index
	 * @param maxLength 从index[0]起可读取的最大字节数
	 * @return
	 * @throws Exception
	 */
	public static String getString(byte[] buffer, int[] index, int maxLength) throws Exception {
		int begin = index[0];
		int length = getInt(buffer, index);
		if(length==-1) {
			return null;
		}
		if(length<-1 || length + 4>maxLength || begin + 4 + length>buffer.length) {
			throw new Exception("invalid string length " + length);
		}
		index[0] += length;
		return new String(buffer, begin + 4, length, "utf-8");
	}
	
	/**
	 * 写入字符串, index[0]前进4+长度
	 * @param value
	 * @param buffer
	 * @param index
	 * @throws Exception
	 */
	public static void putString(String value, byte[] buffer, int[] index) throws Exception {
		byte[] bytes = value==null ? null : value.getBytes("utf-8");
		putInt(bytes==null ? -1 : bytes.length, buffer, index[0]);
		index[0] += 4;
		if(bytes!=null) {
			System.arraycopy(bytes, 0, buffer, index[0], bytes.length);
			index[0] += bytes.length;
		}
	}
	
	/**
	 * 连接两段字节, buffer0为null时长度应为0
	 * @param buffer0
	 * @param offset0
	 * @param length0
	 * @param buffer1
	 * @param offset1
	 * @param length1
	 * @return
	 */
	public static byte[] concat(byte[] buffer0, int offset0, int length0, byte[] buffer1, int offset1, int length1) {
		byte[] result = new byte[length0 + length1];
		if(length0>0) {
			System.arraycopy(buffer0, offset0, result, 0, length0);
		}
		System.arraycopy(buffer1, offset1, result, length0, length1);
		return result;
	}
}
