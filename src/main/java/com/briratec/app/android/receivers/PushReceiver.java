package com.briratec.app.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.Message;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParsePushBroadcastReceiver;

/**
 * Parse pushes. The notifications and surveys for the device come in the push data under
 * "messages", each with the fields of Message (messageId, type NOTIFICATION or SURVEY, name, text,
 * trigger and expires in UTC ms); they go to BackgroundService's NotificationReceiver by the local
 * broadcast "BRIRATEC_PUSH_NOTIFICATION". An alert in the push is shown on the phone as Parse does.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JsonObject data = JsonParser.parseString(intent.getStringExtra(KEY_PUSH_DATA)).getAsJsonObject();
        if (data.has(ServerConstants.MESSAGES)) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_message_array", new Gson().fromJson(data.get(ServerConstants.MESSAGES), Message[].class));
            Intent push = new Intent("BRIRATEC_PUSH_NOTIFICATION");
            push.putExtra(NotificationReceiver.BUNDLE_EXTRA, bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(push);
        }
        super.onPushReceive(context, intent);
    }
}
