package com.ralnoza.androidclient;

/**
 * 透明窗口,承载对话框和弹出栏;与Activity只差在清单中设置的透明主题
 */
public class TransparentActivity extends Activity {

}
