/*
 * Uploads the local heartbeat.csv log to Parse in two stages. First the file is saved as a
 * ParseFile. Only once that succeeds is a "Heartbeat" ParseObject built with the device model, OS
 * details, the file and the logged-in user's id and name when present. The ui flag picks the
 * feedback: toasts for a user-started upload, or a marker line written to heartbeat.csv after a
 * background upload succeeds.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.actiiv.app.android.R;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.briratec.app.model.User;

/**
 * Uploads the heartbeat log file to Parse.
 *
 */
public class HeartbeatUtil {
    /**
     * Both callbacks use copies of these values taken when the call is made, so a second call made
     * before the first finishes does not change what the first call's callbacks see.
     */
    private static boolean userInitiated = false;
    private static User user;


    public static void postHeartbeatFile(final Context context, final boolean ui) {

        userInitiated = ui;
        // The file contents are uploaded whole; getBytes uses the platform default charset.
        String heartbeatString = InternalStorageUtil.stringFromFile(context, "heartbeat.csv");

        final SharedPreferences mPrefs = context.getSharedPreferences("user", 0);
        // Loaded from the "user" preferences on every call, so a logout or login between calls is
        // picked up.
        user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
        final User currentUser = user;


        final ParseFile dataFile = new ParseFile("heartbeat.csv", heartbeatString.getBytes());

        // The object save starts only inside this callback, because the object must reference a
        // file that has already been uploaded.
        dataFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // An error toast is shown only for a user-started upload; background failures
                    // are only logged.
                    if (ui) Toast.makeText(context, R.string.pedometer_stats_error_message, Toast.LENGTH_SHORT).show();
                    Log.e("FILE SAVE ERROR", e.getMessage());

                } else {
                    Log.i("INFO", "File Save Done");

                    ParseObject heartBeatData = new ParseObject("Heartbeat");

                    heartBeatData.put("Device", Build.DEVICE);
                    heartBeatData.put("Model", Build.MODEL);
                    heartBeatData.put("OS_Version", Build.VERSION.RELEASE);
                    heartBeatData.put("API_Level", Build.VERSION.SDK_INT);
                    heartBeatData.put("Data", dataFile);

                    //If the user is logged in
                    if (currentUser != null) {
                        heartBeatData.put("briratecUserId", currentUser.getBriratecUserId());
                        // Also tags Crashlytics reports with the same user id.
                        Crashlytics.getInstance().core.setLong("briratecUserId", currentUser.getBriratecUserId());
                        heartBeatData.put("username", currentUser.getUsername());
                    }

                    // saveEventually lets Parse queue the object and retry later if the device is
                    // offline, so this callback may run long after the call returns.
                    heartBeatData.saveEventually(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.i("INFO", "Object Save Done");

                                //Show toast message if user saved data
                                if (ui) {
                                    Toast.makeText(context, R.string.pedometer_stats_saved_message, Toast.LENGTH_SHORT).show();
                                } else {//Record the submission in the heartbeat file
                                    // Only after a background upload succeeds is a line holding
                                    // the current UTC time written to heartbeat.csv, marking where
                                    // this submission happened.
                                    String dateString = DateUtil.getCurrentTimeUTC();
                                    String newDayLog = "m," + dateString + ",Heatbeat submited and reset\n";
                                    InternalStorageUtil.storeStringToFile(context, "heartbeat.csv", newDayLog);
                                }
                            } else {
                                if (ui) Toast.makeText(context, R.string.pedometer_stats_error_message, Toast.LENGTH_SHORT).show();
                                Log.e("FILE SAVE ERROR", e.getMessage());
                            }
                        }
                    });
                }

            }
        });
    }

}
