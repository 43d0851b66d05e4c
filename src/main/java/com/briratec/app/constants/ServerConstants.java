/*
 * Holds string constants naming data fields, request keys, device info entries, alarm settings and
 * server addresses, plus two static helpers. Most values must match the names expected elsewhere
 * exactly, including case, spaces, hyphens and underscores, so similar-looking constants are not
 * interchangeable. The helpers are the only behaviour: getAccessTokenKey turns a linked app's tag
 * into a storage key, and getResponseStringFromBundle reads the text stored under RESPONSE_STRING
 * from an Android Bundle. No field is mutable.
 */
package com.briratec.app.constants;

import android.os.Bundle;

import com.briratec.app.util.AppLinkUtil;

/**
 * Class containing all constants used for web requests
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class ServerConstants {
  // Database data keys
  public static final String DATA_VERSION = "dataVersion";
  // The value paired with the DATA_VERSION key, currently the string "v1".
  public static final String DATA_VERSION_NUMBER = "v1";
  // Same value as MSG_FILE_FILENAME, so lookups under either constant reach the same entry.
  public static final String FILENAME = "filename";
  public static final String ENCRYPTED_TOKEN = "encryptedToken";
  // Same value as BundleConstants.BRIRATEC_USER_ID.
  public static final String BRIRATEC_USER_ID = "briratecUserId";
  public static final String USER_ID = "userId";
  public static final String CHAT_THREAD = "chat_thread";
  public static final String SYNCED_TO_GAE = "synced_to_an";
  public static final String SYNCED_TO_SERVER = "synced_to_server";
  public static final String MESSAGES = "messages";
  public static final String REQUEST_BODY = "requestBody";
  // FIRST_NAME and LAST_NAME are camelCase while FIRST_NAME_AN and LAST_NAME_AN are the snake_case
  // spellings; since keys match only as exact strings, one pair cannot be read with the other.
  public static final String FIRST_NAME = "firstName";
  public static final String LAST_NAME = "lastName";
  public static final String FIRST_NAME_AN = "first_name";
  public static final String LAST_NAME_AN = "last_name";
  public static final String BIRTHDAY = "birthday";
  public static final String HEIGHT = "height";
  public static final String WEIGHT = "weight";
  public static final String PEBBLE = "pebble";
  public static final String GOALS = "goals";
  // The goal field values repeat plain keys defined below: GOAL_CALORIES, GOAL_SLEEP, GOAL_STEPS
  // and GOAL_DISTANCE equal CALORIES, SLEEP, STEPS and DISTANCE.
  public static final String GOAL_CALORIES = "calories";
  public static final String GOAL_SLEEP = "sleep";
  public static final String GOAL_STEPS = "steps";
  public static final String GOAL_STAIRS = "stairs";
  public static final String GOAL_DISTANCE = "distance";
  public static final String GOAL_TIME = "time";
  public static final String GENDER = "gender";
  public static final String DATA = "data";
  public static final String VALID = "valid";
  // Distinct from TIME_COUNT, whose value is the snake_case "time_count".
  public static final String TIME_COUNTER = "timeCounter";

  public static final String TOTAL_SPENT = "totalSpent";
  public static final String ENERGY_CONSUMED = "energyConsumed";
  public static final String DEVICES = "devices";
  public static final String ACCUMULATED = "accumulated";
  public static final String DATE = "date";
  public static final String START_TIME = "startTime";
  public static final String ACTIVITY_DATE = "activityDate";
  public static final String MESSAGE = "message";
  public static final String MESSAGE_BOARD = "messageBoard";
  public static final String CREATED = "created";
  public static final String REQUEST_TYPE = "requestType";
  public static final String REQUEST_ID = "requestId";
  public static final String ACCEPT = "accept";
  // Capitalized "Alarms", unlike the lowercase keys around it.
  public static final String ALARMS = "Alarms";
  public static final String DELINK = "delink";
  public static final String REJECT = "reject";
  public static final String SPENT = "spent";
  public static final String CURRENCY = "currency";
  public static final String STATUS = "status";
  // The value is the short form "txnId", not the constant's name spelled out.
  public static final String TRANSACTION_ID = "txnId";
  // These four request and response keys are snake_case; RESPONSE_STRING is the one that
  // getResponseStringFromBundle reads.
  public static final String REQUEST_CONTENT_TYPE = "request_content_type";
  public static final String REQUEST_BYTE_ARRAY = "request_byte_array";
  public static final String RESPONSE_BYTE_ARRAY = "response_byte_array";
  public static final String RESPONSE_STRING = "response_string";
  public static final String PERIPHERAL_ADDRESS = "peripheralAddress";
  public static final String TYPE = "type";
  public static final String TYPE_MINUTES = "typeMinutes";
  public static final String EXPIRES = "expires";
  public static final String TOTAL_MOTIONS = "totalMotions";
  public static final String TOTAL_ACCUMULATED = "totalAccumulated";
  public static final String NUM_AVG_DAYS = "numAvgDays";
  public static final String MINUTES = "minutes";
  public static final String TOTAL_MINUTES = "totalMinutes";
  public static final String ACTIVITY_SECONDS = "activitySeconds";
  public static final String BEST_INDIVIDUAL_MOTIONS = "bestIndividualMotions";
  public static final String PERSONAL_BEST_STEPS = "personalBestSteps";
  public static final String PERSONAL_BEST_STAIRS = "personalBestStairs";
  public static final String BEST_INDIVIDUAL_WEEKLY_MOTIONS = "bestIndividualWeeklyMotions";
  public static final String BEST_MOTIONS = "bestMotions";
  public static final String AVERAGE_STEPS = "averageSteps";
  public static final String AVERAGE_STAIRS = "averageStairs";
  public static final String BEST_WEEKLY_MOTIONS = "bestWeeklyMotions";
  public static final String AVERAGE_ACTIVITY_SECONDS = "averageActivitySeconds";
  public static final String PERSONAL_BEST_ACTIVITY_SECONDS = "personalBestActivitySeconds";
  public static final String WEEKLY_MOTIONS = "weeklyMotions";
  public static final String DAILY_MOTIONS = "dailyMotions";
  public static final String USER = "user";
  public static final String NAME = "name";
  public static final String PEBBLE_ID = "pebbleId";
  public static final String CREATE = "create";
  public static final String MOTION_STATE = "motionState";
  public static final String TIME_COUNT = "time_count";
  public static final String MESSAGE_ID = "message_id";
  public static final String SENDER = "sender";
  public static final String SENDER_STEPS = "sender_steps";
  public static final String CHEER = "cheer";
  public static final String EMAIL = "email";
  public static final String EMAILS = "emails";
  public static final String FACEBOOK_ID = "facebookId";
  public static final String USER_ACCESS_TOKEN = "userAccessToken";
  public static final String PROFILE_PICTURE_URL = "profile_picture_url";
  public static final String REGION = "region";
  public static final String WEATHER_UNDERGROUND_API_KEY = "YOUR_WEATHER_UNDERGROUND_API_KEY";
  // The format takes one string and two floating-point values, each printed with six decimals and
  // joined by a comma, e.g. String.format with "k", 1.5, 2.25 gives a path ending in
  // "/k/forecast/q/1.500000,2.250000.json".
  public static final String WEATHER_UNDERGROUND_SERVER_FORMAT = "http://api.wunderground.com/api/%s/forecast/q/%.6f,%.6f.json";
  public static final String ID = "id";
  public static final String MANUFACTURER = "manufacturer";
  public static final String ENERGY = "energy";
  public static final String VERSION = "version";
  public static final String TEXT = "text";
  public static final String SOURCE = "source";
  public static final String SOURCES = "sources";
  public static final String VENDOR = "vendor";
  public static final String USERS = "users";
  public static final String REPEAT_DAYS_OF_WEEK = "repeatDaysOfWeek";
  public static final String ALARM_HOUR = "alarmHour";
  public static final String ALARM_MINUTE = "alarmMinute";
  public static final String USER_IDS = "userIds";
  public static final String ALARM_MESSAGE = "alarmMessage";
  public static final String IS_DELETED = "isDeleted";
  public static final String ACTIVITY_DATA = "activityData";
  public static final String POSTS = "posts";
  public static final String FULL_DAY = "fullDay";
  public static final String STRIDE_LENGTH = "strideLength";
  public static final String TOTAL_STEPS = "totalSteps";
  public static final String FRIENDS = "friends";
  // Device info keys mix spaces ("file free"), hyphens ("mfr-id") and plain words; each must be
  // matched character for character.
  public static final String DEVICE_INFO_FILE_FREE = "file free";
  public static final String DEVICE_INFO_SPACE_FREE = "space free";
  public static final String DEVICE_INFO_BATTERY_LEVEL = "battery level";
  public static final String DEVICE_INFO_MFR_ID = "mfr-id";
  public static final String DEVICE_INFO_VENDOR_ID = "vendor-id";
  public static final String DEVICE_INFO_DEV_ID_16B = "dev-id-16B";
  public static final String DEVICE_INFO_DEV_ID_20B = "dev-id-20B";
  public static final String DEVICE_INFO_API_VER = "api-ver";
  public static final String DEVICE_INFO_MCU_SW_VER = "mcu-sw-ver";
  public static final String DEVICE_INFO_MCU_HW_VER = "mcu-hw-ver";
  public static final String DEVICE_INFO_MCU_HW_INFO = "mcu-hw-info";
  public static final String DEVICE_INFO_RADIO_SW_VER = "radio-sw-ver";
  public static final String DEVICE_INFO_RADIO_HW_VER = "radio-hw-ver";

  // Mixed case with a space, "screenOn Count", so it differs from any lowercase or camelCase
  // spelling.
  public static final String DEVICE_INFO_SCREEN_ON_COUNT = "screenOn Count";
  public static final String DEVICE_INFO_TIMEZONE = "timezone";
  public static final String DEVICE_INFO_RESET_COUNT = "reset count";
  public static final String DEVICE_INFO_TIMESTAMP = "timestamp";
  public static final String CURRENT_FILE_VERSION = "current_file_version";
  // Friend status values are uppercase words, as is FRIEND_STATUS_ALREADY_FRIENDS, unlike the
  // lowercase field keys.
  public static final String FRIEND_STATUS_PENDING = "PENDING";
  public static final String LINKED = "linked";
  public static final String UNREAD = "unread";
  public static final String USER_INFO = "userInfo";
  public static final String STATS = "stats";
  // The version-tracking keys use hyphens, so they differ from underscore or camelCase forms of
  // the same words.
  public static final String LAST_APP_VERSIONS = "last-app-versions";
  public static final String CURRENT_APP_VERSIONS = "current-app-versions";
  public static final String LAST_FIRMWARE_VERSIONS = "last-firmware-versions";
  public static final String CURRENT_FIRMWARE_VERSIONS = "current-firmware-versions";
  public static final String LAST_FETCHED = "last-fetched";
  public static final String UNITS = "units";
  public static final String MINUTE_ACTIVITY_DATA = "minuteActivityData";
  public static final String ACTION = "action";
  public static final String VIBRATING_ALARM_GLOBAL_SETTINGS = "vibrating_alarm_global_settings";
  public static final String MILESTONES = "milestones";
  public static final String LEADER_BOARD = "leaderBoard";
  public static final String RUN_COUNT = "runCount";
  public static final String WALK_COUNT = "walkCount";
  public static final String TOTAL_MOTIONS_FOR_AVERAGE = "totalMotionsForAverage";
  public static final String USER_STATE = "userState";
  public static final String STAIR_COUNT = "stairCount";
  public static final String GEMS = "gems";
  public static final String YOU = "you";
  public static final String LOGIN = "login";
  public static final String LOGS = "logs";
  public static final String TILES_CONFIGURATION = "tiles_configuration";

  public static final String FRIEND_STATUS_ALREADY_FRIENDS = "ALREADY_FRIENDS";

  //Service URL's
  public static final String SERVICE_URL = "serviceUrl";
  // Each server comes as a plain http and an https pair with the same host; choosing between them
  // changes only the scheme.
  public static final String PRODUCTION_SERVER = "http://my.service.example";
  public static final String PRODUCTION_SECURE_SERVER = "https://my.service.example";
  public static final String STABLE_SERVER = "http://stable.service.example";
  public static final String STABLE_SECURE_SERVER = "https://stable.service.example";

  // Alarm
  public static final String NEXT_ALARM_EPOCH = "nextAlarmEpoch";
  public static final String IS_ALARM_ACTIVE = "isAlarmActive";
  // Stored capitalized, as are NUMBER_OF_ALARMS and the snooze and vibration keys, while the two
  // alarm keys above are camelCase.
  public static final String ALARM_VERSION = "AlarmVersion";
  public static final String NUMBER_OF_ALARMS = "NumberOfAlarms";
  public static final String NUM_SNOOZE_CYCLES = "NumberOfSnoozeCycles";
  public static final String NUM_VIBRATIONS_DURING_TRIGGER = "NumberOfVibrationsDuringTrigger";
  public static final String TRIGGERS = "triggers";

  // Activity bundle keys
  public final static String TO_BRIRATEC_USER_ID = "toBriratecUserId";
  public final static String FROM_BRIRATEC_USER_ID = "fromBriratecUserId";

  public static final String RESULT = "result";
  public static final String STEPS = "steps";
  public static final String DISTANCE = "distance";
  public static final String SLEEP = "sleep";
  public static final String CALORIES = "calories";

  // The message file keys are snake_case, e.g. "expected_CRC", and do not match the camelCase
  // message keys in ParseConstants.
  public static final String MSG_FILES = "files";
  public static final String MSG_FILE_FILENAME = "filename";
  public static final String MSG_FILE_FILE_CONTENTS = "file_contents";
  public static final String MSG_FILE_TRIAL_NUMBER = "trial_number";
  public static final String MSG_FILE_EXPECTED_CRC = "expected_CRC";
  public static final String MSG_FILE_DOWNLOADED_CRC = "downloaded_CRC";
  public static final String MSG_FILE_TIMESTAMP = "timestamp";
  public static final String MSG_FILE_TIMEZONE = "timezone";
  // Same value as VENDOR_ID further down, so both name one field.
  public static final String MSG_VENDOR_ID = "vendor_id";
  public static final String MSG_MANUFACTURER_ID = "manufacturer_id";
  public static final String MSG_DEVICE_ID = "device_id";
  public static final String MSG_FIRMWARE_VERSION = "firmware_version";

  public static final String ALREADY_HAS_ACTIVE_PEBBLE = "ALREADY_HAS_ACTIVE_PEBBLE";
  public static final String RECEIPT_BASE_64 = "receipt_base64";
  public static final String RECEIPT_SIGNATURE = "receipt_signature";
  // "app_version" differs from ParseConstants.MSG_APP_VERSION and BundleConstants.APP_VERSION,
  // both "appVersion".
  public static final String MSG_APP_VERSION = "app_version";
  public static final String MSG_APP_ID = "app_id";
  public static final String RECEIPTS = "receipts";
  public static final String PURCHASED_TIME = "purchased_time";
  public static final String BUNDLE = "bundle";
  public static final String RECEIPT_TOKEN = "receipt_token";
  public static final String VENDOR_SERIAL = "vendor_serial";
  public static final String DEVICE_SERIAL = "device_serial";
  public static final String DEVICE_TYPE = "device_type";
  public static final String SERIALS = "serials";
  public static final String VENDOR_ID = "vendor_id";
  public static final String APPS = "apps";
  public static final String ENABLED_APPS = "enabled_apps";
  public static final String BRANDS = "brands";
  public static final String PACKAGE_NAME = "package_name";
  public static final String PRODUCT_ID = "product_id";
  public static final String ORDER_ID = "order_id";
  public static final String REGISTRATION_TIME = "registration_time";
  // Both codes are held as strings, so a code must be compared with String.equals, e.g.
  // "1500".equals(code), not as a number.
  public static final String EXPIRED_TOKEN = "1500";
  public static final String INVALID_TOKEN = "1600";

  public static final String ENERGY_EARNED = "energyEarned";
  public static final String ENERGY_CREATED = "energyCreated";

  public static final String MSG_USER_ID = "user_id";

  // Capitalized "VibrationDurationInSeconds", matching the style of the alarm count keys.
  public static final String VIBRATION_DURATION_SECONDS = "VibrationDurationInSeconds";

  public static final String FILE_VERSION = "fileVersion";
  public static final String FILE_TYPE = "fileType";
  // Builds the stored key for a linked app's access token. One app's tag, checked first, maps to a
  // fixed key. Any other tag is wrapped, e.g. tag "Foo" gives "briratecFooAccessToken". Tags compare
  // case-sensitively, and a null tag throws NullPointerException.
  public static String getAccessTokenKey(String tag) {
    if (tag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
      return "briratec_wg_transaction_id";
    } else {
      return "briratec" + tag + "AccessToken";
    }
  }

  // Returns null when the bundle is null and also, since Bundle.getString gives null for a missing
  // key, when nothing was stored under RESPONSE_STRING; a caller cannot tell these two cases apart
  // from the result.
  public static String getResponseStringFromBundle(Bundle bundle) {
    return bundle != null ? bundle.getString(ServerConstants.RESPONSE_STRING) : null;
  }
  // Snake-case "search_term" next to the single-word "locale"; both are used as given.
  public static final String SEARCH_TERM = "search_term";
  public static final String LOCALE = "locale";
}
