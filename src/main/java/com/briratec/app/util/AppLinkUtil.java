/*
 * Holds process-wide link and availability flags for a few partner apps in mutable fields of a
 * static enum. getAllAvailabilities starts one asynchronous server request per app that asks for
 * it. Each successful reply updates one constant, writes all flags to shared preferences and
 * notifies the single listener. loadLinkedAppSettingsFromSharedPrefs restores the flags from that
 * saved JSON after clearing them. Walgreens link status is fetched separately by
 * findWalgreensStatus and can also be set directly.
 */
package com.briratec.app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A useful place for general stuff dealing with Health App linking
 */
public class AppLinkUtil {
    private static final String AVAILABLE = "available";
    private static final String TAG = "AppLinkUtil";

    /**
     * Only one listener is kept, and setting a new one replaces the old. It is called after each
     * availability reply, after a Walgreens status reply and after a successful load, so it can
     * fire several times per refresh.
     */
    private static AppLinkUtilListener mListener;

    public interface AppLinkUtilListener {
        void onLinkedAppsLoaded();
    }

    public static void setListener(AppLinkUtilListener listener) {
        mListener = listener;
    }

    /**
     * The enum constants carry mutable state shared by the whole process. A change made through
     * any path is seen everywhere and lasts until resetAll or a load.
     */
    public enum LinkedApp {
        /**
         * The third value is the code that the switch in getAvailability uses to choose which
         * constant to update. WALGREENS has the server flag set to false, so getAllAvailabilities
         * never requests it.
         */
        MY_FITNESS_PAL  ("MFP", true,   28),
        RUN_KEEPER      ("RK",  true,   31),
        EVERY_MOVE      ("EveryMove", true, 34),
        WALGREENS       ("wg",  false,  0);

        private final String tag;

        private final int what;
        private boolean available;
        private boolean linked;
        private boolean getAvailabilityFromServer;


        /**
         * Both flags start false, so an app counts as neither available nor linked until a reply
         * or a load sets it.
         */
        LinkedApp(String tag, boolean getAvailabilityFromServer, int what) {
            this.tag = tag;
            this.what = what;
            setGetAvailabilityFromServer(getAvailabilityFromServer);
            this.available = false;
            this.linked = false;
        }

        public String getTag() {
            return tag;
        }
        public boolean shouldGetAvailabilityFromServer() { return getAvailabilityFromServer; }
        public int getWhat() { return what; }

        public boolean isLinked() { return linked; }

        public void setAvailable(boolean available) { this.available = available; }
        public boolean isAvailable() { return available; }
        public void setGetAvailabilityFromServer(boolean value) { this.getAvailabilityFromServer = value; }

        /**
         * Matching is by exact, case-sensitive tag equality; an unknown tag changes nothing.
         */
        public static void setAppAvailability(String appTag, boolean available) {
            for (LinkedApp app : values()) {
                if (app.tag.equals(appTag)) {
                    app.setAvailable(available);
                }
            }
        }

        public static void setAppLinked(String appTag, boolean linked) {
            for (LinkedApp app : values()) {
                if (app.tag.equals(appTag)) {
                    app.linked = linked;
                }
            }
        }

        /**
         * Clears both flags on every constant; loadLinkedAppSettingsFromSharedPrefs relies on this
         * so that apps missing from the saved JSON end up false.
         */
        public static void resetAll() {
            for (LinkedApp app : values()) {
                app.available = false;
                app.linked = false;
            }
        }
    }

    /**
     * With the current constants this sends three independent requests (MFP, RK, EveryMove), whose
     * replies may arrive in any order.
     */
    public static void getAllAvailabilities(final Context c, final User user) {
        for (LinkedApp app : LinkedApp.values()) {
            if (app.shouldGetAvailabilityFromServer()) {
                Log.i(TAG, "requesting availability of " + app.getTag());
                getAvailability(c, user, app);
            }
        }
    }

