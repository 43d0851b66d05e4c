/*
 * Holds process-wide alarm state in static fields and moves alarm lists between the local
 * AlarmTable store and the server. A pull fetches the server's alarms through BriratecRESTService
 * and parses them on the receiver's handler. A background task then replaces every stored alarm. A
 * push reads all stored alarms when the table reports pending changes, posts the non-deleted ones,
 * and writes the outcome back into the table. The pullingFromServer flag (0 idle, 1 pull in
 * flight, 2 push waiting) holds a push back while a pull is still replacing the table, and
 * alarmTransaction lets only the newest push's response be applied.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.User;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {
	private static final String TAG = "AlarmUtil";
	
	/**
	 * Incremented by each push that reaches the helper; a push response is applied only if the
	 * value it captured still matches, so an older response arriving after a newer push started is
	 * dropped.
	 */
	public static long alarmTransaction = 0;
	/**
	 * 0 means no pull pending, 1 means a pull request was sent and the table is not yet replaced,
	 * 2 means a push is parked waiting for that pull; it returns to 0 when pulled alarms are
	 * stored or the pull fails.
	 */
	private static int pullingFromServer = 0;
	/**
	 * True from the moment a push is posted until any response arrives for it, stale or not.
	 */
	private static boolean serverSyncsInProgress = false;
	/**
	 * Device sync flag, set by the list screen when it hands alarms to the background service;
	 * isSyncInProgress reports this flag only, not serverSyncsInProgress.
	 */
	public static boolean deviceSyncInProgress = false;
	
	/**
	 * These defaults apply until setAlarmSettingsFromJSON receives server values.
	 */
	private static int numberOfVibrations = 15;
	private static int numberOfSnoozeCycles = 5;
	private static int vibrationDurationInSeconds = 15;
	
	public static int getNumberOfVibrations() {
		return numberOfVibrations;
	}
	public static void setNumberOfVibrations(int numberOfVibrations) {
		AlarmUtil.numberOfVibrations = numberOfVibrations;
	}
	public static int getNumberOfSnoozeCycles() {
		return numberOfSnoozeCycles;
	}
	public static void setNumberOfSnoozeCycles(int numberOfSnoozeCycles) {
		AlarmUtil.numberOfSnoozeCycles = numberOfSnoozeCycles;
	}
	public static int getVibrationDurationInSeconds() {
		return vibrationDurationInSeconds;
	}
	public static void setVibrationDurationInSeconds(
			int vibrationDurationInSeconds) {
		AlarmUtil.vibrationDurationInSeconds = vibrationDurationInSeconds;
	}
	
	public static void setDeviceSyncInProgress(boolean value) {
		deviceSyncInProgress = value;
	}
	
	public static boolean isSyncInProgress() {
		return deviceSyncInProgress;
	}
	
	/**
	 * Each optInt falls back to the current value, so a key missing from the settings object
	 * leaves that setting as it is, and a missing settings object changes nothing. Example:
	 * {"vibrating_alarm_global_settings":{"NumberOfSnoozeCycles":3}} sets snooze cycles to 3 while
	 * vibrations and duration stay at 15.
	 */
	public static void setAlarmSettingsFromJSON(JSONObject json) throws JSONException {
		if (json.has("vibrating_alarm_global_settings")) {
			JSONObject globalSettingsJson = json.getJSONObject("vibrating_alarm_global_settings");
			setNumberOfVibrations(globalSettingsJson.optInt("NumberOfVibrationsDuringTrigger", numberOfVibrations));
			setNumberOfSnoozeCycles(globalSettingsJson.optInt("NumberOfSnoozeCycles", numberOfSnoozeCycles));
			setVibrationDurationInSeconds(globalSettingsJson.optInt("VibrationDurationInSeconds", vibrationDurationInSeconds));
		}
	}
	
	//region Server sync code
	public static void pullAlarmsFromServer(final Context context) {
		// Set before the request goes out, so a push called in the meantime defers instead of
		// uploading alarms the pull is about to overwrite.
		pullingFromServer = 1;
		
		Class<BriratecRESTService> klass = BriratecRESTService.class;
		// The Handler is created on the calling thread, so this must run on a thread with a
		// Looper; responses are delivered there.
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				switch(resultCode) {
					case 200: {
						String json = ServerConstants.getResponseStringFromBundle(resultData);
						
						try {
							JSONObject jsonObject = new JSONObject(json);
							AlarmUtil.savePulledAlarms(context, jsonObject);
						}
						catch (JSONException ex) {
							//Keep track of any parsing errors
							Crashlytics.getInstance().core.logException(ex);
							// Clearing the flag here keeps a parse failure, including a missing
							// "Alarms" array, from leaving pushes deferring in their retry loop.
							pullingFromServer = 0;
						}

						break;
					}
					default: {
						// A non-200 response ends the pull without touching the table.
						pullingFromServer = 0;
						Log.e(TAG, "failure to pull alarms, http code:" + resultCode);
						break;
					}
				}
			}
		};
		
		User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
		Intent intent = BriratecRESTService.buildGetIntent(context, klass, user, RootUrl.getInstance().getUrlFromMap("get_alarms"), resultReceiver);
		context.startService(intent);
	}
	
	/**
	 * Builds the Alarm objects on the receiver's thread, then replaces the table in the
	 * background. Each alarm's index is its position in the server array, starting at 0. Each
	 * alarm is flagged synced to server because it came from there.
	 */
	private static void savePulledAlarms(final Context context, JSONObject json) throws JSONException {
		final List<Alarm> alarms = new ArrayList<Alarm>();
		JSONArray jsonArray = json.getJSONArray("Alarms");
		
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			Alarm alarm = new Alarm(jsonObject);
			alarm.setIndex(i);
			alarm.setSyncedToServer(true);
			
			alarms.add(alarm);
		}
		
		//Replace the stored alarms with the pulled ones
		AsyncTask<Void, Void, Void> setAlarm = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// All rows are wiped before inserting, so alarms absent from the response are gone
				// locally; the pull flag stays set until onPostExecute so pushes wait for the
				// whole replacement.
				AlarmTable.removeAllAlarms(context);
				
				for(Alarm alarm : alarms) {
					AlarmTable.addNewAlarm(context, alarm);
				}
				
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				pullingFromServer = 0;
			}
		};
		setAlarm.execute();
	}
	
	
	/**
	 * In state 1 a push is parked as state 2 and retried after 5 seconds. In state 2 a push is
	 * already parked, so this call is dropped. In state 0 the push runs. Example: a pull starts
	 * (1), a push is called (2), and the pull stores its alarms (0). The retry at 5 seconds then
	 * finds 0, leaves it, and pushes at once.
	 */
	public static void pushUnsyncedAlarmsToServer(final Context context) {
		//Handle race condition of pull/push occurring at same time
		//See if "pullingFromServer" flag was determined
		if (pullingFromServer == 1) {
			//The value was to proceed but it needs to wait to give the
			//pull time to come in from the server first
			pullingFromServer = 2;
			//This will either supersede the current request for a pull or let the current request for a pull
			//finish before pushing alarms to the server
			long delay = 5000;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					//If a new request didn't come in while this is waiting then go ahead and reset
					if (pullingFromServer == 2) {
						// Still 2 means the pull has not finished, so the state goes back to 1 and
						// the retry below parks again for another 5 seconds.
						pullingFromServer = 1;
					}
					
					//Try again, one of the values should have worked itself out
					pushUnsyncedAlarmsToServer(context);
				}
			}, delay);
		}
		else if (pullingFromServer == 2) {
			//Someone else is just waiting, just let them handle it
		}
		else {
			//There was no pull from the server, go ahead and push any unsync'd alarms
			AsyncTask<Void, Void, List<Alarm>> unsyncedAlarms = new AsyncTask<Void, Void, List<Alarm>>() {
	
				@Override
				protected List<Alarm> doInBackground(Void... params) {
					List<Alarm> alarms = null;
					// Reads nothing when the table reports no pending changes; the null result
					// makes onPostExecute skip the push.
					if (context != null && AlarmTable.needsSyncToServer(context)) {
						alarms = AlarmTable.getAllAlarms(context);
					}
					
					return alarms;
				}
	
				@Override
				protected void onPostExecute(List<Alarm> alarms) {
					if (alarms != null) {
						try {
							// Incremented on the main thread before posting, which makes any
							// earlier push still awaiting its response stale.
							alarmTransaction = alarmTransaction+1;
							AlarmUtil.pushUnsyncedAlarmsToServerHelper(context, alarmTransaction, alarms);
						}
						catch (JSONException ex) {
							//Keep track of any parsing errors
							Crashlytics.getInstance().core.logException(ex);
						}
					}
				}
			};
			
			unsyncedAlarms.execute();
		}
	}
	/**
	 * Deleted alarms are left out of the payload but kept in modifiedAlarms, so their sync outcome
	 * is still written to the table. The body is {"AlarmVersion":["1"],"Alarms":[...]}, and an
	 * empty list still posts an empty array.
	 */
	private static void pushUnsyncedAlarmsToServerHelper(final Context context, final long thisTransaction, final List<Alarm> modifiedAlarms) throws JSONException {
		//Need to filter out any deleted alarms first
		List<Alarm> temp = new ArrayList<Alarm>();
		
		for(Alarm a : modifiedAlarms) {
			if (!a.isDeleted()) {
				temp.add(a);
			}
		}
		final List<Alarm> alarms = temp;
		
		JSONObject json = new JSONObject();
		
		JSONArray versionArray = new JSONArray();
		versionArray.put("1");
		json.put("AlarmVersion", versionArray);
		
		JSONArray jsonArray = new JSONArray();
		for(Alarm a : alarms) {
			jsonArray.put(a.toJsonObject());
		}
		
		json.put("Alarms", jsonArray);
		
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				serverSyncsInProgress = false;
				
				// A newer push has started, and its own response will update the table instead.
				if (thisTransaction != alarmTransaction) {
					//If another sync transaction was started this one should just be ignored
				}
				else {
					boolean success = false;
					switch(resultCode) {
						case 200: {
							success = true;
							break;
						}
						default: {
							success = false;
							Log.e(TAG, "failure to pull alarms, http code:" + resultCode);
							break;
						}
					}
					
					//Mark every alarm involved, including the deleted ones
					AlarmUtil.onPostPushAlarms(context, success, modifiedAlarms);
				}
			}
		};
		
		// Listeners for "alarms_changed" are told before the request goes out so they can show the
		// sync in progress.
		serverSyncsInProgress = true;
		notifyDataSetChanged(context);
		
		Class<BriratecRESTService> klass = BriratecRESTService.class;
		User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
		Intent intent = BriratecRESTService.buildPostIntent(context, klass, user, RootUrl.getInstance().getUrlFromMap("post_alarms"), json.toString(), resultReceiver);
		context.startService(intent);
	}
	
	/**
	 * Marks each sent alarm with the outcome, true on 200 and false otherwise, then runs
	 * AlarmTable.clean, all off the main thread. It broadcasts the change on the main thread
	 * afterwards.
	 */
	private static void onPostPushAlarms(final Context context, boolean success, List<Alarm> modifiedAlarms) {
		final List<Alarm> alarmsSent = modifiedAlarms;
		final boolean syncSuccessful = success;
		
		AsyncTask<Void, Void, Void> setSyncedAlarms = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for(Alarm rawAlarm : alarmsSent) {
					rawAlarm.setSyncedToServer(syncSuccessful);
					AlarmTable.setAlarmSyncedToServer(context, rawAlarm);
				}
				
				AlarmTable.clean(context);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				AlarmUtil.notifyDataSetChanged(context);
			}
		};
		
		setSyncedAlarms.execute();
	}
	
	
	public static void notifyDataSetChanged(Context context) {
		// Sent through LocalBroadcastManager, so only receivers in this app that registered for
		// "alarms_changed" get it.
		Intent intent = new Intent("alarms_changed");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	//endregion
}
