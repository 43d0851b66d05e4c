/*
 * Turns one activity category into a coloured double-width ring tile. setActivity stores the
 * category and picks colour, icon, title and saved tile type; setGoal stores the goal;
 * updateProgress reads the matching value from ActivityData, converts it to the goal's units,
 * fills the ring in degrees and sets the main text. getBundle maps the same category to the chart
 * opened on tap. In every switch, any category without its own case is handled as steps.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartArrayAdapter;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

/**
 * Double-width activity tile (acerRedesign flavor): the ring fills with progress against the goal,
 * the main text shows today's value and the label names the category. setActivity must be called
 * before the other methods, as for ActivityProgressTile.
 */
public class DoubleActivityProgressTile extends DoubleTileWithRing {

    /**
     * Null until setActivity; the switches in updateProgress and getBundle read it.
     */
    Goal.Category currentCategory;
    /**
     * Must be in the units updateProgress produces: hours for sleep, minutes for activity minutes,
     * and miles or kilometres by the user's units for distance.
     */
    private double goal;

    public DoubleActivityProgressTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setActivity(Goal.Category activityCategory, User user) {
        currentCategory = activityCategory;
        int colorId;
        int iconId;
        int titleId;
        switch (activityCategory) {
            case SLEEP:
                colorId = R.color.sleep_start;
                iconId = R.drawable.sleep_icon;
                titleId = R.string.TILES_SLEEP_TITLE;
                // Sets the inherited currentTileType, the DraggableTileView save type matching
                // this category.
                currentTileType = DraggableTileView.TileSaveType.TILE_CONTENT_SLEEP;
                break;
            case STAIR:
                colorId = R.color.stairs_start;
                iconId = R.drawable.stairs_icon;
                titleId = R.string.TILES_STAIRS_TITLE;
                currentTileType = DraggableTileView.TileSaveType.TILE_CONTENT_STAIRS;
                break;
            case DISTANCE:
                colorId = R.color.distance_start;
                iconId = R.drawable.distance_icon;
                // Only a units value of 1 picks the imperial title; no user, no profile or any
                // other value gives the metric one.
                titleId = user != null && user.getProfile() != null && user.getProfile().getUnits() == 1 ?
                        R.string.TILES_DISTANCE_IMPERIAL_TITLE : R.string.TILES_DISTANCE_METRIC_TITLE;
                currentTileType = DraggableTileView.TileSaveType.TILE_CONTENT_DISTANCE;
                break;
            case ACTIVITY_MINUTES:
                colorId = R.color.minutes_start;
                iconId = R.drawable.minutes_icon;
                titleId = R.string.minutes;
                currentTileType = DraggableTileView.TileSaveType.TILE_CONTENT_TIME;
                break;
            case CALORIE:
                colorId = R.color.calories_start;
                iconId = R.drawable.calorie_icon;
                titleId = R.string.calories;
                currentTileType = DraggableTileView.TileSaveType.TILE_CONTENT_CALORIES;
                break;
            default:
                colorId = R.color.steps_start;
                iconId = R.drawable.foot_icon;
                titleId = R.string.steps;
                currentTileType = DraggableTileView.TileSaveType.TILE_CONTENT_STEPS;
                break;
        }
        setBackgroundColor(getResources().getColor(colorId));
        setRightIcon(iconId);
        ((TextView) getTileInfoText().findViewById(R.id.tile_type_text)).setText(titleId);
    }

    public Goal.Category getActivity() {
        return currentCategory;
    }

    @Override
    public void setGoal(double goal) {
        this.goal = goal;
    }

    /**
     * Sleep is read from the "user" preferences in minutes and shown in hours, like the sleep goal.
     */
    @Override
    public void updateProgress(ActivityData activityData, User user) {
        double progress;
        switch (currentCategory) {
            case SLEEP:
                // Sleep is taken from preferences rather than the data passed in; it is set on the
                // object copyActivityData returns, and that same object also feeds
                // formatForChallengeCard below, so the ring and the main text use one value.
                activityData = activityData.copyActivityData();
                activityData.setSleepMinutes(SharedPreferencesUtil.getSleepMinutes(getContext().getSharedPreferences("user", Context.MODE_PRIVATE)));
                // Minutes to hours, for example 450 minutes gives 7.5.
                progress = activityData.getSleepMinutes() / 60.0;
                break;
            case STAIR:
                progress = activityData.getStairCount();
                break;
            // Any nonzero units value keeps miles; units of 0, or no user or profile, converts to
            // kilometres.
            case DISTANCE:
                // Stored in miles; the goal is in the user's units.
                progress = user != null && user.getProfile() != null && user.getProfile().getUnits() != 0 ?
                        activityData.getDistance() : WeightsAndMeasuresUtil.convertToMetricKm(activityData.getDistance());
                break;
            case ACTIVITY_MINUTES:
                // Seconds to minutes, for example 1,530 s gives 25.5.
                progress = activityData.getActivitySeconds() / 60.0;
                break;
            case CALORIE:
                progress = activityData.getCalories();
                break;
            default:
                progress = activityData.getStepCount();
                break;
        }
        // Ring sweep in degrees: 6,000 steps against a 10,000 goal gives 216; the int cast drops
        // the fraction and progress past the goal gives more than 360.
        fillRingProgress((int) (360.0 * progress / goal));

        String progressString = NumberFormatterUtil.formatForChallengeCard(getContext(), activityData, currentCategory, user);
        ((TextView) getTileInfoText().findViewById(R.id.main_text)).setText(progressString.isEmpty() ? getResources().getString(R.string.zero) : progressString);
        // Redraws so the new ring fill appears.
        invalidate();
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHART;
    }

    @Override
    public Bundle getBundle() {
        // Maps each category to its chart type, with steps as the fallback, so tapping opens the
        // same measure the ring shows.
        switch (currentCategory) {
            case SLEEP:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.SLEEP);
            case STAIR:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.STAIRS);
            case DISTANCE:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.DISTANCE);
            case ACTIVITY_MINUTES:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.MINUTE);
            case CALORIE:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.CALORIE);
            default:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.STEP);
        }
    }
}
