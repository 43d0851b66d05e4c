package com.briratec.app.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;

/**
 * Fired every day at 05:00 by the alarm BackgroundService sets up. Re-arms the day's weather alert:
 * the step baseline becomes the steps walked so far today, and the service sends the alert once
 * 100 more steps are walked.
 */
public class WeatherAlertAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        User user = SharedPreferencesUtil.getUserFromSharedPref(prefs);
        int currentSteps = 0;
        if (user != null && user.getMotionState() != null) {
            currentSteps = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount();
        }
        SharedPreferencesUtil.resetWeatherAlertValues(prefs, currentSteps);
    }
}
