package com.briratec.app.android.weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads today's entry of a forecast reply shaped
 * {"forecast":{"simpleforecast":{"forecastday":[{"conditions", "pop", "high":{"celsius",
 * "fahrenheit"}, "low":{...}}]}}}. Units 0 is metric, anything else imperial.
 */
public class WeatherAlertBuilder {

    public static WeatherAlert build(JSONObject forecast, int units) throws JSONException {
        JSONObject today = forecast.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        String scale = units == 0 ? "celsius" : "fahrenheit";
        return new WeatherAlert(today.getString("conditions"),
                today.getJSONObject("high").getString(scale),
                today.getJSONObject("low").getString(scale),
                today.getInt("pop"),
                units == 0);
    }
}
