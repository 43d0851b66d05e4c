package com.briratec.app.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.model.ActivityData;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecActivityTotal;
import com.briratec.sdk.BriratecDateTime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for ActivityTotals work
 */
public class ActivityTotalsUtil {
    private static final String TAG = "ActivityTotalsUtil";

    public static final int VERSION = 1;

    public static JSONObject getExistingTotals(SharedPreferences prefs) {
        String oldDataString = prefs.getString("peripheral_activity_totals", null);
        JSONObject existingObject = null;
        if (oldDataString != null) {
            try {
                existingObject = new JSONObject(oldDataString);
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
        return existingObject;
    }

    /**
     * @param oldBackendArray JSONArray for the old backend POST
     * @param anBackendArray JSONArray for AN backend POST
     * @param existingObject Existing totals found before making the new ones
     * @param peripheralEnabled Whether entries not yet synced to the old backend are added as well
     */
    public static void populateActivityArraysToBeSent(JSONArray oldBackendArray, JSONArray anBackendArray, JSONObject existingObject, boolean peripheralEnabled) {
        @SuppressWarnings("unchecked")
        Iterator<String> iterator = existingObject.keys();

        while (iterator.hasNext()) {
            String oldKey = iterator.next();
            try {
                JSONObject oldActivity = existingObject.getJSONObject(oldKey);
                if (peripheralEnabled && !oldActivity.optBoolean("synced_to_server", true)) {
                    oldBackendArray.put(oldActivity);
                }
                if (!oldActivity.optBoolean("synced_to_an", true)) {
                    anBackendArray.put(oldActivity);
                }
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

    /**
     * Helper to convert total to ActivityData
     */
    public static ActivityData convertTotalToActivityData(BriratecActivityTotal total) throws JSONException {
        BriratecDateTime date = total.getDate();
        String activityDate = DateUtil.getDateStringFromBriratecDateTime(date, Locale.US);

        BriratecActivityData data = total.getData();
        ActivityData activityData = new ActivityData(data);
        activityData.setActivityDate(activityDate);
        Log.d(TAG, "Front end AD date of total is " + activityData.getActivityDate());
        activityData.setFullDay(true);
        return activityData;
    }

    /**
     * @param prefs SharedPreferences object to write final JSON too
     * @param oldBackendPost JSONArray that has all failed old backend posts
     * @param anBackendPost JSONArray that has all failed AN backend posts
     * @param oldBackendSuccess Whether the old backend post was successful
     * @param anBackendSuccess Whether the AN backend post was successful
     */
    public static boolean saveTotals(SharedPreferences prefs, JSONArray oldBackendPost, JSONArray anBackendPost, boolean oldBackendSuccess, boolean anBackendSuccess) {
        HashMap<String, JSONObject> oldBackendMap = new HashMap<>();
        HashMap<String, JSONObject> anBackendMap = new HashMap<>();
        boolean success;
        try {
            if (!oldBackendSuccess) {
                putPostStuffInMap(oldBackendPost, oldBackendMap);
            }
            if (!anBackendSuccess) {
                putPostStuffInMap(anBackendPost, anBackendMap);
            }
            JSONObject finalObject = new JSONObject();
            if (!oldBackendSuccess) {
                Set<String> keys = oldBackendMap.keySet();
                for (String key : keys) {
                    JSONObject oldBackendObject = oldBackendMap.get(key);
                    oldBackendObject.put("synced_to_server", false);
                    if (anBackendMap.containsKey((key))) {
                        if (!anBackendSuccess) {
                            oldBackendObject.put("synced_to_an", false);
                            anBackendMap.remove(key);
                        }
                    } else {
                        oldBackendObject.put("synced_to_an", true);
                    }
                    finalObject.put(key, oldBackendObject);
                }
            }
            if (!anBackendSuccess) {
                Set<String> keys = anBackendMap.keySet();
                for (String key : keys) {
                    JSONObject anBackendObject = anBackendMap.get(key);
                    anBackendObject.put("synced_to_an", false);
                    if (oldBackendSuccess) {
                        anBackendObject.put("synced_to_server", true);
                    }
                    finalObject.put(key, anBackendObject);
                }
            }

            success = prefs.edit().putString("peripheral_activity_totals", finalObject.toString()).commit();
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
            success = false;
        }
        return success;
    }

    /**
     * Puts JSON objects into a map with their date string - used to make life easier
     * @param inputArray Post that might be put into map
     * @param outputMap Map that will hold those post entries
     * @throws JSONException
     */
    private static void putPostStuffInMap(JSONArray inputArray, HashMap<String, JSONObject> outputMap) throws JSONException {
        for (int i = 0; i < inputArray.length(); i++) {
            JSONObject json = inputArray.getJSONObject(i);
            String dateOfEntry = json.getString("activityDate");
            outputMap.put(dateOfEntry, json);
        }
    }
}
