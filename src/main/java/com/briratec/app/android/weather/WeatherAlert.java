package com.briratec.app.android.weather;

import android.content.res.Resources;

import com.briratec.app.android.R;

/**
 * The day's forecast as sent to the device: conditions, high and low in the user's units and the
 * chance of rain in percent.
 */
public class WeatherAlert {
    private final String conditions;
    private final String high;
    private final String low;
    private final int chanceOfRain;
    private final boolean metric;

    public WeatherAlert(String conditions, String high, String low, int chanceOfRain, boolean metric) {
        this.conditions = conditions;
        this.high = high;
        this.low = low;
        this.chanceOfRain = chanceOfRain;
        this.metric = metric;
    }

    public String toString(Resources resources) {
        String degrees = resources.getString(metric ? R.string.weather_degrees_celsius : R.string.weather_degrees_fahrenheit);
        return resources.getString(R.string.weather_alert_text, conditions, high + degrees, low + degrees, chanceOfRain);
    }
}
