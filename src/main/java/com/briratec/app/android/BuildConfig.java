package com.briratec.app.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.actiiv.app.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "actiiv";
  public static final int VERSION_CODE = 215;
  public static final String VERSION_NAME = "1.0.215p";
  public static final boolean DEBUG = false;
  // Custom Properties
  public static final boolean TOUCH_ENABLED = true;
  public static final boolean BAND_ENABLED = true;
  public static final boolean FUSION_ENABLED = false;
  public static final boolean PLAY_ENABLED = false;
  public static final boolean WALGREENS_ENABLED = false;
  public static final boolean BUY_ENABLED = false;
  public static final boolean USE_JIRA_FEEDBACK = false;
  public static final String GAE_DEFAULT_SERVER = "https://api-prod.example";
  public static final String SBW_SERVER = "https://api.wellness.example";
  public static final String AWS_SERVER = "http://portal.example";
  public static final String AWS_SECURE_SERVER = "https://portal.example";
  public static final String GAE_VERSIONED_SERVER = "https://%d-dot-api-prod.example";
  public static final boolean SHOW_PROFILE_MENU_ITEM = false;
  public static final boolean SHOW_TUTORIAL_MENU_ITEM = false;
  public static final boolean SHOW_FEEDBACK_MENU_ITEM = true;
  public static final boolean SHOW_SELECT_DEVICE_GRID = true;
  public static final boolean TUTORIAL_ENABLED = true;
  public static final boolean HIDE_DISCLAIMER = false;
  public static final boolean HIDE_SLEEP_HEADER = false;
  public static final boolean HAS_SNID = false;
  public static final String DEFAULT_VENDOR_NAME = "e3";
  public static final String DEFAULT_DEVICE_SCREEN = "touch";
}
