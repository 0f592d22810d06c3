package com.garnolio.icommunityqrcode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnolio.reader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "reader";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  // Fields from product flavor: reader
  public static final String SERVER_URL = "${server.url}";
  public static final String SERVER_URL_AUTH = "${server.url.auth}";
}
