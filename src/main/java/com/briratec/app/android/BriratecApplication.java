/*
 * Application subclass that, on each process start, initialises the jconnect, Facebook, Parse,
 * Universal Image Loader, Crashlytics, Flurry and Google Analytics SDKs, then keeps the Google
 * Analytics instance and its tracker in static fields for other code to fetch. The static getters
 * return null until onCreate has run, so callers should not read them from static initialisers
 * that may run earlier.
 */
package com.briratec.app.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.atlassian.jconnect.droid.Api;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

import io.fabric.sdk.android.Fabric;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Declares ACRA's crash toast (crash_toast_text); ACRA.init is never called (the form key is a
 * placeholder), so crashes are reported through Crashlytics alone.
 */
@ReportsCrashes(
        formKey = "YOUR_ACRA_FORM_KEY",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
)

public class BriratecApplication extends Application {

	public static boolean DEBUG_MODE = false;
	/**
	 * Assigned once in onCreate and exposed only through getAnalytics and getTracker; both fields
	 * are shared process-wide.
	 */
	private static GoogleAnalytics analytics;
	private static Tracker tracker;

    public static final boolean CRASHLYTICS_ENABLED = true;
	public static final boolean STRICTMODE_ENABLED = false;
	
	@Override
    public void onCreate() {
        // Runs before super.onCreate, so the jconnect SDK is ready before any other start-up work
        // below.
        Api.init(this);  // initialises the jconnect SDK
		
        super.onCreate();

        // The two literals differ, so this condition is always true and the Facebook SDK is
        // initialised on every start.
        if (!"actiiv".equals("sbw")) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        // Parse credentials come from string resources, and the server URL can be overridden with
        // the briratec.parse_server system property, otherwise the built-in default URL is used.
        Parse.initialize(new Parse.Configuration.Builder(this).applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(System.getProperty("briratec.parse_server", "https://api.parse.com/1/")).build());

        // Default options for every ImageLoader display call that passes none: images are cached
        // both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
            getApplicationContext())
            .defaultDisplayImageOptions(defaultOptions)
            .build();

        // The ImageLoader singleton must be initialised before its first display call, and
        // Application.onCreate runs before any activity is created.
        ImageLoader.getInstance().init(config);

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

		FlurryAgent.init(this, getResources().getString(R.string.flurry_key));
		analytics = GoogleAnalytics.getInstance(this);
		// The tracker takes its settings from the global_tracker_config XML resource.
		tracker = analytics.newTracker(R.xml.global_tracker_config);
	}

	public String getVersion() {
		String version = "";
		
		try {
			PackageInfo packageInfo = null;
			// If the package manager cannot find this package, the exception is swallowed and the
			// empty string set above is returned.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
	    return version;
	}
	
	public static GoogleAnalytics getAnalytics() {
		return BriratecApplication.analytics;
	}

	public static Tracker getTracker() {
		return BriratecApplication.tracker;
	}
	
}
