package com.ralnoza.androidclient.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密工具, 模式DES/ECB/PKCS5Padding, 密钥取key的UTF-8编码的前8个字节
 *
 */
public class DesUtils {
	
	/**
	 * 加密文本, 返回Base64编码(不换行)的密文
	 * @param text
	 * @param key
	 * @param charset
	 * @param algorithm
	 * @return
	 * @throws Exception
	 */
	public static String desEncrypt(String text, String key, String charset, String algorithm) throws Exception {
		byte[] data = text.getBytes(charset);
		return Base64.encodeToString(desEncrypt(data, 0, data.length, key, algorithm), Base64.NO_WRAP);
	}
	
	/**
	 * 解密Base64编码的密文
	 * @param text
	 * @param key
	 * @param charset
	 * @param algorithm
	 * @return
	 * @throws Exception
	 */
	public static String desDecrypt(String text, String key, String charset, String algorithm) throws Exception {
		return new String(desDecrypt(Base64.decode(text, Base64.NO_WRAP), key, algorithm), charset);
	}
	
	/**
	 * 加密字节
	 * @param data
	 * @param offset
	 * @param length
	 * @param key
	 * @param algorithm
	 * @return
	 * @throws Exception
	 */
	public static byte[] desEncrypt(byte[] data, int offset, int length, String key, String algorithm) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE, key, algorithm).doFinal(data, offset, length);
	}
	
	/**
	 * 解密字节
	 * @param data
	 * @param key
	 * @param algorithm
	 * @return
	 * @throws Exception
	 */
	public static byte[] desDecrypt(byte[] data, String key, String algorithm) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE, key, algorithm).doFinal(data);
	}
	
	private static Cipher getCipher(int mode, String key, String algorithm) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance(algorithm).generateSecret(new DESKeySpec(key.getBytes("utf-8"))));
		return cipher;
	}
}
