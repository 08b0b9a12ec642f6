package com.dordanor.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.dordanor.base";
  public static final String BUILD_TYPE = "release";
  public static final boolean MATERIAL_DESIGN_ENABLED = true;
  public static final boolean SHOW_ICON_BOUNDS = false;
  public static final boolean ANALYTICS_ENABLED = true;
  public static final boolean CRASH_REPORTS_ENABLED = true;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
