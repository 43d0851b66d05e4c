/*
 * Holds one record of step counts (walking, running, stairs), active seconds, calories and
 * distance, plus a "yyyy-MM-dd" date string from which weekday, day-of-month and month fields are
 * derived. A record is built empty, from explicit values, from an SDK activity object or from
 * JSON, and it is written back out as JSON or as an SDK object. Setting the date, either through
 * setActivityDate or through the JSON constructor, reruns extractDateValues so the derived fields
 * and dateTime follow the string. Counts can be overwritten with setActivityData or accumulated
 * with updateActivityCounts.
 */
package com.briratec.app.model;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.sdk.BriratecActivityData;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a holder for all activity data.
 */
public class ActivityData implements Serializable {
    /**
     * Three disjoint step kinds; getStepCount reports their sum as the total step figure.
     */
    protected int walkCount, runCount, stairCount;

    protected double activitySeconds, calories, distance;
    private String dataVersion = AndroidConstants.ACTIVITY_DATA_VERSION;
    private boolean fullDay;
    private String activityDate;
    private long dateTime;
    private String dayOfWeek, dayOfMonth, monthOfYear, numberMonthOfYear;
    private int sleepMinutes;

    /**
     * Zeroes only the six measures; activityDate and the derived date fields stay null, dateTime
     * stays 0 and fullDay stays false.
     */
    public ActivityData() {
        resetActivity();
    }

    /**
     * Sets the measures only; the date fields, fullDay and sleepMinutes keep their defaults.
     */
    public ActivityData(int walkingIn, int runningIn, int stairsIn, double activityTimeIn, double caloriesIn, double distanceIn) {
        walkCount = walkingIn;
        runCount = runningIn;
        stairCount = stairsIn;
        activitySeconds = activityTimeIn;
        calories = caloriesIn;
        distance = distanceIn;
    }

    /**
     * The SDK step values are narrowed to int by the casts, and distance comes from the miles
     * getter, so distance here is in miles.
     */
    public ActivityData(BriratecActivityData activityData) {
        walkCount = (int) activityData.getWalking();
        runCount = (int) activityData.getRunning();
        stairCount = (int) activityData.getStairs();
        activitySeconds = activityData.getActivitySeconds();
        calories = activityData.getCalories();
        distance = activityData.getDistanceMiles();
    }

    /**
     * The copy carries only the six measures; activityDate, the derived date fields, fullDay,
     * sleepMinutes and dataVersion take the defaults of a new object.
     */
    public ActivityData copyActivityData() {
        return new ActivityData(walkCount, runCount, stairCount, activitySeconds, calories, distance);
    }

    /**
     * Replaces the measures, while updateActivityCounts adds to them.
     */
    public void setActivityData(int walkingIn, int runningIn, int stairsIn, double activityTimeIn, double caloriesIn, double distanceIn) {
        walkCount = walkingIn;
        runCount = runningIn;
        stairCount = stairsIn;
        activitySeconds = activityTimeIn;
        calories = caloriesIn;
        distance = distanceIn;
    }

    public ActivityData(JSONObject rawActivityData) {
        // Zeroes everything first, so any key absent from the JSON leaves its measure at 0.
        this();
        // Keys are read one at a time; a JSONException, such as a value of the wrong type, ends
        // parsing at that key and leaves later keys unread.
        try {
            if (rawActivityData.has("runCount")) {
                runCount = rawActivityData.getInt("runCount");
            }
            if (rawActivityData.has("walkCount")) {
                walkCount = rawActivityData.getInt("walkCount");
            }
            if (rawActivityData.has("stairCount")) {
                stairCount = rawActivityData.getInt("stairCount");
            }
            if (rawActivityData.has("calories")) {
                calories = rawActivityData.getDouble("calories");
            }
            if (rawActivityData.has("distance")) {
                distance = rawActivityData.getDouble("distance");
            }
            if (rawActivityData.has("activityDate")) {
                activityDate = rawActivityData.getString("activityDate");
                // The date is parsed as soon as it is read, so the derived fields are set before
                // the constructor returns.
                extractDateValues();
            }
            if (rawActivityData.has("activitySeconds")) {
                activitySeconds = rawActivityData.getDouble("activitySeconds");
            }
        } catch (JSONException e) {
            Log.e("ActivityData", e.getMessage());
        }
    }

