package com.ralnoza.androidclient.im.message;

/**
 * 消息接收确认
 */
public class RetrieveMessage extends Message {

}
