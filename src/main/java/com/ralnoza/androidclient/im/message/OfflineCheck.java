package com.ralnoza.androidclient.im.message;

/**
 * 离线消息检查
 */
public class OfflineCheck extends Message {
	
}
