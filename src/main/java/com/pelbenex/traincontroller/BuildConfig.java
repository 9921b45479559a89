package com.pelbenex.traincontroller;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bachmanntrains.ezapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ezapp";
  public static final int VERSION_CODE = 134;
  public static final String VERSION_NAME = "1.2";
}
