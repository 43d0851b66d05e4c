// Stand-in for a Facebook Graph API request: answers /me for the stand-in's test identity (property briratec.facebook_identity), with the asked fields.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                String error = null;
                try {
                    me = answerMe();
                } catch (JSONException e) {
                    error = e.getMessage();
                }
                if (me == null && error == null) {
                    error = "unknown access token";
                }
                GraphResponse response = new GraphResponse(me, error);
                Log.i("GraphRequest", "/me " + response);
                callback.onCompleted(me, response);
            }
        });
    }

    /** The identity's fields named in "fields" (all when none are named); null if the token is not the identity's. */
    private JSONObject answerMe() throws JSONException {
        // Nothing goes over the network. The /me answer comes only from this system property,
        // where the SDK would ask the Graph API with the token.
        String identity = System.getProperty(FacebookSdk.IDENTITY_PROPERTY);
        if (identity == null || accessToken == null) {
            return null;
        }
        JSONObject user = new JSONObject(identity);
        if (!user.optString("id").equals(accessToken.getUserId())) {
            return null;
        }
        String fields = parameters.getString("fields");
        if (fields == null) {
            return user;
        }
        JSONObject answer = new JSONObject();
        for (String field : fields.split(",")) {
            if (user.has(field.trim())) {
                answer.put(field.trim(), user.get(field.trim()));
            }
        }
        return answer;
    }
}
