/*
 * Holds the names of stored classes, field keys and log operation labels used when storing user
 * settings, goals, device details and error files. Each constant is a fixed string that must
 * match, case included, the name used wherever the data is kept. The nested LogOperation enum is
 * the only type here that carries data beyond its name: each value holds a readable label.
 */
package com.briratec.app.constants;

/**
 * Class that handles constants used across the application
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class ParseConstants {
  // Each constant keeps a human-readable label that differs from its enum name, so name() and
  // getDescription() return different text, e.g. LOG_OTA gives "LOG_OTA" and "Ota Update".
  public enum LogOperation {
    LOG_INTERVAL("Interval"),
    LOG_AUTH("Authorization"),
    LOG_OTA("Ota Update"),
    LOG_UNKNOWN("Unknown");

    /**
     * Package-private and set once in the constructor, so it can be read directly within this
     * package and never changes after the constant is created.
     */
    final String description;

    LogOperation(String desc) {
      this.description = desc;
    }

    public String getDescription() {
      return description;
    }
  }

  // The name of the application configuration information class
  public static final String USER_CONFIGURATION = "UserConfiguration";

  // User properties
  public final static String BAND_ENABLED = "BandEnabled";
  // These three values start with a capital letter while ENABLED below is all lowercase;
  // "DeviceEnabled" and "enabled" are separate keys.
  public final static String DEVICE_ENABLED = "DeviceEnabled";
  public final static String PLAY_ENABLED = "PlayEnabled";
  public final static String TOUCH_ENABLED = "TouchEnabled";
  public final static String ENABLED = "enabled";

  // Same value as ServerConstants.TYPE_MINUTES.
  public final static String TYPE_MINUTES = "typeMinutes";

  // Goal keys for the tiles
  public final static String TILE_GOAL_STEPS = "tile_goal_steps";
  // The six tile goal keys share the "tile_goal_" prefix and are snake_case, unlike the camelCase
  // value keys further down.
  public final static String TILE_GOAL_STAIRS = "tile_goal_stairs";
  public final static String TILE_GOAL_TIME = "tile_goal_time";
  public final static String TILE_GOAL_SLEEP = "tile_goal_sleep";
  public final static String TILE_GOAL_DISTANCE = "tile_goal_distance";
  public final static String TILE_GOAL_CALORIES = "tile_goal_calories";

  // User settings
  public final static String GRAVITY_SCALING = "gravityScaling";
  public final static String HEARTBEAT_POST_PROBABILITY = "heartbeatPostProbability";

  // The following keys are for device info
  public final static String MODEL = "model";
  public final static String VERSION = "version";
  public final static String TYPE = "type";
  // Stored in capitals as "SNID", while the other device info keys here are lowercase.
  public final static String SNID = "SNID";

  // Error logging keys
  public final static String BRIRATEC_SERIAL_NUM = "briratecSerialNum";
  public final static String IMAGE_FILE = "imageFile";
  public final static String ERROR_FILE = "errorFile";

  // Values format
  public static final String USER_ID = "userId";
  // Same values as ServerConstants.DATE, START_TIME, ACTIVITY_SECONDS, MINUTES and TOTAL_MINUTES,
  // so both classes name the same fields.
  public static final String DATE = "date";
  public static final String START_TIME = "startTime";
  public static final String ACTIVITY_SECONDS = "activitySeconds";
  public static final String STAIRS = "stairs";
  public static final String MINUTES = "minutes";
  public static final String TOTAL_MINUTES = "totalMinutes";
  public static final String DISTANCE = "distance";
  public static final String CALORIES = "calories";
  public static final String NEW_VERSION = "newVersion";
  public static final String WALKING = "walking";
  public static final String RUNNING = "running";
  public static final String CUSTOM = "custom";

  // Parse classes
  public final static String ACTIVITY_TOTALS = "activityTotals";
  // Class names here mix case: "MinuteErrorFiles" is capitalized while ACTIVITY_TOTALS and LOG are
  // lowercase, and each must be used exactly as written.
  public final static String MINUTE_ERROR_FILES = "MinuteErrorFiles";
  public final static String LOG = "log";

  // Milestones
  public final static String MILESTONE_TEMPLATE = "MilestoneTemplate";

  // Challenges
  public final static String CHALLENGE_TEMPLATE = "ChallengeTemplate";

  // Users' tiles configuration
  public final static String LIST_OF_TILES = "listOfTiles";

  public final static String OPERATION = "Operation";

  public final static String OBSOLETE_VERSION = "ObsoleteVersion";

  public final static String USER_PHOTO = "UserPhoto";

  public final static String APP_SETTINGS = "AppSettings";

  public final static String SNID_LOOKUP = "SNIDLookup";
  public final static String SLEEP_DATA = "SleepData";

  // Message file keys
  public final static String MSG_SERIAL = "serial";
  public final static String MSG_APP = "app";
  // "appVersion" here differs from ServerConstants.MSG_APP_VERSION, "app_version", though both
  // constants have the same name.
  public static final String MSG_APP_VERSION = "appVersion";
  public static final String MSG_FILE = "messageFile";
  public static final String MSG_MCU = "MCU";
  // Camel-case "downloadedCRC" and "expectedCRC" differ from ServerConstants' snake_case
  // "downloaded_CRC" and "expected_CRC".
  public static final String MSG_CRC = "downloadedCRC";
  public static final String MSG_EXPECTED_CRC = "expectedCRC";
}
