package com.briratec.app.util;

import android.content.SharedPreferences;

import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtil {

    /**
     * Merges the server's auth reply (user id, access token and its expiry in epoch ms, and any
     * user keys it carries) into user, stores it when prefs is given, and returns it.
     */
    public static User updateUser(SharedPreferences prefs, User user, JSONObject authResponse) throws JSONException {
        user.updateFrom(authResponse);
        user.setUserAccessToken(authResponse.getString(ServerConstants.USER_ACCESS_TOKEN));
        user.setExpires(authResponse.getLong(ServerConstants.EXPIRES));
        if (prefs != null) {
            SharedPreferencesUtil.putUserIntoSharedPref(prefs, user);
        }
        return user;
    }
}
