package com.briratec.app.android.alertmessages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.briratec.app.constants.ServerConstants;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;

/**
 * Builds the get_alerts URL for one message type. The query names the app and, when a device is
 * known, its firmware; a firmware (0) or app (1) request adds the last and current versions, a
 * global (2) request the time of the last fetch, so the server can answer only what is new.
 */
public class AlertMessageRequestBuilder {
    private final int type;
    private final Context context;
    private final DeviceInfo deviceInfo;

    public AlertMessageRequestBuilder(int type, Context context, DeviceInfo deviceInfo) {
        this.type = type;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    public String build() {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Uri.Builder builder = Uri.parse(RootUrl.getInstance().getUrlFromMap("get_alerts")).buildUpon()
                .appendQueryParameter(ServerConstants.TYPE, String.valueOf(type))
                .appendQueryParameter(ServerConstants.MSG_APP_ID, context.getPackageName())
                .appendQueryParameter(ServerConstants.MSG_APP_VERSION, appVersion);
        if (deviceInfo != null) {
            builder.appendQueryParameter(ServerConstants.MSG_FIRMWARE_VERSION, deviceInfo.getMcuSW());
        }
        switch (type) {
            case 0:
                builder.appendQueryParameter(ServerConstants.LAST_FIRMWARE_VERSIONS, SharedPreferencesUtil.getLastFirmwareVersion(prefs, deviceInfo.getMcuSW()))
                        .appendQueryParameter(ServerConstants.CURRENT_FIRMWARE_VERSIONS, deviceInfo.getMcuSW());
                break;
            case 1:
                builder.appendQueryParameter(ServerConstants.LAST_APP_VERSIONS, SharedPreferencesUtil.getLastAppVersion(prefs, appVersion))
                        .appendQueryParameter(ServerConstants.CURRENT_APP_VERSIONS, appVersion);
                break;
            default:
                builder.appendQueryParameter(ServerConstants.LAST_FETCHED, String.valueOf(SharedPreferencesUtil.getLastFetchedMessages(prefs)));
                break;
        }
        return builder.build().toString();
    }
}
