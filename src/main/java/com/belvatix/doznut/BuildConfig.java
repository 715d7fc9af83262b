package com.belvatix.doznut;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.entertok.appS20170105586ddedf09ea3_5884341088c21";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 98600;
  public static final String VERSION_NAME = "9.8.6";
}
