package com.sylatix.mpsdk.mcbp.androidcrypto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sylatix.mpsdk.mcbp.androidcrypto";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "unprotected";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.3.0";
}
