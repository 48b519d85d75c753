/*
 * Holds the app's custom permission name for receiving push messages.
 */
package com.ralnoza.androidclient.zhangzhou;

public final class Manifest {
    public static final class permission {
        //小米消息推送权限
        public static final String MIPUSH_RECEIVE = "com.ralnoza.androidclient.zhangzhou.permission.MIPUSH_RECEIVE";
    }
}
