/*
 * Sends per-minute activity records from the peripheral to one backend URL, after any records left
 * in SharedPreferences by a failed earlier post. postMinutes reads the saved string off the main
 * thread, then trySendActivityMinutes appends each valid minute, uploads the error data of failed
 * days to Parse and posts the combined payload through the REST service. On a 200 reply the days
 * are deleted from the peripheral and the saved string is removed. On any other reply
 * trySaveActivityMinutes stores the full payload under the same key for the next attempt.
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
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.BriratecActivityMinute;
import com.briratec.sdk.BriratecActivityMinutes;
import com.briratec.sdk.BriratecDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinutesSubmitter {
    private static final String TAG = "MinutesPoster";

    /**
     * @param minutes Should be safe to post array of {@link BriratecActivityMinutes} to webservice without regard to conditions like user being logged in, etc
     */
    public static void postMinutes(final Context context, final User user, final BriratecActivityMinutes[] minutes, final PeripheralManager peripheralManager, final SharedPreferences mPrefs) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Records left by an earlier failed post, or null when none are stored.
                return mPrefs.getString("peripheral_activity_minutes", null);
            }

            @Override
            protected void onPostExecute(String existingJsonObject) {
                // Unlike the totals path, this always posts, even with no saved records and no
                // minutes, in which case an empty array is sent.
                trySendActivityMinutes(context, existingJsonObject, minutes, user, peripheralManager, mPrefs);
            }
        }.execute();
    }

    private static void trySendActivityMinutes(final Context context, String existingJsonObject, BriratecActivityMinutes[] minutesArray, final User user, final PeripheralManager peripheralManager, final SharedPreferences mPrefs) {
        try {
            JSONArray activityDataArray;
            if (existingJsonObject != null) {
                JSONObject jsonObject = new JSONObject(existingJsonObject);
                // The stored string must hold a minuteActivityData array; otherwise the
                // JSONException ends the attempt with nothing posted.
                activityDataArray = jsonObject.getJSONArray("minuteActivityData");
            } else {
                activityDataArray = new JSONArray();
            }

            BriratecDate[] datesToDelete = new BriratecDate[minutesArray.length];
            for (int i = 0; i < minutesArray.length; i++) {
                BriratecActivityMinutes minutes = minutesArray[i];
                // Every day is listed for deletion, including days whose minutes reported an
                // error.
                datesToDelete[i] = minutes.getActivityMinutesDate();
                // Days with an error add no minute records to the payload; their raw error data
                // goes to Parse instead.
                if (minutes.getError() == BriratecActivityMinutes.NO_ERROR) {
                    BriratecActivityMinute[] minuteArray = minutes.getMinutes();
                    for (BriratecActivityMinute minute : minuteArray) {
                        ActivityData activityData = new ActivityData(minute.getData());
                        JSONObject jsonObject = activityData.getMinuteActivityJSONObject(minute.getTime());
                        activityDataArray.put(jsonObject);
                    }
                } else {
                    final ParseObject dataObj = new ParseObject("MinuteErrorFiles");
                    final String version = peripheralManager.getConnectedDeviceInfo().getMcuSW();
                    // The file name joins the user ID and the connected device's MCU software
                    // version; for example, user 42 on version 1.2 gives
                    // MinuteError_42_ANDROID_1.2.
                    final ParseFile parseFile = new ParseFile("MinuteError_" + user.getBriratecUserId() + "_ANDROID_" + version, minutes.getErrData());
                    // The record pointing at the file is queued only after the file upload
                    // succeeds; on failure the error bytes are only logged.
                    parseFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                dataObj.put("errorFile", parseFile);
                                dataObj.put("userId", user.getBriratecUserId());
                                dataObj.saveEventually();
                            } else {
                                String message = "Error saving minutes data to parse \n" + "MinuteError_" + user.getBriratecUserId() + "_ANDROID_" + version + "\n";
                                message += new String(minutes.getErrData());
                                Log.e(TAG, message);
                            }
                        }
                    });
                }
            }

            final JSONObject finalObject = new JSONObject();
            finalObject.put("minuteActivityData", activityDataArray);
            Intent sendActivityIntent = BriratecRESTService.buildPostIntent(
                    context, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap("post_minute_activity"),
                    finalObject.toString(), new ExtendedResultReceiver(new Handler(), context) {
                        @Override
                        public void onReceiveValidResult(int resultCode, Bundle resultData) {
                            switch (resultCode) {
                                case 200:
                                    Log.i(TAG, "activity minutes submitted");
                                    // Deleting from the peripheral and clearing the saved string
                                    // both wait for a 200, so after a failure the data is still on
                                    // the device and in storage.
                                    peripheralManager.deleteActivityMinutes(datesToDelete, datesToDelete.length);
                                    mPrefs.edit().remove("peripheral_activity_minutes").apply();
                                    break;
                                default:
                                    Log.e(TAG, "activity minutes NOT submitted:" + resultCode);
                                    // The saved string is replaced by the whole payload, which
                                    // already includes the earlier saved records, so they are not
                                    // stored twice.
                                    trySaveActivityMinutes(finalObject, datesToDelete, peripheralManager, mPrefs);
                            }
                        }
                    } );
            context.startService(sendActivityIntent);
        } catch (JSONException e) {
            // Any JSON failure ends the attempt before posting, and nothing is deleted from the
            // peripheral.
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Save user JSON activity data to SharedPreferences via disk access on an AsyncTask.
     *
     * @param jsonObject Not safe to post to webservice.
     */
    private static void trySaveActivityMinutes(JSONObject jsonObject, BriratecDate[] datesToDelete, PeripheralManager peripheralManager, final SharedPreferences mPrefs) {
        new AsyncTask<JSONObject, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(JSONObject... params) {
                // Uses commit rather than apply so the write result is known and can be returned
                // to onPostExecute.
                return mPrefs.edit().putString("peripheral_activity_minutes", params[0].toString()).commit();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // Marks that a later sync is needed now that the records are kept locally.
                    SharedPreferencesUtil.setNeedsSync(mPrefs);
                } else {
                    Log.e(TAG, "We could neither submit nor save the Activity Total files from the peripheral. They will remain on the peripheral until the next attempt.");
                }
            }
        }.execute(jsonObject);
    }
}
