package com.syvivia.mobile.android.mtusdk;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.syvivia.mobile.android.mtusdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.syvivia.mobile.android.mtusdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 11001;
  public static final String VERSION_NAME = "1.1.0.01";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
