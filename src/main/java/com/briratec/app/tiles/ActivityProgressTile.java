/*
 * Draws a tile for one goal category: a colored gradient header showing the goal, a progress ring
 * with an icon, a title, and the current value in the ring's center. setActivity must be called
 * first, because it picks the colors, gradient, title and icon, and setGoal, updateProgress,
 * onDraw and getBundle all switch on currentCategory. setGoal stores the ring's denominator and
 * formats the header text. updateProgress turns ActivityData into a number in the goal's unit and
 * passes it to setProgress, which updates the ring and the center text. For sleep, the number is
 * read from shared preferences in the background and applied later. Measure and layout fit the
 * ring into the space below the header.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartArrayAdapter;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.customviews.RingCounterView;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

public class ActivityProgressTile extends Tile {

    private static final String TAG = "ActivityProgressTile";

    private final RingCounterView activityProgress;
    private Drawable activityIconDrawable;
    /**
     * Reused on every draw to hold the goal text bounds.
     */
    private final Rect measureRect = new Rect();
    /**
     * Set by setActivity. onDraw fills the header area with it.
     */
    private GradientDrawable topSquareDrawable;

    /**
     * Starts at -1 so the first setProgress call, even with 0, passes the unchanged-value check
     * and sets the text. For sleep it holds hours, e.g. 7.5.
     */
    private double progress = -1;
    /**
     * Denominator for the ring fill. It affects the ring only on the next setProgress, not when
     * setGoal is called.
     */
    private double goal;
    private String progressString;
    private String goalString;

    private final Paint progressTextPaint;
    private final Paint progressSmallTextPaint;
    private final Paint goalTextPaint;
    private final Paint titleTextPaint;
    private String titleString;

    Goal.Category currentCategory;

    public ActivityProgressTile(Context context, AttributeSet attrs) {
        // Sizes below are in dp, multiplied by the screen density. For example, 12 dp at density
        // 2.0 gives a 24 px title.
        super(context, attrs, 1);

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        progress = -1;

        activityProgress = new RingCounterView(context, attrs);
        addView(activityProgress);

        titleString = "";
        titleTextPaint = new Paint();
        Typeface font = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_BOLD.getName());
        titleTextPaint.setTextSize(12.0f * metrics.density);
        titleTextPaint.setColor(Color.rgb(153, 153, 153));
        titleTextPaint.setTypeface(font);
        titleTextPaint.setAntiAlias(true);

        progressString = "";
        progressTextPaint = new Paint();
        font = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_EXTRA_BOLD.getName());
        progressTextPaint.setTextSize(33.0f * metrics.density);
        progressTextPaint.setColor(Color.rgb(51, 51, 51));
        progressTextPaint.setTypeface(font);
        progressTextPaint.setAntiAlias(true);

        // Created while font still holds the extra-bold typeface, so it shares the progress font.
        // It is used at about half the progress size (33 × 0.506 ≈ 16.7 dp) for the sleep hour and
        // minute symbols.
        progressSmallTextPaint = new Paint();
        progressSmallTextPaint.setTypeface(font);
        progressSmallTextPaint.setAntiAlias(true);
        progressSmallTextPaint.setColor(progressTextPaint.getColor());
        progressSmallTextPaint.setTextSize(progressTextPaint.getTextSize() * 0.506f);

        goalString = "";
        goalTextPaint = new Paint();
        font = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_SEMI_BOLD.getName());
        goalTextPaint.setTextSize(16.0f * metrics.density);
        goalTextPaint.setColor(Color.rgb(255, 255, 255));
        goalTextPaint.setTypeface(font);
        goalTextPaint.setAntiAlias(true);
    }

    @Override
    public void setGoal(double goal) {
        this.goal = goal;
        switch (currentCategory) {
            case SLEEP:
                goalString = String.format(getResources().getString(R.string.sleep_goal_format), NumberFormatterUtil.formatDoubleWithCommasAndDecimals(goal));
                break;
            default:
                goalString = String.format(getResources().getString(R.string.TILES_ACTIVITY_GOAL), NumberFormatterUtil.formatDoubleWithCommasAndDecimals(goal));
                break;
        }
        invalidate();
    }

    @Override
    public void updateProgress(ActivityData activityData, User user) {
        double p;
        switch (currentCategory) {
            case SLEEP:
                // Here p is the current progress. So the setProgress call after the switch only
                // refreshes the ring against the current goal and then returns early, because the
                // value has not changed.
                p = this.progress;

                if (getContext() != null) {
                    final SharedPreferences prefs = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
                    // Reads the stored sleep minutes off the UI thread. onPostExecute runs back on
                    // the UI thread and converts them to hours, e.g. 450 minutes → 7.5, before
                    // calling setProgress.
                    new AsyncTask<Void, Void, Integer>() {

                        @Override
                        protected Integer doInBackground(Void... params) {
                            return SharedPreferencesUtil.getSleepMinutes(prefs);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            double d = ((float) result) / 60.0f;
                            setProgress(d, activityData, user);
                        }

                    }.execute();
                }

                break;
            case STEP:
                p = activityData.getStepCount();
                break;
            case STAIR:
                p = activityData.getStairCount();
                break;
            case DISTANCE:
                // A nonzero profile unit setting keeps the distance as reported. A missing user or
                // profile, or units 0, converts it with convertToMetricKm.
                p = user != null && user.getProfile() != null && user.getProfile().getUnits() != 0 ? activityData.getDistance() : WeightsAndMeasuresUtil.convertToMetricKm(activityData.getDistance());
                break;
            case ACTIVITY_MINUTES:
                // Seconds become fractional minutes, e.g. 1830 → 30.5.
                p = activityData.getActivitySeconds() / 60.0;
                break;
            case CALORIE:
                p = activityData.getCalories();
                break;
            default:
                p = 0;
                break;
        }
        setProgress(p, activityData, user);
    }

    /**
     * The ring's degrees are the fraction of the goal times 360, truncated: 5000 of 10000 gives
     * 180. Values above the goal give more than 360.
     */
    private void setProgress(double p, ActivityData activityData, User user) {
        // Updated before the change check, so the ring follows a new goal even when progress has
        // not moved.
        activityProgress.setDegreesFilled((int) (360.0 * p / goal));

        // don't redraw if the progress didn't change
        if (Math.abs(progress - p) <= 0.0001) {
            return;
        }

        progress = p;
        // The text comes from activityData through the formatter, not from p. An empty result is
        // shown as the zero string.
        progressString = NumberFormatterUtil.formatForChallengeCard(getContext(), activityData, currentCategory, user);

        if (progressString.compareTo("") == 0) {
            progressString = getResources().getString(R.string.zero);
        }

        invalidate();
    }

    @Override
    public void setActivity(Goal.Category activityCategory, User user) {
        this.currentCategory = activityCategory;

        switch (activityCategory) {
            case SLEEP:
                activityProgress.setColor(getResources().getColor(R.color.sleep_circle));
                topSquareDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        getResources().getColor(R.color.sleep_start),
                        getResources().getColor(R.color.sleep_end)}
                );
                titleString = getResources().getString(R.string.TILES_SLEEP_TITLE);
                activityIconDrawable = getResources().getDrawable(R.drawable.sleep_icon);
                break;
            case STEP:
                activityProgress.setColor(getResources().getColor(R.color.steps_circle));
                topSquareDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        getResources().getColor(R.color.steps_start),
                        getResources().getColor(R.color.steps_end)}
                );
                titleString = getResources().getString(R.string.steps);
                activityIconDrawable = getResources().getDrawable(R.drawable.foot_icon);
                break;
            case STAIR:
                activityProgress.setColor(getResources().getColor(R.color.stairs_circle));
                topSquareDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        getResources().getColor(R.color.stairs_start),
                        getResources().getColor(R.color.stairs_end)}
                );
                titleString = getResources().getString(R.string.TILES_STAIRS_TITLE);
                activityIconDrawable = getResources().getDrawable(R.drawable.stairs_icon);
                break;
            case DISTANCE:
                activityProgress.setColor(getResources().getColor(R.color.distance_circle));
                topSquareDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        getResources().getColor(R.color.distance_start),
                        getResources().getColor(R.color.distance_end)}
                );
                // Only units == 1 gets the imperial title. Every other value, or a missing user or
                // profile, gets the metric title.
                if (user != null && user.getProfile() != null && user.getProfile().getUnits() == 1) {
                    titleString = getResources().getString(R.string.TILES_DISTANCE_IMPERIAL_TITLE);
                } else  {
                    titleString = getResources().getString(R.string.TILES_DISTANCE_METRIC_TITLE);
                }
                activityIconDrawable = getResources().getDrawable(R.drawable.distance_icon);
                break;
            case ACTIVITY_MINUTES:
                activityProgress.setColor(getResources().getColor(R.color.minutes_circle));
                topSquareDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        getResources().getColor(R.color.minutes_start),
                        getResources().getColor(R.color.minutes_end)}
                );
                titleString = getResources().getString(R.string.minutes);
                activityIconDrawable = getResources().getDrawable(R.drawable.minutes_icon);
                break;
            case CALORIE:
                activityProgress.setColor(getResources().getColor(R.color.calories_circle));
                topSquareDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        getResources().getColor(R.color.calories_start),
                        getResources().getColor(R.color.calories_end)}
                );
                titleString = getResources().getString(R.string.calories);
                activityIconDrawable = getResources().getDrawable(R.drawable.calorie_icon);
                break;
            default:
                activityProgress.setColor(0, 0, 0);

                // fall back to the step colors
                topSquareDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        getResources().getColor(R.color.steps_start),
                        getResources().getColor(R.color.steps_end)}
                );
                break;
        }
    }

    public Goal.Category getActivity() {
        return currentCategory;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The ring gets the tile width minus twice the left padding. Its height is what remains
        // after the top padding, the header and two bottom paddings. Example: a height of 300 with
        // all paddings 10 leaves 300 − (10 + 39 + 10 + 10) = 231.
        int width = getMeasuredWidth() - getPaddingLeft() * 2;
        int height = getMeasuredHeight() - (getPaddingTop() + getTopSquareHeight() + getPaddingBottom() + getPaddingBottom());
        int widthMeasureSpect = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.getMode(widthMeasureSpec));
        int heightMeasureSpect = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.getMode(heightMeasureSpec));
        activityProgress.measure(widthMeasureSpect, heightMeasureSpect);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Matches onMeasure: the ring starts below the header plus one padding and ends one
        // padding above the bottom. With the numbers above, that is 59 to 290, which is 231 px. It
        // is centered horizontally.
        int top = getPaddingTop() + getTopSquareHeight() + getPaddingBottom();
        int left = (getMeasuredWidth() / 2) - (activityProgress.getMeasuredWidth() / 2);

        activityProgress.layout(
                left,
                top,
                left + activityProgress.getMeasuredWidth(),
                getMeasuredHeight() - getPaddingBottom()
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the colored rect
        topSquareDrawable.setBounds(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getPaddingTop() + getTopSquareHeight()
        );
        topSquareDrawable.draw(canvas);

        // draw icon
        int h = getWidth() / 6;
        int w = h * activityIconDrawable.getIntrinsicWidth() / activityIconDrawable.getIntrinsicHeight();
        int left = activityProgress.getLeft() + activityProgress.getWidth() / 2 - w / 2;
        int top = activityProgress.getTop() + (int) (.12 * activityProgress.getHeight());

        activityIconDrawable.setBounds(
                left,
                top,
                left + w,
                top + h
        );
        activityIconDrawable.draw(canvas);

        // draw goal
        goalTextPaint.getTextBounds(goalString, 0, ("Goal".length()), measureRect);
        float textWidth = goalTextPaint.measureText(goalString);
        float xCenter = (getWidth() / 2) - (((int) textWidth) / 2);
        float yCenter = getPaddingTop() + getTopSquareHeight() / 2 + measureRect.height() / 2;

        canvas.drawText(goalString, xCenter, yCenter, goalTextPaint);

        // draw title
        float titleTextWidth = titleTextPaint.measureText(titleString);
        // The title baseline sits at 72% of the tile height, below the ring's center text.
        float titleYCenter = (int) (getHeight() * .72f);
        canvas.drawText(titleString, (getWidth() / 2) - (((int) titleTextWidth) / 2), titleYCenter, titleTextPaint);

        // for sleep, split the hour and minute into different sizes
        switch (currentCategory) {
            case SLEEP:
                // Fractional hours are split into parts, e.g. 7.5 becomes "7" and "30". Minutes
                // come from rounding progress*60, so they stay within 0–59.
                String hourString = "" + (int) progress;
                String hourSymbol = getResources().getString(R.string.hour_symbol);
                String minuteString = "" + (Math.round(progress * 60.0) % 60);
                String minuteSymbol = getResources().getString(R.string.minute_symbol);

                // The baseline is the ring's center plus a quarter of the text size, which moves
                // the digits down toward visual center. The small symbols share this baseline.
                float yCenterBigText = (int) (activityProgress.getTop() + activityProgress.getHeight() / 2 + progressTextPaint.getTextSize() / 4);
                float yCenterSmallText = yCenterBigText;

                int hourProgressTextWidth = (int) progressTextPaint.measureText(hourString);
                int hourSymbolTextWidth = (int) progressSmallTextPaint.measureText(hourSymbol);
                int minuteProgressTextWidth = (int) progressTextPaint.measureText(minuteString);
                int minuteSymbolTextWidth = (int) progressSmallTextPaint.measureText(minuteSymbol);
                final int padding = 10;

                // The row is hour, hour symbol, a 10 px gap, minutes, minute symbol, centered as a
                // whole. Example: widths 40 + 15 + 10 + 40 + 20 = 125 on a 300 px tile start at
                // 150 − 62 = 88.
                final int combinedWidth = hourProgressTextWidth + hourSymbolTextWidth + padding + minuteProgressTextWidth + minuteSymbolTextWidth;
                final int middle = getWidth() / 2;
                final int start = middle - combinedWidth / 2;

                int xCenterBigText = start;
                canvas.drawText(hourString, xCenterBigText, yCenterBigText, progressTextPaint);
                float xCenterSmallText = xCenterBigText + hourProgressTextWidth;
                canvas.drawText(hourSymbol, xCenterSmallText, yCenterSmallText, progressSmallTextPaint);
                xCenterBigText = (int) (xCenterSmallText + hourSymbolTextWidth + padding);
                canvas.drawText(minuteString, xCenterBigText, yCenterBigText, progressTextPaint);
                xCenterSmallText = (int) (xCenterBigText + minuteProgressTextWidth);
                canvas.drawText(minuteSymbol, xCenterSmallText, yCenterSmallText, progressSmallTextPaint);

                break;
            default:
                // draw progress
                float textProgressWidth = progressTextPaint.measureText(progressString);
                float xCenterProgress = (getWidth() / 2) - (((int) textProgressWidth) / 2);
                // Same baseline rule as the sleep row, with the single progress string centered
                // horizontally.
                float yCenterProgress = (int) (activityProgress.getTop() + activityProgress.getHeight() / 2 + progressTextPaint.getTextSize() / 4);

                canvas.drawText(progressString, xCenterProgress, yCenterProgress, progressTextPaint);
                break;
        }
    }

    /**
     * The header takes 13.2% of the measured height, truncated: 300 → 39.
     */
    private int getTopSquareHeight() {
        return (int) (getMeasuredHeight() * 0.132);
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHART;
    }

    @Override
    public Bundle getBundle() {
        switch (currentCategory) {
            case SLEEP:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.SLEEP);
            case STEP:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.STEP);
            case STAIR:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.STAIRS);
            case DISTANCE:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.DISTANCE);
            case ACTIVITY_MINUTES:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.MINUTE);
            case CALORIE:
                return ChartFragment.getBundleForChart(ChartArrayAdapter.ChartActivityType.CALORIE);
            default:
                return null;
        }
    }
}
