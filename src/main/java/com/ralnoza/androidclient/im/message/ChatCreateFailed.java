package com.ralnoza.androidclient.im.message;

/**
 * 创建会话失败消息
 */
public class ChatCreateFailed extends Message {

}
