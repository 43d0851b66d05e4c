/*
 * Holds the fixed string keys and two integer sentinels the app uses to store settings and state
 * in SharedPreferences; FileManager, for one, passes USER as the name of the preferences file it
 * opens. Stored data is found by exact string match, so changing any value here leaves entries
 * saved under the old string unreachable.
 */
package com.briratec.app.constants;

public class SharedPrefsConstants {
    /**
     * Used by FileManager as the name of the SharedPreferences file itself rather than as a key
     * inside it, so the per-file firmware update flags live in the file named by this value.
     */
    public static final String USER = "user";
    /**
     * Keys compare case-sensitively, so the mixed case in this value is part of the key and must
     * be kept as is for saved tokens to be found again.
     */
    public static final String ACCESS_TOKEN = "access_Token";
    public static final String LOGIN_PATH = "loginPath";
    public static final String DAILY_COUNT_KEY = "DailyCountKey";

    public static final String EMAIL = "email";
    public static final String PATH = "path";
    public static final String FACEBOOK = "Facebook";
    /**
     * Differs from EMAIL only by letter case; because the strings are compared exactly, the two
     * are distinct values and cannot be swapped for each other.
     */
    public static final String C_EMAIL = "Email";
    public static final String NEW_APP_INSTALLED = "new_app_installed";
    public static final String UNKNOWN = "Unknown";
    public static final String DEVICE_INFO = "device_info";

    public static final String ALERT_MESSAGE_ID = "message_id";

    /**
     * The two reminder sentinels, 0 and -1, must stay different from each other so that a stored
     * reminder value can be told apart as unset or seen.
     */
    public static final int BATTERY_LEVEL_REMINDER_UNSET = 0;
    public static final int BATTERY_LEVEL_REMINDER_SEEN = -1;

    /**
     * These five keys, together with EMAIL, are the same strings FacebookManager.getUser uses as
     * keys in the map it builds, so a change on either side has to be mirrored on the other.
     */
    public static final String FACEBOOK_ID = "facebookId";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String BIRTHDAY = "birthday";
    public static final String GENDER = "gender";
    public static final String TILES_CONFIGURATION = "tiles_configuration";

    public static final String PERIPHERAL_ACTIVITY_TOTALS = "peripheral_activity_totals";
    public static final String PERIPHERAL_ACTIVITY_MINUTES = "peripheral_activity_minutes";
    public static final String SLEEP_MINUTES = "sleep_minutes";
    public static final String SLEEP_START = "sleep_start";

    public static final String LAST_CONNECTED_FIRMWARE_VERSION = "last_connected_firmware_version";

    public static final String CHECK_WEATHER_STEPS = "check_weather_steps";
    public static final String WEATHER_START_STEP_COUNT = "weather_start_step_count";
    public static final String WEATHER_STEP_COUNT = "weather_step_count";
    public static final String WEATHER_ALERT_SENT = "weather_alert_sent";
    public static final String WEATHER_ALERT_TEXT = "weather_alert_text";

    public static final String DO_NOT_DISTURB_ON = "do_not_disturb_on";
    public static final String SILENT_ALARM_ON = "silent_alarm_on";
    public static final String INCOMING_CALLS_ON = "incoming_calls_on";
    public static final String TEXT_MESSAGES_ON = "text_messages_on";
    public static final String MEETINGS_ON = "meetings_on";
    public static final String WEATHER_ALERTS_ON = "weather_alerts_on";
    public static final String LINKED_APP_TAG = "linked_app_tag";
    public static final String VENDOR_ID = "vendor_id";
    public static final String MANUFACTURER_ID = "manufacturer_id";

    public static final String WEATHER_ALERT_ADD_NOTIFICATION_ON_CONNECT = "weather_alert_add_notification_on_connect";
    public static final String WEATHER_ALERT_ADD_NOTIFICATION_ON_WAKE = "weather_alert_add_notification_on_wake";
    public static final String PROFILE_PICTURE_URL = "profile_picture_url";

    public static final String ALERT_MESSAGES_GLOBAL = "global_alert_messages";
    public static final String ALERT_MESSAGES_FIRMWARE_VERSION_UPGRADE = "firmware_version_alert_messages";
    public static final String ALERT_MESSAGES_APP_VERSION_UPGRADE = "app_version_alert_messages";
    /**
     * Lists the three alert message keys in a fixed order, firmware upgrade, then app upgrade,
     * then global, which differs from their declaration order; a new alert type needs adding here
     * as well as declaring.
     */
    public static final String[] ALERT_MESSAGE_TYPES = {ALERT_MESSAGES_FIRMWARE_VERSION_UPGRADE, ALERT_MESSAGES_APP_VERSION_UPGRADE, ALERT_MESSAGES_GLOBAL};

    public static final String LAST_FETCHED_MESSAGES = "last_fetched_messages";
    public static final String LAST_FETCHED_MESSAGES_DEVICE_TYPE = "last_fetched_messages_device_type";

    public static final String LAST_APP_VERSION = "last_app_version";

    public static final String FEATURES = "features";
    public static final String DONT_SHOW_UPDATE = "dont_show_update";
    public static final String FORCE_UPDATE = "force_update";

    public static final String LINKED_APP_SETTINGS = "linked_app_settings";
    /**
     * LINKED and AVAILABLE are short generic strings, so they must not be reused as keys for
     * unrelated data in the same preferences file.
     */
    public static final String LINKED = "linked";
    public static final String AVAILABLE = "available";

    public static final String ROOT_URL_MAP = "root_url_map";
    public static final String LAST_SYNC = "last_sync";
    public static final String NEEDS_SYNC = "needs_sync";
    public static final String HAS_SEEN_TUTORIAL = "has_seen_tutorial";
    public static final String LAST_DEVICE_INFO_UPDATE = "last_device_info_update";
    /**
     * Like every key here, renaming it makes values saved under the old name invisible to the app.
     */
    public static final String LOG_FILENAME_COUNT = "log_file_name_count";

    public static final String BATTERY_LEVEL_REMINDER_TIME = "battery_level_reminder_time";

    public static final String LAST_FIRMWARE_VERSION = "last_firmware_version";

}
