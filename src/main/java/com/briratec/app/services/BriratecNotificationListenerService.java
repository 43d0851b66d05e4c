package com.briratec.app.services;

import android.annotation.TargetApi;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Runs once the user has given the app notification access. Each notification another app posts
 * goes to BackgroundService by the broadcast "BRIRATEC_NOTIFICATION_LISTENER_SERVICE" (the app's
 * package and the notification's ticker text); the service forwards it to the device when that
 * app is turned on in the per-app notification settings.
 */
@TargetApi(18)
public class BriratecNotificationListenerService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        CharSequence text = sbn.getNotification().tickerText;
        if (text != null) {
            Intent intent = new Intent("BRIRATEC_NOTIFICATION_LISTENER_SERVICE");
            intent.setPackage(getPackageName());
            intent.putExtra("packageId", sbn.getPackageName());
            intent.putExtra("notification", text.toString());
            sendBroadcast(intent);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Abstract before API 21; a notification taken off the phone stays on the device.
    }
}
