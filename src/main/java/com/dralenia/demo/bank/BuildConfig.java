package com.dralenia.demo.bank;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
  public final static String APPLICATION_ID = "com.dralenia.demo.bank";
  public final static String BUILD_TYPE = "debug";
  public final static String FLAVOR = "pro";
  public final static int VERSION_CODE = 1116;
  public final static String VERSION_NAME = "DemoBank 1.0.1116";
}
