package com.briratec.app.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the device has received notifications or surveys: POST post_message
 * {"status":"SENT","messages":[ids]}. The reply is only logged. Device callbacks may come on
 * any thread, so the reply is handled on the main one.
 */
public class NotificationStatusSubmitter {
    public static final String TAG = "NotificationStatus";

    public static void markMessageSent(Context context, String[] ids, User user) {
        JSONObject json = new JSONObject();
        try {
            json.put(ServerConstants.STATUS, "SENT");
            json.put(ServerConstants.MESSAGES, new JSONArray(ids));
        } catch (JSONException e) {
            Log.e(TAG, "could not build message status", e);
            return;
        }
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(Looper.getMainLooper()), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                if (resultCode != 200) {
                    Log.e(TAG, "failure to mark messages sent, http code:" + resultCode);
                }
            }
        };
        Intent intent = BriratecRESTService.buildPostIntent(context, BriratecRESTService.class, user,
                RootUrl.getInstance().getUrlFromMap("post_message"), json.toString(), resultReceiver);
        context.startService(intent);
    }
}
