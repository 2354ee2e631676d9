package com.talvira.screening;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talvira.screening";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aws";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "1.81.0";
}
