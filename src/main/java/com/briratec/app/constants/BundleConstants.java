/*
 * Defines fixed string keys, with no methods or state, for values passed between parts of the app.
 * A value stored under one of these keys can be read back only with the identical string, so the
 * code that writes a value and the code that reads it must use the same constant.
 */
package com.briratec.app.constants;

/**
 * Class that handles constants used across bundles in the application
 */
public class BundleConstants {
  /**
   * Same value as ServerConstants.BRIRATEC_USER_ID, so a value written under either constant is
   * found under the other.
   */
  public final static String BRIRATEC_USER_ID = "briratecUserId";
  public final static String ACTIVITY_DATE = "activityDate";
  public final static String IS_ME = "isMe";
  public final static String HEIGHT = "height";
  public final static String WEIGHT = "weight";
  public final static String STRIDE = "stride";
  public final static String START_DATE = "startDate";
  public final static String END_DATE = "endDate";
  public final static String REQUEST_PARAM = "requestParam";
  public final static String MYLAND = "myland";
  public final static String INSTALLED_APP_LIST = "installedAppList";
  /**
   * These four values are snake_case while most others here are camelCase; the value, not the
   * constant name, is what has to match.
   */
  public final static String BATTERY_LEVEL = "battery_level";
  public final static String CONNECTION_STATUS = "connection_status";
  public final static String HAS_DEVICE_INFO = "has_device_info";
  public final static String LAST_SYNC = "last_sync";
  public final static String APP_BUNDLE_ID = "appBundleId";
  public final static String MANUFACTURER_ID = "manufacturerId";
  public final static String VENDOR_ID = "vendorId";
  public final static String NAME_ID = "nameId";
  public final static String GOAL = "goal";
  public final static String ACTIVITY_DATA = "activityData";
  public final static String USER = "user";
  public final static String CHARTS = "charts";
  public final static String CONNECTED = "connected";
  public final static String GEMS = "gems";
  public final static String CHAT_THREAD = "chat_thread";
  public final static String GOALS = "goals";

  public final static String FIRST = "first";
  public final static String LAST = "last";

  // Data types
  public final static String STRING = "string";
  public final static String INTEGER = "integer";
  public final static String BOOLEAN = "boolean";
  public final static String PROB = "prob";
  public final static String ENERGY = "energy";

  // Parcelable types
  public final static String SERIALIZABLE = "serializable";
  /**
   * Camel-case "byteArray", unlike the snake_case REQUEST_BYTE_ARRAY and RESPONSE_BYTE_ARRAY
   * values in ServerConstants, so these keys do not stand in for one another.
   */
  public final static String BYTE_ARRAY = "byteArray";

  /**
   * Same string as ParseConstants.MSG_APP_VERSION but not ServerConstants.MSG_APP_VERSION, which
   * is "app_version".
   */
  public final static String APP_VERSION = "appVersion";
}
