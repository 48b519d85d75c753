package com.ralnoza.androidclient.zhangzhou;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