    /**
     * Fills dateTime and the four display strings from activityDate. The month number comes from
     * Calendar.MONTH, which counts from 0, so March is 2 and is stored as "3".
     */
    private void extractDateValues() {
        // Locale.US fixes the English weekday and month abbreviations whatever the device
        // language.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat weekdayStringFormat = new SimpleDateFormat("EEE", Locale.US); // weekday 'abbreviation': Mon, Tue
        SimpleDateFormat monthTextStringFormat = new SimpleDateFormat("MMM", Locale.US); // month 'abbreviation': Jan, Feb
        // The calendar and the formatter both use the default time zone, so dateTime is local
        // midnight of the parsed day.
        Calendar calendar = new GregorianCalendar();
        try {
            Date date = dateFormatter.parse(activityDate);
            calendar.setTime(date);
            dateTime = calendar.getTimeInMillis();
            dayOfWeek = weekdayStringFormat.format(date);
            dayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            monthOfYear = monthTextStringFormat.format(date);
            numberMonthOfYear = String.valueOf(calendar.get(Calendar.MONTH)+1);
        } catch (ParseException e) {
            // On a parse failure the derived fields keep whatever values they held before.
            Crashlytics.getInstance().core.logException(e);
        }
    }

    public String getNumberMonthOfYear() {
        return numberMonthOfYear;
    }

    public String getMonthOfYear() {
        return monthOfYear;
    }

    public String getDayOfWeek() {return dayOfWeek;}

    public String getDayOfMonth() {return dayOfMonth;}

    /**
     * Reparses the string on each call rather than using dateTime, and throws ParseException if
     * the string does not match the pattern.
     */
    public Date getActivityDateObject() throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(activityDate);
    }

    /**
     * Adds deltas to the running totals, so repeated calls accumulate activity over a period.
     */
    public void updateActivityCounts(int walkingIn, int runningIn, int stairsIn, double activityTimeIn, double caloriesIn, double distanceIn) {
        walkCount += walkingIn;
        runCount += runningIn;
        stairCount += stairsIn;
        activitySeconds += activityTimeIn;
        calories += caloriesIn;
        distance += distanceIn;
    }

    public void resetActivity() {
        walkCount = 0;
        runCount = 0;
        stairCount = 0;
        activitySeconds = 0;
        calories = 0;
        distance = 0;
    }

    /**
     * Example: walk 100, run 20, stairs 5 gives 125.
     */
    public int getStepCount() {
        return runCount + walkCount + stairCount;
    }

    public boolean isFullDay() {
        return fullDay;
    }

    public void setFullDay(boolean fullDay) {
        this.fullDay = fullDay;
    }

    public int getWalkCount() {
        return walkCount;
    }

    public void setWalkCount(int walkingIn) {
        walkCount = walkingIn;
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runIn) {
        runCount = runIn;
    }

    public int getStairCount() {
        return stairCount;
    }

    public void setStairCount(int stairIn) {
        stairCount = stairIn;
    }

    public double getActivitySeconds() {
        return activitySeconds;
    }

    public void setActivitySeconds(double activityTimeIn) {
        activitySeconds = activityTimeIn;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getActivityDate() {
        return activityDate;
    }

    /**
     * Reparses the date immediately, so the getters for weekday, day and month reflect the new
     * string.
     */
    public void setActivityDate(String activityDate) {
        this.activityDate = activityDate;
        extractDateValues();
    }

    /**
     * Milliseconds since the epoch for local midnight of activityDate, or 0 if no date has been
     * parsed.
     */
    public long getDateTime() {
        return dateTime;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    public void setSleepMinutes(int sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    /**
     * Adds the date and the full-day flag to the shared measure fields. With Android's org.json,
     * putting a null activityDate removes that key, so an undated record omits it.
     */
    public JSONObject getActivityDataJSONObject() throws JSONException {
        JSONObject jsonObject = getBasicJSONObject();
        jsonObject.put("activityDate", activityDate);
        jsonObject.put("fullDay", fullDay);
        return jsonObject;
    }

    /**
     * Uses a time counter and a "pebble" marker in place of the date, for per-minute records.
     */
    public JSONObject getMinuteActivityJSONObject(long timeCounter) throws JSONException {
        JSONObject jsonObject = getBasicJSONObject();
        jsonObject.put("timeCounter", timeCounter);
        jsonObject.put("pebble", true);
        return jsonObject;
    }

    /**
     * Writes the measures under the same keys the JSON constructor reads, so they survive a round
     * trip; the version is written as the literal "v1".
     */
    private JSONObject getBasicJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("calories", calories);
        jsonObject.put("dataVersion", "v1");
        jsonObject.put("distance", distance);
        jsonObject.put("activitySeconds", activitySeconds);
        jsonObject.put("runCount", runCount);
        jsonObject.put("walkCount", walkCount);
        jsonObject.put("stairCount", stairCount);
        return jsonObject;
    }

    public BriratecActivityData toSdkActivityData() {
        // The cast truncates activitySeconds, so 59.9 seconds becomes 59.
        return new BriratecActivityData(walkCount, stairCount, runCount, (long) activitySeconds, distance, calories);
    }

    public String getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(String dataVersion) {
        this.dataVersion = dataVersion;
    }

    @Override
    public String toString() {
        return "walking: " + walkCount + ", runCount: " + runCount + ", stairCount: " + stairCount + ", activitySeconds: " + activitySeconds + ", calories: " + calories + ", distance: " + distance + ", activityDate: " + activityDate;
    }
}
