package com.gardetia.v8.bootloader;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gardetia.tiantian.bootloader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dangbei";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "8.10.2";
}
