package com.mileno.B2BLib.ebook0010;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mileno.B2BLib.ebook0010";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ktebook";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.0.35";
  public static final String BUILD_CLIENT = "ktebook";
  public static final String LIB_DOMAIN = "MILENO_READING01";
  public static final String SCHEME_PARAM = "name";
  public static final String DEFAULT_PATH = "/mileno_b2b_open10/";
  public static final String WEB_HOST = "http://b2b.ebook-service.example/apps/";
  public static final Boolean IS_ASP_SERVICE = true;
  public static final Boolean IS_COMBINE = IS_ASP_SERVICE;
  public static final Boolean IS_PWD = false;
}
