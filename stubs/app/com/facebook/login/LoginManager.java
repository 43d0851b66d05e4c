// Stand-in for the Facebook login manager: logs in the test identity given by the property briratec.facebook_identity (its /me JSON), else reports a cancelled login.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The CallbackManager argument is ignored in this stub; in the Facebook SDK it is what carries
     * the login activity's result back to this callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The result reaches the registered callback on the main thread, after this returns. */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String identity = System.getProperty(FacebookSdk.IDENTITY_PROPERTY);
                if (identity == null) {
                    Log.i(TAG, "no test identity set: login cancelled");
                    callback.onCancel();
                    return;
                }
                try {
                    String userId = new JSONObject(identity).getString("id");
                    currentAccessToken = new AccessToken(UUID.randomUUID().toString(), userId, new HashSet<String>(permissions));
                } catch (JSONException e) {
                    callback.onError(new FacebookException("bad test identity: " + e.getMessage()));
                    return;
                }
                Log.i(TAG, "logged in " + currentAccessToken.getUserId() + " with " + permissions);
                callback.onSuccess(new LoginResult(currentAccessToken));
            }
        });
    }

    /**
     * Only this stub's own token is dropped, unlike the SDK's logOut, which also clears the
     * app-wide current access token and profile.
     */
    public void logOut() {
        currentAccessToken = null;
        Log.i(TAG, "logged out");
    }
}
