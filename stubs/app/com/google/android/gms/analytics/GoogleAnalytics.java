// Stand-in for Google Analytics (Play services): makes trackers and logs (android.util.Log) what it is given, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** @param configResId an xml resource with the tracker's settings */
    public Tracker newTracker(int configResId) {
        String config = context.getResources().getResourceEntryName(configResId);
        Log.i("GoogleAnalytics", "newTracker from xml/" + config);
        return new Tracker(config);
    }
}
