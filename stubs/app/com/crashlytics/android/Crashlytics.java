// Stand-in for the Crashlytics crash-reporting kit: its core logs (android.util.Log) what it is given, sends nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        instance = this;
    }

    /** The kit last made (the one handed to Fabric.with); one is made if none was. */
    public static synchronized Crashlytics getInstance() {
        return instance != null ? instance : new Crashlytics();
    }

    public String getVersion() {
        return "stand-in";
    }
}
