// Stand-in for the Crashlytics core (reports, keys, user): logs (android.util.Log) what it is given, sends nothing.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    public void log(String msg) {
        Log.i(TAG, msg);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public void setString(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void setLong(String key, long value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id " + identifier);
    }

    public void setUserEmail(String email) {
        Log.i(TAG, "user email " + email);
    }
}
