package com.gallenex.mymohid.mohiddataconnector;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.gallenex.mymohid.mohiddataconnector";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "26.0";
}
