/*
 * Wraps the Facebook SDK for logging in with read permissions, fetching the logged-in user's
 * profile and logging out. startFbLogin creates the CallbackManager that handleActivityResult
 * later forwards results to, so the two must be called in that order. getUser makes an
 * asynchronous Graph "me" request for six fields and hands them to GetUserCallback as a map, or
 * passes the name of one missing field on failure.
 */
package com.briratec.app.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

    /**
     * Null until startFbLogin runs; handleActivityResult dereferences it, so calling that first
     * throws NullPointerException.
     */
    private CallbackManager callbackManager;
    /**
     * Birthday permission is requested because getUser reads the birthday field and fails without
     * it.
     */
    private String[] permissions = {"email", "user_birthday"};

    private static final String TAG = "FacebookManager";

    /**
     * The context argument is not kept or used.
     */
    public FacebookManager(Context context) {
    }

    public void startFbLogin(Activity activity, FacebookCallback<LoginResult> facebookCallback) {
        // Each login attempt creates a fresh CallbackManager and registers the given callback with
        // the shared LoginManager through it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        LoginManager.getInstance().logInWithReadPermissions(activity, new ArrayList<>(Arrays.asList(permissions)));
    }

    /**
     * Has to be called from the activity's onActivityResult so that the Facebook login result
     * reaches the callback registered in startFbLogin.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void getUser(final AccessToken accessToken, final GetUserCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse graphResponse) {
                // A null user object, for example when the request fails, calls neither success
                // nor failure.
                if (user != null) {
                    try {
                        Map<String, String> userContent = new HashMap<>();
                        // getString throws JSONException when a field is absent, so success needs
                        // all six fields; any single gap goes to the catch block.
                        userContent.put("facebookId", user.getString("id"));
                        userContent.put("email", user.getString("email"));
                        userContent.put("firstName", user.getString("first_name"));
                        userContent.put("lastName", user.getString("last_name"));
                        userContent.put("birthday", user.getString("birthday"));
                        userContent.put("gender", user.getString("gender"));

                        Log.i(TAG, "userId:" + user.getString("id") + "|email:" + user.getString("email"));

                        callback.success(userContent);
                    } catch (JSONException e) {
                        // The failure reason comes from missingField, which only distinguishes
                        // email and birthday.
                        callback.failure(missingField(user));
                        Log.e(TAG, "problem getting user data in " + user, e);
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // Limits the Graph response to exactly the fields read above.
        parameters.putString("fields", "id,email,first_name,last_name,birthday,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Returns "email" when email is absent, otherwise "birthday" when birthday is absent, and
     * otherwise "email". For example, an object holding email and birthday but no gender yields
     * "email".
     */
    private String missingField(JSONObject jsonObject) {
        String field = "email";
        if (!jsonObject.has("email")) {
            return "email";
        } else if (!jsonObject.has("birthday")) {
            return field = "birthday";
        }
        return field;
    }

    public void logoutFacebook() {
        LoginManager.getInstance().logOut();
        Log.i(TAG, "logout success");
    }

    /**
     * success receives the six-entry map; failure receives the field name chosen by missingField.
     */
    public interface GetUserCallback {
        void success(Map<String, String> userMap);

        void failure(String missingField);
    }

}
