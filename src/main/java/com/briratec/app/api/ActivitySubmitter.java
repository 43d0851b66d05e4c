/*
 * Sends daily activity totals read from the peripheral to two backend URLs, merged with any totals
 * saved earlier in SharedPreferences, and deletes them from the peripheral only once both posts
 * succeed. postActivityTotals loads the saved totals off the main thread, then
 * trySendActivityTotals builds two JSON payloads, writes each new day to Parse as a backup and
 * starts one REST service request per backend. The two result receivers meet in finish through
 * three static flags: the first reply only sets readyToFinish, and the second calls finish, which
 * deletes, saves both payloads with each backend's outcome and clears the flags.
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
import com.parse.ParseObject;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.ActivityTotalsUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.BriratecActivityTotal;
import com.briratec.sdk.BriratecDate;
import com.briratec.sdk.BriratecDateTime;

import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySubmitter {
    public static final String TAG = "ActivityPoster";
    /**
     * Set by whichever backend reply arrives first, so the second reply can tell that both have
     * answered; cleared in finish.
     */
    private static boolean readyToFinish = false;
    /**
     * Set true only on a 200 reply from the AWS URL; together with savedToGaeBackend it decides
     * whether the peripheral copy is deleted.
     */
    private static boolean savedToOldBackend = false;
    /**
     * Set true only on a 200 reply from the GAE URL.
     */
    private static boolean savedToGaeBackend = false;

    /**
     * @param totals Should be safe to post array of {@link com.briratec.sdk.BriratecActivityTotal} to webservice without regard to conditions like user being logged in, etc
     */
    public static void postActivityTotals(final Context context, final User user, final BriratecActivityTotal[] totals, final PeripheralManager peripheralManager, final SharedPreferences mPrefs) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return ActivityTotalsUtil.getExistingTotals(mPrefs);
            }

            @Override
            protected void onPostExecute(JSONObject existingJsonObject) {
                // Skips sending only when nothing is saved and the peripheral gave no totals;
                // saved totals alone are still sent again, for example after an earlier failed
                // post.
                if (existingJsonObject != null || totals.length > 0) {
                    trySendActivityTotals(context, existingJsonObject, totals, user, peripheralManager, mPrefs);
                }
            }
        }.execute();
    }

    private static void finish(JSONObject finalObject, JSONObject finalObjectAn, BriratecDate[] datesToDelete, User user, PeripheralManager peripheralManager, SharedPreferences mPrefs) {
        Log.i(TAG, "finished called after totals posted");
        // Deletion needs both backends to have accepted the data; if either failed, the totals
        // stay on the peripheral.
        if (savedToOldBackend && savedToGaeBackend) {
            Log.i(TAG, "both totals posted, now deleting " + datesToDelete.length + " dates");
            peripheralManager.deleteActivityTotals(datesToDelete, datesToDelete.length);
        }
        // Runs whatever the outcome, passing each backend's result so
        // ActivityTotalsUtil.saveTotals can decide what to keep locally.
        trySaveActivityTotals(finalObject,finalObjectAn, datesToDelete,savedToOldBackend, savedToGaeBackend, peripheralManager, mPrefs);
        // Cleared after each pair of replies so the next submission starts with neither backend
        // answered.
        readyToFinish=false;
        savedToOldBackend = false;
        savedToGaeBackend = false;
    }

    private static void trySendActivityTotals(final Context context, JSONObject existingJsonObject, BriratecActivityTotal[] totals, final User user, final PeripheralManager peripheralManager, final SharedPreferences mPrefs) {
        // Without a pebble ID nothing is sent, saved or deleted, and the totals remain on the
        // peripheral.
        if (!user.hasPebbleId()) {
            Log.e(TAG, "user has no pebble ID");
            return;
        }
        try {
            JSONArray activityDataArray, activityDataArrayAn;
            final JSONObject finalObject, finalObjectAn;

            if (existingJsonObject != null) {
                Log.i(TAG, "activityTotals saved values:" + existingJsonObject.toString());
                if (existingJsonObject.has("activityData")) {
                    // When the saved data already holds an activityData array it becomes the base
                    // of both payloads, and existingJsonObject is cleared, so every incoming total
                    // is then added without the per-date check.
                    activityDataArray = existingJsonObject.getJSONArray("activityData");
                    // separate copy so new entries are not added twice to the same array
                    activityDataArrayAn = new JSONArray(existingJsonObject.getJSONArray("activityData").toString());
                    existingJsonObject = null;
                } else {
                    activityDataArray = new JSONArray();
                    activityDataArrayAn = new JSONArray();
                    // Otherwise the saved object is read as entries keyed by date; it is expanded
                    // into both arrays and kept, so the loop below can skip dates it already
                    // holds.
                    ActivityTotalsUtil.populateActivityArraysToBeSent(
                            activityDataArray, activityDataArrayAn, existingJsonObject, true);
                }
            } else {
                activityDataArray = new JSONArray();
                activityDataArrayAn = new JSONArray();
            }

            // Every total's date is listed for deletion, including dates skipped below because the
            // saved data already had them.
            final BriratecDate[] datesToDelete = new BriratecDate[totals.length];
            for (int i = 0; i < totals.length; i++) {
                final BriratecActivityTotal total = totals[i];
                Log.i(TAG, "total:" + total.toString());
                BriratecDateTime date = total.getDate();
                Log.d(TAG, "Processing total for date " + date.toString());
                datesToDelete[i] = new BriratecDate(date.getYear(), date
                        .getMonth(), date.getDay());
                // Formatted with Locale.US so the date key does not change with the device locale.
                String activityDate = DateUtil.getDateStringFromBriratecDateTime(date, Locale.US);
                // Add the total only if the saved values don't already hold this date.
                if (existingJsonObject == null || !existingJsonObject.has(activityDate)) {
                    final ActivityData an = ActivityTotalsUtil.convertTotalToActivityData(total);
                    JSONObject activityDataJSONObject = an.getActivityDataJSONObject();
                    activityDataArray.put(activityDataJSONObject);
                    // The same JSONObject instance goes into both arrays, so a later change to it
                    // would show in both payloads.
                    activityDataArrayAn.put(activityDataJSONObject);
                    // keep a backup copy in Parse
                    Log.d("parse", "write to parse");
                    // The Parse write is queued with saveEventually and plays no part in whether
                    // the backend posts count as successful.
                    ParseObject activityTotals = new ParseObject("activityTotals");
                    activityTotals.put("activitySeconds", an.getActivitySeconds());
                    activityTotals.put("calories", an.getCalories());
                    // A date that cannot be parsed only leaves the date field off the Parse
                    // record; the other fields are still saved.
                    try {
                        activityTotals.put("date", an.getActivityDateObject());
                    } catch (ParseException pe) {
                        Log.e("parse", pe.getMessage());
                    }
                    activityTotals.put("distance", an.getDistance());
                    activityTotals.put("running", an.getRunCount());
                    activityTotals.put("stairs", an.getStairCount());
                    activityTotals.put("walking", an.getWalkCount());
                    activityTotals.put("userId", user.getPebbleId());
                    activityTotals.saveEventually();
                }

            }

            finalObject = new JSONObject();
            finalObject.put("activityData", activityDataArray);
            finalObjectAn = new JSONObject();
            finalObjectAn.put("activityData", activityDataArrayAn);

            // Reply handler for the AWS post; whichever of the two handlers runs second is the one
            // that calls finish.
            ExtendedResultReceiver activityResultReceiver = new ExtendedResultReceiver(new Handler(), context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        case 200:
                            Log.i(TAG, "activity totals submitted");
                            savedToOldBackend = true;
                            break;
                        default:
                            Log.e(TAG, "activity totals NOT submitted:" + resultCode);
                            break;
                    }
                    // Example: AWS replies 200 first, so only readyToFinish is set; GAE then
                    // replies 500, sees readyToFinish and calls finish with only savedToOldBackend
                    // true, so nothing is deleted from the peripheral.
                    if (readyToFinish){
                        finish(finalObject,finalObjectAn, datesToDelete,user, peripheralManager, mPrefs);
                    } else {
                        readyToFinish = true;
                    }                }
            };

            ExtendedResultReceiver activityResultReceiverAn = new ExtendedResultReceiver(new Handler(), context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        case 200:
                            Log.i(TAG, "activity totals submitted to GAE");
                            savedToGaeBackend = true;
                            break;
                        default:
                            Log.e(TAG, "activity totals NOT submitted to GAE:" + resultCode);
                            break;
                    }
                    if (readyToFinish){
                        finish(finalObject,finalObjectAn, datesToDelete,user, peripheralManager, mPrefs);
                    } else {
                        readyToFinish = true;
                    }
                }
            };
            // The AWS request carries finalObject and the GAE request carries finalObjectAn; both
            // start at once and may answer in either order.
            Intent sendActivityIntent2 = BriratecRESTService.buildPostIntent(
                    context, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap("post_activity_AWS"),
                    finalObject.toString(), activityResultReceiver);
            context.startService(sendActivityIntent2);
            Intent sendActivityIntent = BriratecRESTService.buildPostIntent(
                    context, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap("post_activity_GAE"),
                    finalObjectAn.toString(), activityResultReceiverAn);
            context.startService(sendActivityIntent);
        } catch (JSONException e) {
            // if json object fails to create, don't save
            Log.e(TAG, "problem creating jsonObject", e);
            Log.e(TAG, e.getMessage());
            // A JSON failure ends the attempt before any request starts, so finish never runs and
            // the peripheral keeps its totals.
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Save user JSON activity data to SharedPreferences via disk access on an AsyncTask.
     *
     * @param jsonObject Not safe to post to webservice.
     */
    private static void trySaveActivityTotals(JSONObject jsonObject, JSONObject anObject, BriratecDate[] datesToDelete,  boolean syncedToOld, boolean syncedToAn, PeripheralManager peripheralManager, SharedPreferences mPrefs) {

        // The disk write runs on a background thread, and its result decides in onPostExecute
        // whether a later sync is flagged.
        new AsyncTask<JSONObject, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(JSONObject... params) {
            	Boolean success = false;            
            	JSONArray oldBackendActivityData;
            	JSONArray anActivityData;
				
            	try {
            						
            		// params[0] is the AWS payload and params[1] the GAE payload, in the order
            		// given to execute.
            		oldBackendActivityData = params[0].getJSONArray("activityData");
            		anActivityData = params[1].getJSONArray("activityData");
            		
            		success = ActivityTotalsUtil.saveTotals(mPrefs,oldBackendActivityData,anActivityData,syncedToOld, syncedToAn);          		

            		
				} catch (JSONException e) {

					// A missing activityData array leaves success false, which leads to the error
					// branch below.
					Crashlytics.getInstance().core.logException(e);
					
				}
				return success;

            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // Marks that a later sync is needed now that the totals are kept locally.
                    SharedPreferencesUtil.setNeedsSync(mPrefs);
                } else {
                    Log.e(TAG, "We could neither submit nor save the Activity Total files from the peripheral. They will remain on the peripheral until the next attempt.");
                }
            }
        }.execute(jsonObject, anObject);
    }
}
