/*
 * Hashes UTF-8 text with MD5 into lowercase hex.
 */
package com.ralnoza.androidclient.util;

import java.security.MessageDigest;

/**
 * MD5工具
 *
 */
public class Md5Utils {
	
	/**
	 * MD5摘要, 返回32位小写十六进制(可用作文件名)
	 * @param text
	 * @return
	 */
	public static String md5Encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder result = new StringBuilder();
			for(byte b : digest) {
				// Masking with 0xff stops sign extension, so byte -1 prints "ff". Sixteen bytes
				// give 32 characters.
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		}
		catch(Exception e) {
			// Checked exceptions from getInstance or getBytes are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
