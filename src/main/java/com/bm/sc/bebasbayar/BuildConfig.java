package com.bm.sc.bebasbayar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bm.sc.maxipay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "maxipay";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "1.2";
  public static final String APP_VIA = "BBMAXIPAY";
  public static final String APP_ID = "SPEEDCASH";
  public static final boolean IS_LOGGABLE = false;
  public static final String ENVIRONMENT = "production";
  public static final String LEVEL_1 = "Personal";
  public static final String LEVEL_2 = "Personal";
  public static final String LEVEL_3 = "Premium";
  public static final String LEVEL_4 = "Premium";
  public static final String PREF_KEY = "PREF_KEY_PLACEHOLDER";
}
