package com.selmeza.liedetector;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.selmeza.liedetector";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "companion";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.3";
}
