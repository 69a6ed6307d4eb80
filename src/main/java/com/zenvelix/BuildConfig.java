package com.zenvelix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvelix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "c360";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
  public static final boolean LOG_DEBUG = false;
}
