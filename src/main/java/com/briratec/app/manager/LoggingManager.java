/*
 * Each call writes a debug log line and then forwards to FlurryAgent under the name given by the
 * constant's toString(). Plain events go through logEvent, with no parameters, a map of parameters
 * or a single key and value. Sessions call FlurryAgent.logEvent with true as the third argument,
 * which makes them timed, and logSessionEnd closes them with endTimedEvent under the same name.
 */
package com.briratec.app.manager;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands analytics events and timed sessions on to Flurry.
 * An event's name is its constant's name (toString() is also used as a daily-count key).
 */
public class LoggingManager {
    private static final String TAG = "Briratec_LoggingManager";

    /**
     * The constant's name is the event name sent to Flurry, so renaming a constant changes that
     * name, and earlier counts and any key built from toString() no longer match.
     */
    public enum LOGEVENT {
        APP_GALLERY,
        AUTH_BEGIN,
        AUTH_FAIL_BEGIN_REGISTRATION,
        AUTH_FAIL_CONNECTION,
        AUTH_FAIL_RECEIVED_TOKEN,
        AUTH_FAIL_SEND_AUTH_INFO,
        AUTH_SUCCESSFUL,
        AUTO_LOGOUT,
        BT_BLUETOOTH_CONNECT,
        BT_CONNECTION_ATTEMPT_RESULT,
        BT_CONNECTION_SUCCESS,
        BT_FAIL_BLUETOOTH_CONNECT,
        BT_FAIL_DESCRIPTOR_WRITE,
        BT_FAIL_SDK_CONNECT,
        BT_FAIL_SERVICE_DISCOVERY,
        BT_SERVICES_DISCOVERED,
        HAS_500_STEPS_TODAY,
        MENU_SCREEN,
        OTA_UPDATE_BEGIN,
        OTA_UPDATE_SUCCESS,
        REG_EMAIL_SIGNUP,
        REG_EMAIL_START_SIGNUP,
        REG_FB_START_LOGIN,
        WEATHER_ALERTS_TOGGLE_OFF,
        WEATHER_ALERTS_TOGGLE_ON
    }

    /** Timed events: started by logSessionStart, ended by logSessionEnd. */
    public enum LOGSESSION {
        CHALLENGE,
        CONNECTION
    }

    public static void logEvent(LOGEVENT event) {
        Log.d(TAG, "event " + event);
        FlurryAgent.logEvent(event.toString());
    }

    public static void logEvent(LOGEVENT event, Map<String, String> params) {
        Log.d(TAG, "event " + event + " " + params);
        FlurryAgent.logEvent(event.toString(), params);
    }

    /**
     * For a single parameter, this wraps the pair in a new map and calls the map overload, so the
     * event is logged and sent the same way.
     */
    public static void logEvent(LOGEVENT event, String key, String value) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        logEvent(event, params);
    }

    /**
     * The session's toString() must match the one later passed to logSessionEnd, or Flurry cannot
     * pair the start with the end.
     */
    public static void logSessionStart(LOGSESSION session, Map<String, String> params) {
        Log.d(TAG, "session start " + session + " " + params);
        FlurryAgent.logEvent(session.toString(), params, true);
    }

    /**
     * This ends the timed event by name only; any parameters given at the start are not needed
     * here.
     */
    public static void logSessionEnd(LOGSESSION session) {
        Log.d(TAG, "session end " + session);
        FlurryAgent.endTimedEvent(session.toString());
    }
}
