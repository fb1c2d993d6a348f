package br.com.elnoza.integrador;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elnoza";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "varejo";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "3.2.19";
  public static final String BROADCAST_BROKER = "br.com.elnoza.BROKER";
}
