package com.velvimex.sales.distribution.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.velvimex.sales.distribution.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1288000002;
  public static final String VERSION_NAME = "1.28.8";
}
