package com.elvetor.ribalka;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvetor.ribalka";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2029;
  public static final String VERSION_NAME = "1.2029";
}
