/*
 * Checks that notification settings round-trip with the server and that phone events reach the
 * band when their setting is on. Band switches are loaded from post_device_settings and written
 * back. App toggles list only launchable packages registered by install, need listener access
 * first, and follow package add and remove broadcasts. The last test starts the listener service
 * and sends an app notification, an SMS, a ringing call, a calendar reminder and a Parse push. It
 * then compares everything recorded in ShadowPeripheralManagerWrapper.handed. The Calendar
 * provider answers the reminder lookup.
 */
package com.briratec.app.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;
import com.briratec.app.android.fragments.GeneralNotificationSettingsFragment;
import com.briratec.app.services.BriratecNotificationListenerService;
import com.briratec.host.Band;
import com.briratec.host.ShadowPeripheralManagerWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationSettingsTest extends HostTest {
	/**
	 * Calls and weather start off; texts and meetings start on.
	 */
	private static final String SETTINGS = "{\"notification_settings\":{\"incoming_calls_on\":false,\"text_messages_on\":true,"
			+ "\"meetings_on\":true,\"weather_alerts_on\":false}}";

	@Test
	public void theBandsNotificationSwitchesAreKeptWithTheServer() throws Exception {
		Phone nora = phone("Nora").band(Band.NAME);
		nora.post("post_device_settings", SETTINGS);
		signIn(nora.email);
		menu(text(R.string.pair_device));
		// The switches mirror the server settings loaded at sign-in.
		assertFalse(((CompoundButton) view(R.id.calls_switch)).isChecked());
		assertTrue(((CompoundButton) view(R.id.texts_switch)).isChecked());
		click(R.id.calls_switch);
		click(R.id.texts_switch);
		// Waiting for texts to turn false ensures both toggles were posted before the other fields
		// are read.
		await("the settings on the server", () -> nora.get("get_device_settings").contains("\"text_messages_on\":false"));
		JSONObject saved = json(nora.get("get_device_settings")).getJSONObject("notification_settings");
		// Calls was toggled on; meetings was not touched and keeps its true.
		assertTrue(saved.getBoolean("incoming_calls_on"));
		assertTrue(saved.getBoolean("meetings_on"));
	}

	@Test
	public void appNotificationSettingsListTheInstalledAppsAndAreKeptWithTheServer() throws Exception {
		install("com.example.chat", "Chat");
		install("com.example.maps", "Maps");
		Phone nils = phone("Nils").band(Band.NAME);
		// Only Maps is enabled on the server at first.
		nils.post("post_general_notifications", "{\"enabled_apps\":[{\"package_name\":\"com.example.maps\",\"app_name\":\"Maps\",\"toggle_state\":1}]}");
		signIn(nils.email);
		menu(text(R.string.pair_device));

		// Without notification access the row asks for it first; back with access on, the app opens the list.
		click(R.id.app_notifications_row);
		// Without listener access the row opens the system listener settings instead of the list;
		// host.elsewhere records intents sent outside the app.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", host.elsewhere.get(0).getAction());
		grantNotificationAccess();
		// Coming back with access granted makes the row open the app list.
		host.back();
		await("the apps", () -> texts().contains("Chat") && texts().contains("Maps"));
		// Chat is off because the server list does not include it; Maps is on because it does.
		assertFalse(toggle("Chat").isChecked());
		assertTrue(toggle("Maps").isChecked());
		toggle("Chat").performClick();
		host.run();
		// Both packages must appear in the server list once Chat is turned on.
		await("the apps on the server", () -> nils.get("get_general_notifications").contains("com.example.chat")
				&& nils.get("get_general_notifications").contains("com.example.maps"));

		// Installing and removing apps changes the list.
		install("com.example.notes", "Notes");
		// The package must be installed before the added broadcast so the app finds it when it
		// reacts.
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		shadowOf(host.app.getPackageManager()).removePackage("com.example.maps");
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
		// The list is rebuilt only when the row is opened again.
		host.back();
		click(R.id.app_notifications_row);
		await("the new list", () -> texts().contains("Notes") && !texts().contains("Maps"));
	}

	@Test
	public void notificationsFromThePhoneReachTheBandWhenTheirSettingIsOn() throws Exception {
		install("com.example.chat", "Chat");
		install("com.example.notes", "Notes");
		Phone nina = phone("Nina").band(Band.NAME);
		nina.post("post_device_settings", SETTINGS);
		// Only Chat is enabled, so the Notes notification posted below must not reach the band.
		nina.post("post_general_notifications", "{\"enabled_apps\":[{\"package_name\":\"com.example.chat\",\"app_name\":\"Chat\",\"toggle_state\":1}]}");
		signIn(nina.email);

		// The service is built and created directly, so notifications are fed to it without
		// binding.
		BriratecNotificationListenerService listener = Robolectric.buildService(BriratecNotificationListenerService.class).create().get();
		listener.onNotificationPosted(notification("com.example.chat", "Ann: see you at 6"));
		listener.onNotificationPosted(notification("com.example.notes", "Buy milk"));
		// GSM deliver PDU from +31641600986: "How are you?"
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {
				hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")}), android.Manifest.permission.BROADCAST_SMS);
		// The ringing state is set before the PHONE_STATE broadcast so the receiver reads it when
		// it queries.
		shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		host.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		// Registering the provider under the calendar authority makes the reminder's lookup reach
		// the stub below.
		Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		host.app.sendBroadcast(new Intent("android.intent.action.EVENT_REMINDER", Uri.parse("content://com.android.calendar/1700000000000")));
		// The push holds two messages of different types, NOTIFICATION and SURVEY, and both are
		// expected at the band.
		Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(host.app.getPackageName()).putExtra("com.parse.Data",
				"{\"messages\":[{\"messageId\":7,\"type\":\"NOTIFICATION\",\"name\":\"Coach\",\"text\":\"Walk 10 minutes\",\"trigger\":0,\"expires\":0},"
				+ "{\"messageId\":8,\"type\":\"SURVEY\",\"name\":\"Coach\",\"text\":\"Did you walk?\",\"trigger\":0,\"expires\":0}]}");
		host.app.sendBroadcast(push);
		host.run();
		// Notes is absent since its app is off; the reminder entry is built from the provider's
		// title and reminder row.
		assertEquals("[0|Ann: see you at 6|Chat, 3|How are you?|+31641600986, 4|Standup in 15 minutes|null, 0|Walk 10 minutes|Coach, survey|Did you walk?|Y|N]",
				ShadowPeripheralManagerWrapper.handed.toString());
	}

	/** The phone's calendar: one event, "Standup", reminded 15 minutes ahead. */
	public static class Calendar extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor's columns follow the query's projection: a two-column query gets the
			// reminder row and any other gets the title alone.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(projection.length == 2 ? new Object[] {"5", "15"} : new Object[] {"Standup"});
			return cursor;
		}

		/**
		 * The remaining operations do nothing, returning null or zero.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Registers a package with a display label and a MAIN/LAUNCHER activity, which is what makes
	 * it show up as a launchable app in the list.
	 */
	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(host.app.getPackageManager()).installPackage(info);
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	private void grantNotificationAccess() {
		// Listener access is the enabled_notification_listeners secure setting holding the
		// service's flattened component name.
		Settings.Secure.putString(host.app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(host.app, BriratecNotificationListenerService.class).flattenToString());
	}

	private CompoundButton toggle(String app) {
		// Only rows currently laid out in the list are searched; a missing app fails with all
		// screen texts for context.
		ListView list = ((GeneralNotificationSettingsFragment) fragment()).getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (app.equals(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString())) {
				return (CompoundButton) list.getChildAt(i).findViewById(R.id.toggle);
			}
		}
		throw new AssertionError("no row for " + app + " in:\n" + texts());
	}

	/**
	 * The text travels as tickerText; the id is 1 and the time fields are 0.
	 */
	private static StatusBarNotification notification(String packageName, String text) {
		Notification n = new Notification();
		n.tickerText = text;
		return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0, n, android.os.Process.myUserHandle(), 0);
	}

	private static byte[] hex(String s) {
		// HexFormat turns the hex string into the raw bytes the SMS intent carries.
		return java.util.HexFormat.of().parseHex(s);
	}
}
