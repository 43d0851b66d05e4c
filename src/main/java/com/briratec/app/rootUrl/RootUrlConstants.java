/*
 * Holds the string constants used by RootUrl: the endpoint that serves the URL map, the query
 * parameter names and their fixed type value, and the keys used to look up individual URLs in the
 * fetched map. Most constants are lookup keys grouped by prefix, and a URL is available only if
 * the server's JSON includes a key with exactly that text.
 */
package com.briratec.app.rootUrl;

public class RootUrlConstants {

    /**
     * Read once when the class initializes, from the system property briratec.plist_url, with the
     * literal used as a fallback. Setting the property after this class has loaded has no effect.
     */
    public static final String PLIST_URL = System.getProperty("briratec.plist_url", "https://plist-server.example/plist");

    /**
     * Sent as the value of the TYPE parameter on every map request.
     */
    public static final String URL = "URL";

    /**
     * Keys into the map filled by populateUrlMap. HashMap lookups are case-sensitive, so
     * mixed-case keys such as post_activity_AWS must match the server's JSON keys exactly.
     */
    public static final String POST_MINUTE_ACTIVITY = "post_minute_activity";
    public static final String POST_SLEEP = "post_sleep";
    public static final String POST_SERIAL = "post_serial";
    public static final String POST_AUTH_USER = "post_auth_user";
    public static final String POST_REGISTER = "post_register";
    public static final String POST_LOGIN_AUTH = "post_login_auth";
    public static final String POST_FACEBOOK_AUTH = "post_facebook_auth";
    public static final String POST_ALARMS = "post_alarms";
    public static final String POST_ACTIVITY_AWS = "post_activity_AWS";
    public static final String POST_ACTIVITY_GAE = "post_activity_GAE";
    public static final String POST_PROFILE = "post_profile";
    public static final String POST_MYLAND = "post_myland";
    public static final String POST_GEMS = "post_gems";
    public static final String POST_GOALS = "post_goals";
    public static final String POST_DEREGISTRATION = "post_deregistration";
    public static final String POST_RK_UNLINK = "post_RK_unlink";
    public static final String POST_MFP_UNLINK = "post_MFP_unlink";
    public static final String POST_EM_UNLINK = "post_EM_unlink";
    public static final String POST_DEVICE_INFO = "post_device_info";
    public static final String POST_DEVICE_SETTINGS = "post_device_settings";
    public static final String POST_DOWNLOAD_OTA = "post_download_OTA";
    public static final String POST_FRIENDS_SEARCH = "post_friends_search";
    public static final String POST_FRIENDS_REQUEST = "post_friends_request";
    public static final String POST_FRIENDS_VERIFICATION = "post_friends_verification";
    public static final String POST_FRIENDS_ACTION = "post_friends_action";
    public static final String POST_UNFRIEND = "post_unfriend";
    public static final String POST_GENERAL_NOTIFICATIONS = "post_general_notifications";
    public static final String POST_LOGOUT = "post_logout";
    public static final String POST_TILES_CONFIG = "post_tiles_config";
    public static final String POST_CHANGE_PW = "post_change_pw";
    public static final String POST_REGISTRATION = "post_registration";
    public static final String POST_REGISTRATION_EMAIL = "post_registration_email";
    public static final String POST_MINUTE_ERROR = "post_minute_error";
    public static final String POST_MESSAGE_LOG = "post_message_log";
    public static final String POST_MESSAGE = "post_message";
    public static final String POST_WG_UNLINK = "post_WG_unlink";
    public static final String POST_GENERIC_FILE = "post_generic_file";
    public static final String POST_PROFILE_PICTURE = "post_profile_picture";

    /**
     * Keys for the get_ group, looked up the same way as the post_ keys. A key the server leaves
     * out makes getUrlFromMap return null.
     */
    public static final String GET_MFP_STATUS = "get_MFP_status";
    public static final String GET_ALARMS = "get_alarms";
    public static final String GET_CHARTS = "get_charts";
    public static final String GET_SLEEP = "get_sleep";
    public static final String GET_SERIAL = "get_serial";
    public static final String GET_RK_STATUS = "get_RK_status";
    public static final String GET_EM_STATUS = "get_EM_status";
    public static final String GET_WG_STATUS = "get_WG_status";
    public static final String GET_EM_AVAILABILITY = "get_EM_availability";
    public static final String GET_STATS = "get_stats";
    public static final String GET_USER_STATE = "get_user_state";
    public static final String GET_IAP = "get_IAP";
    public static final String GET_MFP_AVAILABILITY = "get_MFP_availability";
    public static final String GET_RK_AVAILABILITY = "get_RK_availability";
    public static final String GET_PROFILE = "get_profile";
    public static final String GET_DEVICE_SETTINGS = "get_device_settings";
    public static final String GET_ENABLED_FEATURES = "get_enabled_features";
    public static final String GET_DOWNLOAD_OTA = "get_download_OTA";
    public static final String GET_FRIENDS = "get_friends";
    public static final String GET_FRIENDS_SEARCH = "get_friends_search";
    public static final String GET_FRIENDS_REQUEST = "get_friends_request";
    public static final String GET_MESSAGE_BOARD = "get_message_board";
    public static final String GET_GEMS = "get_gems";
    public static final String GET_GENERAL_NOTIFICATIONS = "get_general_notifications";
    public static final String GET_ALERTS = "get_alerts";
    public static final String GET_CONVERSATION = "get_conversation";
    public static final String GET_WEATHER = "get_weather";
    public static final String GET_LEADERBOARD = "get_leaderboard";
    public static final String GET_MYLAND = "get_myland";
    public static final String GET_FB_PICTURES = "get_FB_pictures";
    /**
     * These two keys have no get_ or post_ prefix but sit in the same lookup group.
     */
    public static final String WG_REDIRECT = "WG_redirect";
    public static final String THIRD_PARTY_REDIRECT = "third_party_redirect";

    /**
     * Query parameter names sent by getRootUrlMapFromServer. The name that goes on the wire is
     * each string value, so APP_PACKAGE is sent as app_bundle_id. USER_ID has the same text as
     * SleepSessionTable.USER_ID but is a separate constant.
     */
    public static final String TYPE = "type";
    public static final String APP_VERSION = "app_version";
    public static final String APP_PACKAGE = "app_bundle_id";
    public static final String USER_ID = "user_id";
    public static final String DEVICE_ID = "device_id";
}
