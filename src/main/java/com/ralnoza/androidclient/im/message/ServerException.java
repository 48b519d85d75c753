package com.ralnoza.androidclient.im.message;

/**
 * 服务器错误消息
 */
public class ServerException extends Message {

}
