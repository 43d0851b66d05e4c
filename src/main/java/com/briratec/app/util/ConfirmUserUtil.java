/*
 * Runs exactly one of two callbacks, synchronously on the calling thread. It calls onSuccess when
 * a user is passed in or can be read from preferences, logging that user's info first, and
 * otherwise calls onFailure.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratec.app.model.User;

public class ConfirmUserUtil {
    public static void checkValidUserAndSession(Context c, User user, SharedPreferences mPrefs, Runnable onSuccess, Runnable onFailure) {
        if (user == null) {
            User lookingForUser = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
            if (lookingForUser != null ) {
                lookingForUser.logUserInfo();
                onSuccess.run();
            } else {
                onFailure.run();
            }
        } else {
            user.logUserInfo();
            onSuccess.run();
        }
    }
}
