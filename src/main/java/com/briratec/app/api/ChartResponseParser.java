package com.briratec.app.api;

import android.support.v4.util.LongSparseArray;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the get_charts range reply
 * {"startDate":"yyyy-MM-dd","endDate":"yyyy-MM-dd","dailyMotions":[{activityDate, walkCount, runCount,
 * stairCount, calories, distance, activitySeconds},...]} into one ActivityData per day from
 * startDate to endDate (days with no entry stay at zero), followed by today's totals from the
 * user's motion state. Each day gets its sleep minutes from sleepMappings, keyed by the day's local
 * midnight. fillerObject is filled with the best value of each kind over the whole range.
 */
/*default*/ class ChartResponseParser {

    static ActivityData[] parseChartResponses(String responseData, ActivityData fillerObject, User user, LongSparseArray<Integer> sleepMappings) throws JSONException {
        final JSONObject response = new JSONObject(responseData);
        final JSONArray dailyMotions = response.getJSONArray("dailyMotions");
        final Map<String, ActivityData> daysByDate = new HashMap<>();
        for (int i = 0; i < dailyMotions.length(); i++) {
            final ActivityData day = new ActivityData(dailyMotions.getJSONObject(i));
            daysByDate.put(day.getActivityDate(), day);
        }

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final List<ActivityData> days = new ArrayList<>();
        try {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(response.getString("startDate")));
            final Date endDate = dateFormat.parse(response.getString("endDate"));
            while (!calendar.getTime().after(endDate)) {
                final String date = dateFormat.format(calendar.getTime());
                ActivityData day = daysByDate.get(date);
                if (day == null) {
                    day = new ActivityData();
                    day.setActivityDate(date);
                }
                days.add(day);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }

        // The reply ends yesterday; today comes from the band's running totals.
        if (user.getMotionState() != null && user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY) != null) {
            final ActivityData today = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).copyActivityData();
            today.setActivityDate(dateFormat.format(new Date()));
            days.add(today);
        }

        int bestSteps = 0, bestStairs = 0, bestSleep = 0;
        double bestSeconds = 0, bestCalories = 0, bestDistance = 0;
        for (final ActivityData day : days) {
            day.setSleepMinutes(sleepMappings.get(day.getDateTime(), 0));
            bestSteps = Math.max(bestSteps, day.getStepCount());
            bestStairs = Math.max(bestStairs, day.getStairCount());
            bestSleep = Math.max(bestSleep, day.getSleepMinutes());
            bestSeconds = Math.max(bestSeconds, day.getActivitySeconds());
            bestCalories = Math.max(bestCalories, day.getCalories());
            bestDistance = Math.max(bestDistance, day.getDistance());
        }
        // Stairs count as steps, so the best step day already holds at least bestStairs of them.
        fillerObject.setActivityData(bestSteps - bestStairs, 0, bestStairs, bestSeconds, bestCalories, bestDistance);
        fillerObject.setSleepMinutes(bestSleep);

        return days.toArray(new ActivityData[days.size()]);
    }
}
