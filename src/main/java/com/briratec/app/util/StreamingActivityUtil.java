/*
 * Builds the JSON body for a live activity post from one activity sample and an energy value.
 */
package com.briratec.app.util;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingActivityUtil {

    /**
     * The body of a live activity post: {"activityData":[activity], "energy":energy}.
     */
    public static JSONObject makeStreamingDataJson(ActivityData activityData, Energy energy) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The single sample goes into a one-element array, since the body holds activityData as an
        // array.
        jsonObject.put("activityData", new JSONArray().put(activityData.getActivityDataJSONObject()));
        jsonObject.put("energy", energy.toJsonObject());
        return jsonObject;
    }
}