    private static void getAvailability(final Context c, User user, final LinkedApp app) {
        // new Handler() binds to the looper of the calling thread, so replies are delivered on
        // that thread.
        ExtendedResultReceiver mFindAppAvailability = new ExtendedResultReceiver(new Handler(), c) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                switch(resultCode) {
                    case 200:
                        String response = ServerConstants.getResponseStringFromBundle(resultData);

                        // The constant to update is chosen by its code rather than by app itself.
                        // A code outside 28, 31 and 34 changes no flag but still saves and
                        // notifies below.
                        switch (app.getWhat()) {
                            case 28:
                                try {
                                    JSONObject mfpObject = new JSONObject(response);
                                    // getBoolean throws if the key is missing or is not a boolean.
                                    // The catch then forces the app to unavailable rather than
                                    // keeping the old value.
                                    LinkedApp.MY_FITNESS_PAL.setAvailable(mfpObject.getBoolean(AVAILABLE));
                                    Log.i(TAG, LinkedApp.MY_FITNESS_PAL.getTag() +" available?: " + Boolean.toString(mfpObject.getBoolean(AVAILABLE)));
                                } catch (JSONException e) {
                                    LinkedApp.MY_FITNESS_PAL.setAvailable(false);
                                    Log.e(TAG, "problem with mfp available response:" + response, e);
                                }
                                break;

                            case 34:
                                try {
                                    JSONObject emObject = new JSONObject(response);
                                    LinkedApp.EVERY_MOVE.setAvailable(emObject.getBoolean(AVAILABLE));
                                    Log.i(TAG, LinkedApp.EVERY_MOVE.getTag() +" available?: " + Boolean.toString(emObject.getBoolean(AVAILABLE)));
                                } catch (JSONException e) {
                                    LinkedApp.EVERY_MOVE.setAvailable(false);
                                    Log.e(TAG, "problem with every move available response:" + response, e);
                                }
                                break;

                            case 31:
                                try {
                                    JSONObject rkObject = new JSONObject(response);
                                    LinkedApp.RUN_KEEPER.setAvailable(rkObject.getBoolean(AVAILABLE));
                                    Log.i(TAG, LinkedApp.RUN_KEEPER.getTag() + " available?: " + Boolean.toString(rkObject.getBoolean(AVAILABLE)));
                                } catch (JSONException e) {
                                    LinkedApp.RUN_KEEPER.setAvailable(false);
                                    Log.e(TAG, "problem with runkeeper available response:" + response, e);
                                }
                                break;
                        }

                        // Runs after every successful reply, so a full refresh writes the
                        // preferences once per app. Each write holds whatever flags the other
                        // replies have set so far.
                        saveLinkedAppSettings(c);
                        if (mListener != null) {
                            mListener.onLinkedAppsLoaded();
                        }
                        break;
                    // A non-200 code leaves the flags unchanged, saves nothing and does not notify
                    // the listener.
                    default:
                        Log.e(TAG, "failure to get linkedapp " + app.getTag() + " availability, http code:" + resultCode);
                        break;
                }

            }
        };

        APIAccessUtil.getAppLinkAvailability(c, user, mFindAppAvailability, app);
    }

    public static void findWalgreensStatus(final Context c) {
        ExtendedResultReceiver mFindWgStatusReceiver = new ExtendedResultReceiver(new Handler(), c) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                switch(resultCode) {
                    case 200:
                        String response = ServerConstants.getResponseStringFromBundle(resultData);
                        try {
                            JSONObject wgObject = new JSONObject(response);
                            // A reply without the "linked" key keeps the current value, while an
                            // unparseable reply sets it false. This path does not call
                            // saveLinkedAppSettings, so the result stays in memory only.
                            if (wgObject.has("linked")) {
                                LinkedApp.WALGREENS.linked = wgObject.getBoolean("linked");
                            }
                        } catch (JSONException e) {
                            LinkedApp.WALGREENS.linked = false;
                        }
                        if (mListener != null) {
                            mListener.onLinkedAppsLoaded();
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to get wg status, http code:" + resultCode);
                        break;
                }

            }
        };

        APIAccessUtil.getWalgreensAvailability(c, mFindWgStatusReceiver);
    }

    /**
     * Writes {"linked_app_settings":[{"linked_app_tag":..., "available":..., "linked":...}, ...]}
     * with one entry per constant, in declaration order; loadLinkedAppSettingsFromSharedPrefs
     * reads this same shape.
     */
    public static void saveLinkedAppSettings(Context c) {

        JSONObject linkedAppSettingsJSON = new JSONObject();

        JSONArray linkedAppSettingsJSONArray = new JSONArray();

        for (AppLinkUtil.LinkedApp app : AppLinkUtil.LinkedApp.values()) {
            // all linkedapp settings stored in an array
            JSONObject appSettings = new JSONObject();

            try {
                appSettings.put("linked_app_tag", app.getTag());
                appSettings.put(AVAILABLE, app.available);
                appSettings.put("linked", app.linked);

                linkedAppSettingsJSONArray.put(appSettings);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
            }
        }

        try {
            linkedAppSettingsJSON.put("linked_app_settings", linkedAppSettingsJSONArray);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }

        Log.v(TAG, linkedAppSettingsJSON.toString());
        SharedPreferencesUtil.saveAppLinkSettings(c, linkedAppSettingsJSON.toString());
    }

    public static void loadLinkedAppSettingsFromSharedPrefs(Context c) {
        Log.i(TAG, "Loading linked app settings from sharedPrefs");
        // Clearing first means the result reflects only what was saved, not earlier in-memory
        // values.
        LinkedApp.resetAll();
        JSONObject linkedAppSettingsJSON = null;
        try {
            linkedAppSettingsJSON = new JSONObject(SharedPreferencesUtil.getAppLinkSettings(c));
        } catch (JSONException e) {
            // If the saved string does not parse, the JSON stays null. All flags then remain false
            // and the listener is not called.
            Log.e(TAG, "No saved linked app settings, somehow?");
        }

        if (linkedAppSettingsJSON != null) {
            try {
                JSONArray linkedAppSettingsJSONArray = linkedAppSettingsJSON.getJSONArray("linked_app_settings");
                for (int i = 0; i < linkedAppSettingsJSONArray.length(); i++) {
                    JSONObject linkedAppSettings = linkedAppSettingsJSONArray.getJSONObject(i);
                    String tag = linkedAppSettings.getString("linked_app_tag");
                    // Missing flags default to false, and tags that match no constant are ignored.
                    LinkedApp.setAppAvailability(tag, linkedAppSettings.optBoolean(AVAILABLE, false));
                    LinkedApp.setAppLinked(tag, linkedAppSettings.optBoolean("linked", false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mListener != null) {
                mListener.onLinkedAppsLoaded();
            }
        }

    }

    /**
     * Only changes memory; the value reaches shared preferences at the next saveLinkedAppSettings
     * call.
     */
    public static void setLinkedToWalgreens(boolean linked) {
        LinkedApp.WALGREENS.linked = linked;
    }

    public static boolean isLinkedToWalgreens() {
        return LinkedApp.WALGREENS.linked;
    }

}
