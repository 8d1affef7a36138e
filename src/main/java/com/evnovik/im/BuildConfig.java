package com.evnovik.im;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rendara.bluebean";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ga";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.5.1";
}
