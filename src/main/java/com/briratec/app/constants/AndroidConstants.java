package com.briratec.app.constants;

public class AndroidConstants {
  // version stamped on activity and energy data the app builds itself
  public static final String ACTIVITY_DATA_VERSION = ServerConstants.DATA_VERSION_NUMBER;
}
