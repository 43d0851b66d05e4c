/*
 * Extends ActivityData with its own step count and builds instances from JSON statistics:
 * per-period figures, averages over days, personal bests and stored averages. The factories read
 * keys with opt lookups that fall back to 0, so missing or unconvertible values give zeros rather
 * than exceptions. updateActivityCounts ignores its input, so values change only through
 * construction or resetActivity, and copyActivityData and resetActivity carry stepCount along with
 * the inherited counters. isFullDay and getActivityDate return fixed values whatever the contents.
 */
package com.briratec.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsActivityData extends ActivityData {

    private static final String TAG = StatsActivityData.class.getSimpleName();

    /**
     * Supplied at construction rather than computed from the inherited counters.
     */
    private int stepCount;

    public StatsActivityData () {
        super();
        stepCount = 0;
    }

    public StatsActivityData(int stepsIn, int walkingIn, int runningIn, int stairsIn, double activityTimeIn, double caloriesIn, double distanceIn) {
        super(walkingIn, runningIn, stairsIn, activityTimeIn, caloriesIn, distanceIn);
        stepCount = stepsIn;
    }

    /**
     * Steps are the sum of walk, run and stair counts, e.g. 100 + 20 + 5 gives 125. Calories and
     * activity seconds are read with optInt, so a fractional value such as 12.7 calories becomes
     * 12.
     */
    public static StatsActivityData createStatsActivityData(JSONObject rawTotalActivityData, JSONObject rawIndividualActivityData) {
        int run = rawIndividualActivityData.optInt("runCount",0);
        int walk = rawIndividualActivityData.optInt("walkCount",0);
        int stairs = rawIndividualActivityData.optInt("stairCount",0);
        double calories = rawIndividualActivityData.optInt("calories",0);
        double distance = rawIndividualActivityData.optDouble("distance",0.0);
        double activitySeconds = rawIndividualActivityData.optInt("activitySeconds",0);
        int steps = walk+run+stairs;
        StatsActivityData activityData = new StatsActivityData(steps, walk, run, stairs, activitySeconds, calories, distance);
        return activityData;
    }

    /**
     * Integer division truncates, e.g. 1000 over 3 days gives 333; zero or negative days give 0
     * instead of an ArithmeticException.
     */
    private static int getAverage(int total, int days) {
        return days > 0 ? (total/days) : 0;
    }

    /**
     * No truncation here: 10.0 over 4 days gives 2.5; the literal 0 is widened to 0.0.
     */
    private static double getAverage(double total, int days) {
        return days > 0 ? (total/days) : 0;
    }

    /**
     * Each counter is divided by its own day count, read from rawDaysData under the same key, e.g.
     * 9000 totalSteps over 3 step days gives 3000, while walkCount 500 with 0 walk days gives 0.
     * Steps come from totalSteps here rather than from summing walk, run and stairs.
     */
    public static StatsActivityData createAverageStatsActivityData(JSONObject rawTotalActivityData, JSONObject rawDaysData) {
        // total activity for the time period
        int steps = rawTotalActivityData.optInt("totalSteps",0);
        int run = rawTotalActivityData.optInt("runCount",0);
        int walk = rawTotalActivityData.optInt("walkCount",0);
        int stairs = rawTotalActivityData.optInt("stairCount",0);
        double calories = rawTotalActivityData.optInt("calories",0);
        double distance = rawTotalActivityData.optDouble("distance",0.0);
        double activitySeconds = rawTotalActivityData.optInt("activitySeconds",0);
        // non 0 steps days total for the time period
        int totalDays = rawDaysData.optInt("totalSteps",0);
        int runDays = rawDaysData.optInt("runCount",0);
        int walkDays = rawDaysData.optInt("walkCount",0);
        int stairsDays = rawDaysData.optInt("stairCount",0);
        int caloriesDays = rawDaysData.optInt("calories",0);
        // The day count for distance is read as an integer, even though the distance total is a
        // double.
        int distanceDays = rawDaysData.optInt("distance",0);
        int activitySecondsDays = rawDaysData.optInt("activitySeconds",0);

        // The argument order matches the constructor: steps, walk, run, stairs, time, calories,
        // distance.
        StatsActivityData activityData = new StatsActivityData(
                getAverage(steps,totalDays),
                getAverage(walk,walkDays),
                getAverage(run, runDays),
                getAverage(stairs, stairsDays),
                getAverage(activitySeconds, activitySecondsDays),
                getAverage(calories, caloriesDays),
                getAverage(distance, distanceDays));
        return activityData;
    }

    /**
     * One divisor for every counter, e.g. totalSteps 7000 over 7 days gives 1000; numDays of 0
     * makes every value 0.
     */
    public static StatsActivityData createAverageStatsActivityData(JSONObject rawTotalActivityData, int numDays) {
        int steps = rawTotalActivityData.optInt("totalSteps",0);
        int run = rawTotalActivityData.optInt("runCount",0);
        int walk = rawTotalActivityData.optInt("walkCount",0);
        int stairs = rawTotalActivityData.optInt("stairCount",0);
        double calories = rawTotalActivityData.optInt("calories",0);
        double distance = rawTotalActivityData.optDouble("distance",0.0);
        double activitySeconds = rawTotalActivityData.optInt("activitySeconds",0);

        StatsActivityData activityData = new StatsActivityData(
                getAverage(steps,numDays),
                getAverage(walk,numDays),
                getAverage(run,numDays),
                getAverage(stairs, numDays),
                getAverage(activitySeconds, numDays),
                getAverage(calories, numDays),
                getAverage(distance, numDays));
        return activityData;
    }

    /**
     * Only steps, stairs and activity seconds come from the personalBest keys; walk, run, calories
     * and distance stay 0, so steps here are not the sum of the other counts.
     */
    public static StatsActivityData createBestActivityData(JSONObject rawStatsActivityData) {
        double calories = 0;
        double distance = 0;
        int walk = 0;
        int run = 0;

        int steps = rawStatsActivityData.optInt("personalBestSteps",0);
        int stairs = rawStatsActivityData.optInt("personalBestStairs",0);
        double activitySeconds = rawStatsActivityData.optInt("personalBestActivitySeconds",0);

        StatsActivityData activityData = new StatsActivityData(steps, walk, run, stairs, activitySeconds, calories, distance);
        return activityData;
    }

    /**
     * Same shape as createBestActivityData, reading the average keys; walk, run, calories and
     * distance are fixed at 0.
     */
    public static StatsActivityData createAverageActivityData(JSONObject rawStatsActivityData) throws JSONException {
        double calories = 0;
        double distance = 0;
        int walk = 0;
        int run = 0;

        int steps = rawStatsActivityData.optInt("averageSteps",0);
        int stairs = rawStatsActivityData.optInt("averageStairs",0);
        double activitySeconds = rawStatsActivityData.optInt("averageActivitySeconds",0);

        StatsActivityData activityData = new StatsActivityData(steps, walk, run, stairs, activitySeconds, calories, distance);
        return activityData;
    }

    @Override
    public ActivityData copyActivityData() {
        // Returns a new StatsActivityData rather than a plain ActivityData, so the copy keeps
        // stepCount and this class's overrides.
        return new StatsActivityData(stepCount, walkCount, runCount, stairCount, activitySeconds, calories, distance);
    }

    @Override
    public void resetActivity() {
        super.resetActivity();
        // Runs after the parent's reset, so this count is cleared along with the inherited
        // counters.
        stepCount = 0;
    }

    /**
     * Ignores every argument, so updates meant for live counters never change these fixed figures.
     */
    @Override
    public void updateActivityCounts(int walkingIn, int runningIn, int stairsIn, double activityTimeIn, double caloriesIn,
            double distanceIn) {
    }

    @Override
    public int getStepCount() {
        return stepCount;
    }

    @Override
    public boolean isFullDay() {
        return false;
    }

    @Override
    public String getActivityDate() { return null;}

}
