package com.briratec.app.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.RegistrationSignInActivity;
import com.briratec.app.services.BackgroundService;

public class TerminateUtil {

    /**
     * Drops the stored user and tells the main screen, which shows the forced sign-out dialog
     * and then sign-in. When no main screen is listening, sign-in is brought up directly.
     */
    public static void logoutUser(Context context) {
        Log.i("TerminateUtil", "Logging out user");
        SharedPreferencesUtil.removeUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
        if (!LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BriratecMainActivity.LOGGED_OUT_RECEIVER))) {
            context.stopService(new Intent(context, BackgroundService.class));
            Intent intent = new Intent(context, RegistrationSignInActivity.class);
            intent.putExtra("logout", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
