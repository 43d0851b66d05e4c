/*
 * Static helpers read and write app state in Android SharedPreferences, mostly in the private
 * "user" file returned by getUserPrefs; the tutorial flag alone lives in the default preferences.
 * User and DeviceInfo objects are stored as Gson JSON strings, tile order and URL maps as org.json
 * text, and manufacturer and vendor enums by their string form. Most writers use apply, which
 * saves in the background, while putUserIntoSharedPrefImmediate and putUrlMapIntoSharedPrefs use
 * commit and report success. Some readers also write: the version getters store a first value, and
 * getDailyCount and getAvailableLogFilenameNumber advance counters on every call. Methods take
 * either a Context, which resolves to the "user" file, or a SharedPreferences chosen by the
 * caller.
 */
package com.briratec.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.model.User;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.Peripheral;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesUtil
{
    private static final String TAG = SharedPreferencesUtil.class.getSimpleName();
    private static final String PREF_HOME_TAG = "pref_home_tag";

    /**
     * Returns null when context is null rather than throwing; getDeviceInfo(Context) checks for
     * that null, but the other Context-taking methods call on the result directly.
     */
    public static SharedPreferences getUserPrefs(Context context) {
        SharedPreferences prefs;
        if (context == null) {
            prefs = null;
        } else {
            prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Returns an empty string until reached500DailySteps has stored a date, so a caller comparing
     * against today's date sees no match on first use.
     */
    public static String getLast500DailyStepsDate(SharedPreferences sharedPref) {
        return sharedPref.getString("last500DailyStepsDate", "");
    }

    public static void reached500DailySteps(SharedPreferences sharedPref, String date) {
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putString("last500DailyStepsDate", date);
        prefsEditor.apply();
    }

    /**
     * After the "user" entry is emptied, the clear call removes every key in this preferences
     * file, not only the user, so all other settings stored in it are lost too; nothing happens if
     * no "user" key exists.
     */
    public static void removeUserFromSharedPref(SharedPreferences sharedPref)
    {
        if (sharedPref.contains("user"))
        {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putString("user", null);
            prefsEditor.apply();
            sharedPref.edit().clear().apply();
        }
    }

    /**
     * With no stored user the default empty string makes Gson return null, so callers get null
     * rather than an empty User.
     */
    public static User getUserFromSharedPref(SharedPreferences sharedPref)
    {
        Gson gson = new Gson();
        String json = sharedPref.getString("user", "");
        User myObject = gson.fromJson(json, User.class);
        return myObject;
    }

    public static void putUserIntoSharedPref(SharedPreferences sharedPref,
                                             User user)
    {
        putUserIntoSharedPrefHelper(sharedPref,user).apply();
    }

    /**
     * Uses commit, which writes synchronously and returns false if the write failed, for callers
     * that must know the user is on disk before continuing.
     */
    public static boolean putUserIntoSharedPrefImmediate(SharedPreferences sharedPref,
                                                         User user) {
        Log.i("INFO","User: " + "Pebble ID:"+user.getPebbleId());
        return putUserIntoSharedPrefHelper(sharedPref,user).commit();
    }

    /**
     * Returns the editor without saving it, so every caller must finish with apply or commit; the
     * lint suppression is there because the editor is never committed inside this method.
     */
    @SuppressLint("CommitPrefEdits")
    private static SharedPreferences.Editor putUserIntoSharedPrefHelper(SharedPreferences sharedPref,
                                                                        User user) {
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        return prefsEditor.putString("user", json);
    }

    public static void putTileConfiguration(SharedPreferences sharedPref, JSONArray tilesList)
    {
        SharedPreferences.Editor sp = sharedPref.edit().putString("tiles_configuration",tilesList.toString());
        sp.apply();
    }

    /**
     * Stores each tile by its enum name in a JSON array, e.g. two tiles become ["A","B"] as text;
     * getTileConfiguration reverses this in the same order.
     */
    public static void putTileConfiguration(SharedPreferences sharedPref, List<DraggableTileView.TileSaveType> tilesList)
    {

        JSONArray tilesListJson = new JSONArray();
        for (DraggableTileView.TileSaveType tileSaveType : tilesList){
            tilesListJson.put(tileSaveType.name());
        }
        putTileConfiguration(sharedPref,tilesListJson);

    }

    public static List<DraggableTileView.TileSaveType> getTileConfiguration(SharedPreferences sharedPref)
    {
        // On a fresh install the stored default is an empty string, which JSONArray rejects with a
        // JSONException, so the catch block returns an empty list.
        JSONArray tileConfigJson = new JSONArray();
        List<DraggableTileView.TileSaveType> retval = new ArrayList<>();
        try
        {
            tileConfigJson = new JSONArray(sharedPref.getString("tiles_configuration",""));
            // If an entry fails partway through, the list keeps the tiles already added, so a
            // partly readable configuration yields a shorter list rather than none.
            for (int i = 0; i < tileConfigJson.length(); i++) {
                retval.add(DraggableTileView.TileSaveType.getTileSaveTypeFromName(tileConfigJson.getString(i)));
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG,e.getMessage());
            Crashlytics.getInstance().core.logException(e);
        }
        return retval;
    }

    public static void savePeripheralActivityTotals(SharedPreferences sharedPreferences, JSONObject totals)
    {
        sharedPreferences.edit().putString("peripheral_activity_totals", totals.toString()).apply();
    }

    public static String getHomeFragmentTag(SharedPreferences prefs) {
        // Without a saved tag, the tag of FragmentType's default home type is returned, so the
        // value is never null unless null was stored.
        return prefs.getString(PREF_HOME_TAG, BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());
    }

    public static void setHomeFragmentTag(SharedPreferences prefs, String tag) {
        prefs.edit().putString(PREF_HOME_TAG, tag).apply();
    }

    public static long getSleepStartTime(SharedPreferences prefs) {
        // -1 marks no sleep in progress; eraseSleepStartTime removes the key so this returns -1
        // again.
        return prefs.getLong("sleep_start", -1);
    }

    public static void setSleepStartTime(SharedPreferences prefs, long startTime) {
        prefs.edit().putLong("sleep_start", startTime).apply();
    }

    public static void eraseSleepStartTime(SharedPreferences prefs) {
        prefs.edit().remove("sleep_start").apply();
    }

    public static int getSleepMinutes(SharedPreferences prefs) {
        return prefs.getInt("sleep_minutes", 0);
    }

    public static void setSleepMinutes(SharedPreferences prefs, int minutes) {
        prefs.edit().putInt("sleep_minutes", minutes).apply();
    }

    public static long getBatteryLevelReminderTime(SharedPreferences preferences) {
        // Returns SharedPrefsConstants.BATTERY_LEVEL_REMINDER_UNSET until a time has been stored.
        return preferences.getLong("battery_level_reminder_time", SharedPrefsConstants.BATTERY_LEVEL_REMINDER_UNSET);
    }

    public static void setBatteryLevelReminderTime(SharedPreferences preferences, long time) {
        preferences.edit().putLong("battery_level_reminder_time", time).apply();
    }

    public static boolean getTouchSetting(SharedPreferences preferences, String setting)
    {
        // Every touch setting defaults to true except "weather_alerts_on", which defaults to false
        // when never set.
        return preferences.getBoolean(setting, !setting.equals("weather_alerts_on"));
    }

    public static void setTouchSetting(SharedPreferences preferences, String setting, boolean value)
    {
        preferences.edit().putBoolean(setting, value).apply();
    }

    public static void setForceUpdate(Context context, boolean forceUpdate)
    {
        SharedPreferences preferences = getUserPrefs(context);
        preferences.edit().putBoolean("force_update", forceUpdate).apply();
    }

    public static boolean getForceUpdate(Context context)
    {
        SharedPreferences preferences = getUserPrefs(context);
        return preferences.getBoolean("force_update", false);
    }

    public static void setLastSync(Context context, long lastSync)
    {
        SharedPreferences preferences = getUserPrefs(context);
        preferences.edit().putLong("last_sync", lastSync).apply();
    }

    public static long getLastSync(Context context)
    {
        SharedPreferences preferences = getUserPrefs(context);
        // 0 is returned when no sync time has ever been stored.
        return preferences.getLong("last_sync", 0L);
    }

    public static void saveDeviceInfo(Context context, DeviceInfo deviceInfo)
    {
        SharedPreferences sharedPref = getUserPrefs(context);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(deviceInfo);
        prefsEditor.putString("device_info", json).apply();
    }

    /**
     * Returns null either when context is null or when no device info is saved, since Gson yields
     * null for the empty default string.
     */
    public static DeviceInfo getDeviceInfo(Context context)
    {
        SharedPreferences sharedPref = SharedPreferencesUtil.getUserPrefs(context);
        DeviceInfo myObject;
        if (sharedPref == null) {
            myObject = null;
        } else {
            Gson gson = new Gson();
            String json = sharedPref.getString("device_info", "");
            myObject = gson.fromJson(json, DeviceInfo.class);
        }
        return myObject;
    }

    /**
     * Same read as the Context overload but takes prefs directly, with no null check on them.
     */
    public static DeviceInfo getDeviceInfo(SharedPreferences prefs) {
        Gson gson = new Gson();
        String json = prefs.getString("device_info", "");
        DeviceInfo myObject;
        myObject = gson.fromJson(json, DeviceInfo.class);

        return myObject;
    }

    /**
     * Increments and returns a per-day counter for key. Each key keeps its own day marker, which
     * holds only the day of the year. Example: three calls on day 45
     * return 1, 2 and 3; the first call on day 46 returns 1 and moves the marker to 46.
     */
    public static int getDailyCount(Context context, String key)
    {
        SharedPreferences sharedPref = SharedPreferencesUtil.getUserPrefs(context);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        int returnVal;
        int previousDay = sharedPref.getInt(key + "_DailyCountKey", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        // The marker holds only the day of the year, so the stored count continues only while the
        // marker matches today; any other value, including the -1 default, restarts at 1.
        if (previousDay == currentDay) {
            returnVal = sharedPref.getInt(key, 0) + 1;
        }
        else
        {
            returnVal = 1;
            prefsEditor.putInt("DailyCountKey", currentDay);
        }
        prefsEditor.putInt(key + "_DailyCountKey", currentDay);
        // The marker and count go through the same editor, so one apply saves them together.
        prefsEditor.putInt(key, returnVal).apply();
        return returnVal;
    }

    public static int getAvailableLogFilenameNumber(Context context)
    {
        SharedPreferences sharedPreferences = getUserPrefs(context);
        int returnValue = sharedPreferences.getInt("log_file_name_count", 0);
        // Returns the stored number and saves the next one, so the first call returns 0 and stores
        // 1. At stored value MAX_VALUE-5 the next value MAX_VALUE-4 exceeds the limit and is
        // replaced by 0, so the largest number ever returned is MAX_VALUE-5.
        int nextValue = returnValue + 1;
        //Round the value back around to zero before it can overflow.
        if(nextValue > Integer.MAX_VALUE - 5)
            nextValue = 0;
        sharedPreferences.edit().putInt("log_file_name_count", nextValue).apply();
        return returnValue;
    }

    public static void removeSavedManufacturerAndVendor(Context context)
    {
        getUserPrefs(context).edit()
                .remove("manufacturer_id")
                .remove("vendor_id")
                .apply();
    }

    public static void saveManufacturer(Context context, Peripheral.BriratecManufacturer manufacturer)
    {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getUserPrefs(context);
        // A null manufacturer leaves any earlier saved value in place;
        // removeSavedManufacturerAndVendor is the way to erase it.
        if(manufacturer != null)
            sharedPreferences.edit().putString("manufacturer_id", manufacturer.toString()).apply();
    }

    public static Peripheral.BriratecManufacturer getSavedManufacturer(Context context)
    {
        String id = SharedPreferencesUtil.getUserPrefs(context).getString("manufacturer_id", null);
        // valueOf needs the stored text to equal a constant name exactly and throws
        // IllegalArgumentException otherwise; null is returned only when nothing was saved.
        return (id != null ? Peripheral.BriratecManufacturer.valueOf(id) : null);
    }

    public static void saveVendor(Context context, Peripheral.BriratecVendor vendor)
    {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getUserPrefs(context);
        if(vendor != null)
            sharedPreferences.edit().putString("vendor_id", vendor.toString()).apply();
    }

    public static Peripheral.BriratecVendor getSavedVendor(Context context)
    {
        String id = SharedPreferencesUtil.getUserPrefs(context).getString("vendor_id", null);
        // Same rule as getSavedManufacturer: the stored text must match a BriratecVendor constant
        // name or valueOf throws.
        return (id != null ? Peripheral.BriratecVendor.valueOf(id) : null);
    }

    public static void saveFeatures(Context context, String featureSet)
    {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getUserPrefs(context);
        sharedPreferences.edit().putString("features", featureSet).apply();
    }

    public static String loadFeatures(Context context) {
        return SharedPreferencesUtil.getUserPrefs(context).getString("features", null);
    }

    public static boolean hasSeenTutorial(Context context)
    {
        // Reads the default preferences file, separate from the "user" file, so clearing user
        // prefs does not reset this flag.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has_seen_tutorial", false);
    }

    public static void setHasSeenTutorial(Context context, boolean hasSeenTutorial)
    {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("has_seen_tutorial", hasSeenTutorial).apply();
    }

    public static void setHasSeenTutorial(Context context)
    {
        setHasSeenTutorial(context, true);
    }

    /**
     * Records the current step count as the baseline for getWeatherStepDelta, turns step checking
     * on and marks no alert as sent yet, all in one apply.
     */
    public static void resetWeatherAlertValues(SharedPreferences sharedPrefs, int currentSteps) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("check_weather_steps", true);
        editor.putInt("weather_start_step_count", currentSteps);
        editor.putBoolean("weather_alert_sent", false);
        editor.apply();
    }

    public static void cancelWeatherAlertValues(SharedPreferences sharedPrefs) {
        sharedPrefs.edit().putBoolean("check_weather_steps", false).apply();
    }

    /**
     * Steps taken since resetWeatherAlertValues: baseline 1200 and steps 1700 give 500; with no
     * baseline stored the baseline is 0, so the full step count is returned.
     */
    public static int getWeatherStepDelta(SharedPreferences sharedPrefs, int steps) {
        int startSteps = sharedPrefs.getInt("weather_start_step_count", 0);
        return steps - startSteps;
    }

    public static boolean getJustUpgradedApp(SharedPreferences mPrefs, String currentAppVersion)
    {
        // True while the stored version differs from the current one, e.g. stored "1.2" with
        // current "1.3"; it stays true on each call until updateLastAppVersion stores the new
        // version, and on first run it is false because getLastAppVersion seeds the current
        // version.
        return !getLastAppVersion(mPrefs, currentAppVersion).equals(currentAppVersion);
    }

    public static boolean getJustUpgradedFirmware(SharedPreferences mPrefs, String currentFirmwareVersion)
    {
        // Works like getJustUpgradedApp, using the stored firmware version.
        return !getLastFirmwareVersion(mPrefs, currentFirmwareVersion).equals(currentFirmwareVersion);
    }

    public static String getLastAppVersion(SharedPreferences mPrefs, String currentAppVersion)
    {
        String lastAppVersion = mPrefs.getString("last_app_version", null);
        // The first read with nothing stored saves the current version, so an install without
        // history never counts as an upgrade.
        if(lastAppVersion == null)
        {
            lastAppVersion = currentAppVersion;
            updateLastAppVersion(mPrefs, currentAppVersion);
        }
        return lastAppVersion;
    }

    public static String getLastFirmwareVersion(SharedPreferences mPrefs, String currentFirmwareVersion)
    {
        String lastFirmwareVersion = mPrefs.getString("last_firmware_version", null);
        if(lastFirmwareVersion == null)
        {
            lastFirmwareVersion = currentFirmwareVersion;
            updateLastFirmwareVersion(mPrefs, currentFirmwareVersion);
        }
        return lastFirmwareVersion;
    }

    public static long getLastFetchedMessages(SharedPreferences mPrefs)
    {
        return mPrefs.getLong("last_fetched_messages", 0);
    }

    public static void setLastFetchedMessagesNow(SharedPreferences mPrefs)
    {
        mPrefs.edit().putLong("last_fetched_messages", System.currentTimeMillis()).apply();
    }

    public static void updateLastAppVersion(SharedPreferences mPrefs, String currentAppVersion)
    {
        mPrefs.edit().putString("last_app_version", currentAppVersion).apply();
    }

    public static void updateLastFirmwareVersion(SharedPreferences mPrefs, String currentFirmwareVersion)
    {
        mPrefs.edit().putString("last_firmware_version", currentFirmwareVersion).apply();
    }

    public static void setDontShowUpdate(Context context, boolean value)
    {
        Log.v("SharedPreferencesUtil", "setting dontShowUpdate to " + value);
        SharedPreferencesUtil.getUserPrefs(context)
                .edit().putBoolean("dont_show_update", value).apply();
    }

    public static boolean getDontShowUpdate(Context context)
    {
        return SharedPreferencesUtil.getUserPrefs(context)
                .getBoolean("dont_show_update", false);
    }

    public static boolean getNewAppInstalled(Context context)
    {
        return SharedPreferencesUtil.getUserPrefs(context)
                .getBoolean("new_app_installed", false);
    }

    public static void setNewAppInstalled(Context context, boolean value)
    {
        SharedPreferencesUtil.getUserPrefs(context)
                .edit().putBoolean("new_app_installed", value).apply();
    }

    /**
     * Produces {"notification_settings":{...}} with all four touch settings as booleans, using
     * getTouchSetting's defaults for settings never stored; saveNotificationSettingsFromJSON reads
     * this same shape.
     */
    public static String getNotificationSettingsJSON(Context context)
    {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        JSONObject jsonWrapper = new JSONObject();
        JSONObject json = new JSONObject();
        String[] savedSettings = {"incoming_calls_on", "text_messages_on", "meetings_on", "weather_alerts_on"};
        try
        {
            for(String savedSetting : savedSettings)
            {
                json.put(savedSetting, SharedPreferencesUtil.getTouchSetting(prefs, savedSetting));
            }
            jsonWrapper.put("notification_settings", json);
        }
        catch(JSONException e)
        {
            Crashlytics.getInstance().core.logException(e);
        }

        return jsonWrapper.toString();
    }

    public static void saveNotificationSettingsFromJSON(Context context, String notificationSettingsJSON)
    {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        JSONObject notificationSettings = null;
        try
        {
            // Text that does not parse or lacks "notification_settings" is logged and leaves every
            // setting unchanged.
            JSONObject jsonWrapper = new JSONObject(notificationSettingsJSON);
            notificationSettings = jsonWrapper.getJSONObject("notification_settings");
        }
        catch(JSONException e)
        {
            Crashlytics.getInstance().core.logException(e);
        }

        if(notificationSettings != null)
        {
            String[] savedSettings = {"incoming_calls_on", "text_messages_on", "meetings_on", "weather_alerts_on"};
            try
            {
                // Settings are written in array order and a missing or non-boolean key stops the
                // loop, so the settings before it keep their new values and those after keep their
                // old ones.
                for (String savedSetting : savedSettings)
                {
                    SharedPreferencesUtil.setTouchSetting(prefs, savedSetting, notificationSettings.getBoolean(savedSetting));
                }
            }
            catch (JSONException e)
            {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

    public static long getLastDeviceInfoUpdatedTime(SharedPreferences mPrefs)
    {
        return mPrefs.getLong("last_device_info_update", 0);
    }

    public static void setLastDeviceInfoUpdatedTime(SharedPreferences mPrefs)
    {
        mPrefs.edit().putLong("last_device_info_update", System.currentTimeMillis()).apply();
    }

    public static void saveAppLinkSettings(Context context, String appLinkSettingsJSON)
    {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        prefs.edit().putString("linked_app_settings", appLinkSettingsJSON).apply();
    }

    public static String getAppLinkSettings(Context context)
    {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        return prefs.getString("linked_app_settings", "");
    }

    public static boolean putUrlMapIntoSharedPrefs(SharedPreferences userPrefs, String urlMapString) {
        // Uses commit so the caller learns whether the map was written before relying on it.
        return userPrefs.edit().putString("root_url_map", urlMapString).commit();
    }

    public static HashMap<String, String> getUrlMapFromSharedPrefs(SharedPreferences mPrefs) {
        HashMap<String, String> urlMap = new HashMap<String, String>();
        JSONObject urlJson = null;
        try
        {
            // The "{}" default gives an empty map when nothing is stored, and text that does not
            // parse also gives an empty map after being logged.
            urlJson = new JSONObject(mPrefs.getString("root_url_map", "{}"));
        }
        catch (JSONException e)
        {
            Crashlytics.getInstance().core.logException(e);
        }
        if (urlJson != null)
        {
            Iterator<String> iterator = urlJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    // Each value is turned into text with toString, so a stored number or nested
                    // object comes back as its string form.
                    urlMap.put(key, urlJson.get(key).toString());
                } catch (JSONException e) {
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }

        return urlMap;
    }

    public static void removeUrlMapFromSharedPrefs(SharedPreferences userPrefs) {
        if(hasRootUrlMap(userPrefs)) {
            userPrefs.edit().remove("root_url_map").apply();
        }
    }

    public static boolean hasRootUrlMap(SharedPreferences userPrefs) {
        return userPrefs.contains("root_url_map");
    }

    public static void saveProfilePictureUrl(Context mContext, String profilePictureUrl) {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(mContext);
        prefs.edit().putString("profile_picture_url", profilePictureUrl).apply();
    }

    public static String getProfilePictureUrl(Context context) {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        return prefs.getString("profile_picture_url", null);
    }

    public static void setNeedsSync(SharedPreferences userPrefs, boolean value) {
        userPrefs.edit().putBoolean("needs_sync", value).apply();
    }

    /**
     * Same as setNeedsSync(userPrefs, true); needsSync returns false until one of them is called.
     */
    public static void setNeedsSync(SharedPreferences userPrefs) {
        userPrefs.edit().putBoolean("needs_sync", true).apply();
    }

    public static boolean needsSync(SharedPreferences userPrefs) {
        return userPrefs.getBoolean("needs_sync", false);
    }
}
