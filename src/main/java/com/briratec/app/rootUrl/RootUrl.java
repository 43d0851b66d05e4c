/*
 * Keeps an in-memory map from string keys to URLs, filled from a JSON response fetched through a
 * REST service intent. The result receiver parses the body, optionally clears the old map and its
 * saved copy, fills the map and then calls the listener. A failing response is retried after 2
 * seconds until the retry count runs out. The map can also be loaded from shared preferences. The
 * singleton holds the map, and lookups read from it.
 */
package com.briratec.app.rootUrl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RootUrl {

    public static final String TAG = "RootUrlService";

    /**
     * Receives the parsed JSON on success. It receives null when the body fails to parse or when
     * retries are exhausted.
     */
    public interface UrlMapReceivedListener {
        public void onMapReceivedFromServer(Context context, JSONObject urlMap);
    }

    private static RootUrl instance;

    /**
     * Replaced wholesale, not merged, when loadUrlMapFromSharedPrefs runs.
     */
    private HashMap<String, String> rootUrlMap;

    private RootUrl() {
        rootUrlMap = new HashMap<String, String>();
    }

    public static RootUrl getInstance() {
        if (instance == null) {
            instance = new RootUrl();
        }
        return instance;
    }

    /**
     * retries counts total attempts, and any value of one or less still makes exactly one attempt.
     * For example, retries=3 fails, retries again with 2, then with 1; at that point
     * remainingRetries is 0 and the listener gets null.
     */
    public void getRootUrlMapFromServer(final Context context, final User user, final boolean removeExisting, final int retries, final UrlMapReceivedListener listener) {
        final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String responseString = BriratecRESTService.getResponseStringFromBundle(resultData);
                Log.d(TAG, "resultCode: " + resultCode);
                switch (resultCode) {
                    case 200:
                        // Clears both the in-memory map and the persisted copy once the body has
                        // parsed. If the body fails to parse, the existing map is kept.
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            if (removeExisting) {
                                rootUrlMap.clear();
                                SharedPreferencesUtil.removeUrlMapFromSharedPrefs(SharedPreferencesUtil.getUserPrefs(context));
                            }
                            populateUrlMap(jsonObject);
                            listener.onMapReceivedFromServer(context, jsonObject);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                            listener.onMapReceivedFromServer(context, null);
                        }
                        break;
                    default:
                        // Any response code other than 200 counts as a failure, including other
                        // 2xx codes.
                        final int remainingRetries = retries - 1;
                        Log.e(TAG, "error getting root URL plist on try: " + retries);
                        // Retry after a delay until no retries remain, then report failure
                        if (remainingRetries > 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getRootUrlMapFromServer(context, user, removeExisting, remainingRetries, listener);
                                }
                            }, 2000L);
                        } else {
                            listener.onMapReceivedFromServer(context, null);
                        }
                        break;
                }
            }
        };

        // type, app version and package are always sent. user_id is sent only for a nonzero user
        // id, and device_id only when user_id is sent and the user has one.
        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        queryParams.add(new BasicNameValuePair(RootUrlConstants.TYPE, RootUrlConstants.URL));
        queryParams.add(new BasicNameValuePair(RootUrlConstants.APP_VERSION, "1.0.215p"));
        queryParams.add(new BasicNameValuePair(RootUrlConstants.APP_PACKAGE, context.getPackageName()));
        if (user.getBriratecUserId() != 0) {
            queryParams.add(new BasicNameValuePair(RootUrlConstants.USER_ID, String.valueOf(user.getBriratecUserId())));
            if (user.hasPebbleId()) {
                queryParams.add(new BasicNameValuePair(RootUrlConstants.DEVICE_ID, user.getPebbleId()));
            }
        }
        Intent getIntent = BriratecRESTService.buildGetIntent(context, BriratecRESTService.class, user, RootUrlConstants.PLIST_URL, resultReceiver, null, queryParams);
        context.startService(getIntent);
    }

    /**
     * Clears the map first, so it always reflects only this object. Every value is stored through
     * toString, so nested objects or arrays become JSON text. A per-key catch lets one bad entry
     * be logged without stopping the rest. Returns the number of entries stored.
     */
    protected int populateUrlMap(JSONObject jsonObject) {
        if (rootUrlMap.size() > 0) {
            rootUrlMap.clear();
        }
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Log.d(TAG, "key: " + key);
                Log.d(TAG, "value: " + jsonObject.get(key).toString());
                rootUrlMap.put(key, jsonObject.get(key).toString());
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
        return rootUrlMap.size();
    }

    /**
     * Discards any entries fetched from the server, replacing the map with the saved copy.
     */
    public void loadUrlMapFromSharedPrefs(Context context) {
        rootUrlMap = SharedPreferencesUtil.getUrlMapFromSharedPrefs(SharedPreferencesUtil.getUserPrefs(context));
    }

    /**
     * Returns null for a key the server did not send.
     */
    public String getUrlFromMap(String key) {
        String url = rootUrlMap.get(key);
        Log.d(TAG, String.format("URL for key %s: %s", key, url));
        return url;
    }

}
