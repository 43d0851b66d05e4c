// Stand-in for the OpenUDID library: makes one random 64-bit hex id per install and keeps it in SharedPreferences.
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    /** Loads the install's id, making and storing it the first time. */
    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            openUDID = new BigInteger(64, new SecureRandom()).toString(16);
            prefs.edit().putString(PREF_KEY, openUDID).commit();
            Log.i("OpenUDID", "made " + openUDID);
        }
    }

    /** Null until sync has run in this process. */
    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
