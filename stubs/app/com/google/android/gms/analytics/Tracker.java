// Stand-in for a Google Analytics tracker: made by GoogleAnalytics.newTracker; the app sends nothing through it.
package com.google.android.gms.analytics;

public class Tracker {
    private final String config;

    Tracker(String config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "Tracker(" + config + ")";
    }
}
