/*
 * Keeps a table of per-app notification settings in step with the phone and the server.
 * populateGeneralNotificationTable rebuilds the whole table on a background thread from the
 * launchable apps and the server's enabled list. onPackageAdded and onPackageRemoved adjust a
 * single row. onIncomingNotification looks up the sender's row and forwards the text only when its
 * toggle is 1. The JSON helpers convert one row to and from the server's format.
 */
package com.briratec.app.android.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.database.table.GeneralNotificationSettingsTable;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-app notification settings. The server keeps the enabled apps as
 * {"enabled_apps":[{package_name, app_name, toggle_state}]}; the table holds every launchable app
 * of this phone plus the enabled apps that are not installed here.
 */
public class GeneralNotificationSettingsUtil {
	private static final String TAG = "GeneralNotifications";

	public static boolean isNotificationAccessOn(Context context) {
		// True only when this app's package is among the enabled notification listener packages,
		// that is, when notification access has been granted.
		return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
	}

	/**
	 * Reads the installed apps, sorted by name, off the main thread and hands them to the activity.
	 */
	public static void populateGeneralNotificationSettingsListFromTable(final BriratecMainActivity activity) {
		// The table read runs off the main thread, and onPostExecute hands the result to the
		// activity back on the main thread.
		new AsyncTask<Void, Void, ArrayList<GeneralNotificationSettings>>() {
			@Override
			protected ArrayList<GeneralNotificationSettings> doInBackground(Void... params) {
				return GeneralNotificationSettingsTable.getSortedGeneralNotificationSettings(activity);
			}

			@Override
			protected void onPostExecute(ArrayList<GeneralNotificationSettings> settings) {
				activity.setUpGeneralNotificationSettingsFragmentCallback(settings);
			}
		}.execute();
	}

	/**
	 * Writes the three keys that fromJSONObject reads back; the installed flag is not sent.
	 */
	public static JSONObject toJSONObject(GeneralNotificationSettings settings) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ServerConstants.PACKAGE_NAME, settings.getPackageId());
		json.put("app_name", settings.getAppName());
		json.put("toggle_state", settings.getToggleState());
		return json;
	}

	/**
	 * The package name is required, so getString throws when it is missing. app_name falls back to
	 * an empty string and toggle_state to 0, and the installed flag stays false.
	 */
	public static GeneralNotificationSettings fromJSONObject(JSONObject json) throws JSONException {
		GeneralNotificationSettings settings = new GeneralNotificationSettings();
		settings.setPackageId(json.getString(ServerConstants.PACKAGE_NAME));
		settings.setAppName(json.optString("app_name"));
		settings.setToggleState(json.optInt("toggle_state"));
		return settings;
	}

	/**
	 * The context is the BackgroundService; the text goes to the device titled with the app's name.
	 */
	public static void onIncomingNotification(Context context, String packageId, String text) {
		GeneralNotificationSettings settings = GeneralNotificationSettingsTable.getSettingsFromPackageId(context, packageId);
		// An unknown package gives null and is dropped, as is any toggle other than 1.
		if (settings != null && settings.getToggleState() == 1) {
			((BackgroundService) context).postGeneralNotification(text, settings.getAppName());
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, before
	 * the table is touched. The new-app flag is set only after the row is saved.
	 */
	public static void onPackageAdded(Context context, String packageId) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		GeneralNotificationSettings settings = new GeneralNotificationSettings();
		settings.setPackageId(packageId);
		settings.setAppName(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageId, 0)).toString());
		settings.setLocallyInstalled(true);
		GeneralNotificationSettingsTable.addOrUpdateGeneralNotificationSettings(context, settings);
		SharedPreferencesUtil.setNewAppInstalled(context, true);
	}

	public static void onPackageRemoved(Context context, String packageId) {
		// The row is not deleted; only its installed flag is set to false.
		GeneralNotificationSettingsTable.setLocallyInstalled(context, packageId, false);
	}

	/**
	 * Rebuilds the table from the launchable apps, turning on those the server lists. A null
	 * response (the request failed) leaves every app off.
	 */
	public static void populateGeneralNotificationTable(final Context context, final String response) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Keyed by package, so an app with several launcher activities yields one entry,
				// labelled by the last one seen. LinkedHashMap keeps the query order.
				Map<String, GeneralNotificationSettings> settingsMap = new LinkedHashMap<>();
				PackageManager packageManager = context.getPackageManager();
				Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
				for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
					GeneralNotificationSettings settings = new GeneralNotificationSettings();
					settings.setPackageId(info.activityInfo.packageName);
					settings.setAppName(info.loadLabel(packageManager).toString());
					settings.setLocallyInstalled(true);
					settingsMap.put(settings.getPackageId(), settings);
				}
				if (response != null) {
					try {
						// Each listed app is switched on. If the server lists installed app A and
						// uninstalled app B, A's launcher row gets toggle 1, and B gets a row
						// built from its JSON with toggle 1 and the installed flag false.
						JSONArray enabledApps = new JSONObject(response).getJSONArray(ServerConstants.ENABLED_APPS);
						for (int i = 0; i < enabledApps.length(); i++) {
							JSONObject app = enabledApps.getJSONObject(i);
							GeneralNotificationSettings settings = settingsMap.get(app.getString(ServerConstants.PACKAGE_NAME));
							if (settings == null) {
								settings = fromJSONObject(app);
							}
							settings.setToggleState(1);
							settingsMap.put(settings.getPackageId(), settings);
						}
					} catch (JSONException e) {
						Log.e(TAG, "bad general notification settings", e);
					}
				}
				// The table is replaced whole, so a package that is neither launchable nor listed
				// by the server loses its row.
				GeneralNotificationSettingsTable.clearAll(context);
				GeneralNotificationSettingsTable.addGeneralNotificationSettingsList(context, new ArrayList<>(settingsMap.values()));
				return null;
			}
		}.execute();
	}
}
