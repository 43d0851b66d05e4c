// Stand-in for the Crashlytics NDK (native crash) kit: a kit object handed to Fabric.with, it reports nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
