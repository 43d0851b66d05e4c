/*
 * Stores sleep logs read from a peripheral in the local session table, then sends each session not
 * yet posted to Parse and to the An endpoint, and removes synced sessions from the device. The
 * work moves through chained AsyncTasks: database reads and writes run in doInBackground, and the
 * next step starts from onPostExecute on the main thread. Each session row carries two separate
 * states, one per server, which move from NOT_POSTED to SYNCING and then to SYNCED_TO_SERVER or
 * back to NOT_POSTED. deleteSyncedSleepDataFromDevice runs after every server reply, and
 * loadTodaySleepData recomputes today's sleep total from Parse into shared preferences.
 */
package com.briratec.app.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.model.database.table.SleepGrainTable;
import com.briratec.app.model.database.table.SleepSessionTable;
import com.briratec.app.model.database.table.row.SleepGrainRow;
import com.briratec.app.model.database.table.row.SleepSessionRow;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ParseUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.BriratecSleepActivityLog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepSubmitter {
	public static final String TAG = "SleepPoster";

	/**
	 * Deletes zero-length logs from the peripheral at once, then inserts the whole array into the
	 * session table off the main thread. collectAndSubmitSleepLogs starts only after that insert
	 * has finished, so its queries include the new rows.
	 */
	public static void postSleep(final Context context, final User user, final BriratecSleepActivityLog[] sleepLogs,
								 final PeripheralManager peripheralManager) {

		//delete any 0 minute logs from the device
		for (int i = sleepLogs.length - 1; i >= 0; i--) {
			BriratecSleepActivityLog log = sleepLogs[i];
			BriratecDateTime startTime = log.getStartTime();

			// Each zero-minute log is deleted from the device with its own one-item call, but it
			// stays in the array passed to insertBriratecSleepLogs below.
			if (log.getTotalMin() <= 0){
				Log.i(TAG, "submitting log failed because log was 0 min long");
				peripheralManager.deleteSleepLogs(new BriratecDateTime[]{startTime}, 1);
			}
		}

		//then write to the db and submit to the server
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				SleepSessionTable.insertBriratecSleepLogs(context, sleepLogs, String.valueOf(user.getBriratecUserId()));
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				//now collect logs from db and submit to server
				collectAndSubmitSleepLogs(context, user, peripheralManager);
			}
		}.execute();


	}

	/**
	 * Starts both submissions one after the other without waiting. Each queries its own state
	 * column, so a failure on one server leaves the other server's state untouched.
	 */
	private static void collectAndSubmitSleepLogs(final Context context, final User user, PeripheralManager peripheralManager) {
		//handle Parse submit
		submitSleepLogsToParse(context, user, peripheralManager);

		//handle An submit
		submitSleepLogsToAn(context, user, peripheralManager);
	}

	/**
	 * Saves each NOT_POSTED session as its own Parse SleepData object. saveEventually can hold a
	 * save until the network returns, so the callback may fire much later. On success only that
	 * row moves to SYNCED_TO_SERVER. On failure it returns to NOT_POSTED and the user prefs are
	 * flagged as needing sync.
	 */
	private static void submitSleepLogsToParse(final Context context, final User user, final PeripheralManager peripheralManager) {
		new AsyncTask<Void, Void, SleepSessionRow[]>() {

			@Override
			protected SleepSessionRow[] doInBackground(Void... params) {
				return SleepSessionTable.getSleepSessionRowsWithParseState(context, String.valueOf(user.getBriratecUserId()), SleepSessionRow.State.NOT_POSTED);
			}

			@Override
			protected void onPostExecute(final SleepSessionRow[] sleepSessionRowsToSubmitToParse) {
				Log.i(TAG, "submitting " + sleepSessionRowsToSubmitToParse.length + " sleep logs to parse");
				//update these sessions to say their posting to Parse
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						SleepSessionTable.updateParseState(context, sleepSessionRowsToSubmitToParse, SleepSessionRow.State.SYNCING);
						return null;
					}
				}.execute();

				for (final SleepSessionRow sleepSessionRow : sleepSessionRowsToSubmitToParse) {

					final ParseObject parseObject = new ParseObject("SleepData");

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(sleepSessionRow.getStartTime());
					// date is stored as a Date so the range query in loadTodaySleepData can
					// compare it. startTime is stored as epoch milliseconds, whereas the An
					// payload uses seconds.
					parseObject.put("date", calendar.getTime());
					parseObject.put("startTime", calendar.getTime().getTime());
					try {
						parseObject.put("log", makeJsonArrayFromSleepGrains(SleepGrainTable.getSleepGrainsForSession(context, sleepSessionRow.getId())));
					} catch (JSONException e) {
						Crashlytics.getInstance().core.logException(e);
						return;
					}
					parseObject.put("totalMinutes", sleepSessionRow.getTotalMinutes());
					parseObject.put("typeMinutes", makeJsonArrayFromIntArray(sleepSessionRow.getTypeMin()));
					parseObject.put("userId", user.getBriratecUserId());
					parseObject.saveEventually(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								//update the db with the sync status
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										SleepSessionTable.updateParseState(context, new SleepSessionRow[]{sleepSessionRow}, SleepSessionRow.State.SYNCED_TO_SERVER);
										return null;
									}

									@Override
									protected void onPostExecute(Void aVoid) {
										// Once this row is recorded as synced, all synced rows are
										// cleared from the device and today's total is recomputed
										// from Parse.
										deleteSyncedSleepDataFromDevice(context, peripheralManager);
										loadTodaySleepData(context, user, context.getSharedPreferences("user", 0));
									}
								}.execute();
							} else {
								SharedPreferencesUtil.setNeedsSync(SharedPreferencesUtil.getUserPrefs(context));
								Log.e(TAG, "sleep log submit failed", e);
								//update the db with the sync status change
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										SleepSessionTable.updateParseState(context, new SleepSessionRow[]{sleepSessionRow}, SleepSessionRow.State.NOT_POSTED);
										return null;
									}
								}.execute();
								deleteSyncedSleepDataFromDevice(context, peripheralManager);
							}
						}
					});
				}
			}
		}.execute();

	}

	/**
	 * Unlike the Parse path, all NOT_POSTED sessions go out in one POST. The reply's status code
	 * then moves the whole batch together: to SYNCED_TO_SERVER on 200, or back to NOT_POSTED on
	 * any other code.
	 */
	private static void submitSleepLogsToAn(final Context context, final User user, final PeripheralManager peripheralManager) {
		new AsyncTask<Void, Void, SleepSessionRow[]>() {

			@Override
			protected SleepSessionRow[] doInBackground(Void... params) {
				return SleepSessionTable.getSleepSessionRowsWithAnState(context, String.valueOf(user.getBriratecUserId()), SleepSessionRow.State.NOT_POSTED);
			}

			@Override
			protected void onPostExecute(final SleepSessionRow[] sleepSessionRowsToSubmitToAn) {
				JSONArray sleepLogs = new JSONArray();
				Log.i(TAG, "submitting " + sleepSessionRowsToSubmitToAn.length + " sleep logs to An");
				//update these sessions to say their posting to An
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						SleepSessionTable.updateAnState(context, sleepSessionRowsToSubmitToAn, SleepSessionRow.State.SYNCING);
						return null;
					}
				}.execute();

				for (final SleepSessionRow sleepSessionRow : sleepSessionRowsToSubmitToAn) {

					JSONObject logObject = new JSONObject();
					try {
						logObject.put("data", makeJsonArrayFromSleepGrains(SleepGrainTable.getSleepGrainsForSession(context, sleepSessionRow.getId())));
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(sleepSessionRow.getStartTime());
						// Sent as whole seconds; for example, a start of 90,500 ms becomes 90.
						logObject.put("startTime", TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis()));
						logObject.put("totalMinutes", sleepSessionRow.getTotalMinutes());
						logObject.put("typeMinutes", makeJsonArrayFromIntArray(sleepSessionRow.getTypeMin()));

					} catch (JSONException e) {
						Crashlytics.getInstance().core.logException(e);
						return;
					}
					sleepLogs.put(logObject);
				}
				// With no sessions, no request is sent, so this path neither changes states nor
				// deletes anything from the device.
				if (sleepLogs.length() > 0){
					try {
						// The body nests the logs under a single user:
						// {"users":[{"userID":id,"sleep":[...]}]}.
						JSONObject userObject = new JSONObject();
						userObject.put("userID", user.getBriratecUserId());
						userObject.put("sleep", sleepLogs);
						JSONArray users = new JSONArray();
						users.put(userObject);
						JSONObject sleepObject = new JSONObject();
						sleepObject.put("users", users);

						// A Handler built with no arguments binds to the current thread's looper,
						// which is the main thread inside onPostExecute, so the result callback
						// runs there.
						ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
							@Override
							public void onReceiveValidResult(int resultCode, Bundle resultData) {
								Log.d("sleep", "received sleep result from An: " + resultCode + ":"
										+ BriratecRESTService.getResponseStringFromBundle(resultData));
								switch (resultCode) {
									case 200:

										//update the db with the sync status
										new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(Void... params) {
												SleepSessionTable.updateAnState(context, sleepSessionRowsToSubmitToAn, SleepSessionRow.State.SYNCED_TO_SERVER);
												return null;
											}
											@Override
											protected void onPostExecute(Void aVoid) {
												deleteSyncedSleepDataFromDevice(context, peripheralManager);
											}
										}.execute();

										break;
									default:
										Log.e(TAG, "failure to submit sleep, http code:" + resultCode);
										SharedPreferencesUtil.setNeedsSync(SharedPreferencesUtil.getUserPrefs(context));
										new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(Void... params) {
												SleepSessionTable.updateAnState(context, sleepSessionRowsToSubmitToAn, SleepSessionRow.State.NOT_POSTED);
												return null;
											}
										}.execute();
										deleteSyncedSleepDataFromDevice(context, peripheralManager);
										break;
								}

							}
						};

						Intent intent = BriratecRESTService.buildPostIntent(context, BriratecRESTService.class, user,
								RootUrl.getInstance().getUrlFromMap("post_sleep"), sleepObject.toString(),
								resultReceiver);
						context.startService(intent);
					} catch (JSONException e) {
						Crashlytics.getInstance().core.logException(e);
					}

				}
			}
		}.execute();
	}

	/**
	 * Reads every row the table reports as synced and converts each start time to a UTC device
	 * time. It then asks the peripheral to drop those logs. The rows are marked as deleted from
	 * the device only when the peripheral call returns true. With no synced rows, an empty array
	 * is passed with a count of 0.
	 */
	private static void deleteSyncedSleepDataFromDevice(final Context context, final PeripheralManager peripheralManager) {
		new AsyncTask<Void, Void, SleepSessionRow[]>() {

			@Override
			protected SleepSessionRow[] doInBackground(Void... params) {
				return SleepSessionTable.getRowsSyncedToServer(context);
			}

			@Override
			protected void onPostExecute(SleepSessionRow[] sleepSessionRows) {

				BriratecDateTime[] dateTimes = new BriratecDateTime[sleepSessionRows.length];
				for (int i = 0; i < sleepSessionRows.length; i++) {
					SleepSessionRow sleepSessionRow = sleepSessionRows[i];
					dateTimes[i] = DateUtil.getUTCBriratecDateTimeFromDate(new Date(sleepSessionRow.getStartTime()));
					Log.d(TAG, "deleting sleep time:" + dateTimes[i].toString());
				}

				if (peripheralManager.deleteSleepLogs(dateTimes, dateTimes.length)) {
					SleepSessionTable.setSleepDataAsDeletedFromDevice(context, sleepSessionRows);
				}
			}
		}.execute();

	}

	/**
	 * Turns a session's grains into an array of {minutes, type} objects in grain order. This is
	 * the shape sent as log to Parse and as data to An.
	 */
	private static JSONArray makeJsonArrayFromSleepGrains(SleepGrainRow[] sleepGrains) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for (SleepGrainRow sleepGrainRow : sleepGrains) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("minutes", sleepGrainRow.getMinutes());
			jsonObject.put("type", sleepGrainRow.getSleepType());
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	/**
	 * Copies the per-type minute totals in order; for example, {30, 120, 45} becomes [30,120,45].
	 */
	private static JSONArray makeJsonArrayFromIntArray(int[] ints) {
		JSONArray typeMinArray = new JSONArray();
		for (int typeMin : ints) {
			typeMinArray.put(typeMin);
		}
		return typeMinArray;
	}

	/**
	 * Queries this user's SleepData objects whose date falls after the start of yesterday and
	 * before the end of today. It sums the minutes of those sessions that end within today and
	 * stores the sum with setSleepMinutes. The query runs in the background, and nothing is
	 * written when the callback gets an error or a null list.
	 */
	public static void loadTodaySleepData(final Context context, final User user, final SharedPreferences mPrefs) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("SleepData");
		query.whereEqualTo("userId", user.getBriratecUserId());
		final long startOfDay = DateUtil.getMidnight().getTime();

		final Date endOfDayDate = DateUtil.getEndOfDay();
		final long endOfDay = endOfDayDate.getTime();
		query.whereGreaterThan("date", DateUtil.getStartOfYesterday());
		query.whereLessThan("date", endOfDayDate);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> result, com.parse.ParseException e) {
				if (e == null && result != null) {

					int totalSleepForToday = 0;

					List<ParseObject> sleepResults = ParseUtil.removeDuplicates(result);

					for (ParseObject parseObject : sleepResults) {
						long startSleepTime = parseObject.getLong("startTime");
						//convert to millis if the start time was stored in seconds
						if (!DateUtil.isMillisEpoch(startSleepTime)) {
							startSleepTime = TimeUnit.SECONDS.toMillis(startSleepTime);
						}
						int totalInMinutes = parseObject.getInt("totalMinutes");
						// A session counts toward the day it ends in. A 480-minute session
						// starting 2 h before midnight ends 6 h into today and adds all 480
						// minutes, while one ending before midnight adds nothing.
						long endSleepTime = startSleepTime + TimeUnit.MINUTES.toMillis(totalInMinutes);

						if (endSleepTime >= startOfDay && endSleepTime <= endOfDay) {
							totalSleepForToday += totalInMinutes;
						}

					}
					SharedPreferencesUtil.setSleepMinutes(mPrefs, totalSleepForToday);


				} else if (e != null) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

}
