/*
 * Keeps one user's motion statistics: six ActivityData slots (daily, weekly, all-time, personal
 * best, weekly best, daily average), energy totals, a per-minute activity bucket and pedometer
 * state. Callers store and fetch the slots by ActivityType through setActivityData and
 * getActivityData. newDay replaces only the daily slot, stamping it with the data version and
 * today's date. updateMinuteData feeds counts into the current minute's bucket and starts a new
 * bucket whenever the wall-clock minute changes. A list of earlier per-day totals is created
 * lazily by getPreviousActivityTotal and trimmed from its front by the removePreviousActivityTotal
 * overloads.
 */
package com.briratec.app.model;

import android.util.Log;

import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializing a Motion also serializes every non-null field, so ActivityData, Energy,
 * MinuteActivity and PedometerState objects held here must themselves be serializable at that
 * point.
 */
public class Motion implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Each constant maps to exactly one ActivityData field in setActivityData and getActivityData.
     */
    public enum ActivityType
    {
        ACTIVITY_TYPE_DAILY,
        ACTIVITY_TYPE_WEEKLY,
        ACTIVITY_TYPE_ALLTIME,
        ACTIVITY_TYPE_PERSONALBEST,
        ACTIVITY_TYPE_PERSONALBEST_WEEKLY,
        ACTIVITY_TYPE_DAILYAVERAGE,
    }

    public enum MotionType
    {
        MOTION_TYPE_STEPS,
        MOTION_TYPE_WALKING,
        MOTION_TYPE_RUNNING,
        MOTION_TYPE_STAIRS,
        MOTION_TYPE_SECONDS,
        MOTION_TYPE_DISTANCE,
        MOTION_TYPE_CALORIES,
        MOTION_TYPE_UNKNOWN,
        MOTION_TYPE_STATIONARY,
        MOTION_TYPE_CHEATING,
        MOTION_TYPE_CAR,
        MOTION_TYPE_STATIONARY_LOW_POWER;
    };
	
	private ActivityData totalActivity;
	
	private ActivityData weeklyActivity;

	private ActivityData dailyActivity;
	
	private ActivityData bestActivity;
	
	private ActivityData bestWeeklyActivity;
	
	private ActivityData averageActivity;
	
	/**
	 * Stays null until getPreviousActivityTotal first runs.
	 */
	private List<ActivityData> dayActivityTotals;
	
	private Energy totalEnergy;
	
	/**
	 * Holds counts for a single wall-clock minute, identified by its time count (epoch
	 * milliseconds divided by 60000).
	 */
	private MinuteActivity minuteData;
	
	private PedometerState pedoState;
	
	public Motion()
	{
		dailyActivity = new ActivityData();
        dailyActivity.setDataVersion(AndroidConstants.ACTIVITY_DATA_VERSION);
        dailyActivity.setActivityDate(DateUtil.getCurrentDateAsString());
		totalEnergy = new Energy();
        totalEnergy.setDataVersion(AndroidConstants.ACTIVITY_DATA_VERSION);
		minuteData = new MinuteActivity();
		// Integer division gives the minute index, e.g. 125000 ms gives minute 2; updateMinuteData
		// uses the same formula, so an update within the same minute keeps adding to this bucket.
		minuteData.setTimeCount(System.currentTimeMillis() / 60000);
        pedoState = new PedometerState();
	}
	
	/**
	 * Only dailyActivity is restored; every other field, including minuteData and totalEnergy,
	 * stays null. If the key is missing, or its value is not a JSON object so a JSONException is
	 * printed, dailyActivity also stays null.
	 */
	public Motion(JSONObject rawMotionState)
	{
		// create the daily activity data
		if(rawMotionState.has("dailyActivity"))
		{
			try {
				dailyActivity = new ActivityData(rawMotionState.getJSONObject("dailyActivity"));
                dailyActivity.setDataVersion(AndroidConstants.ACTIVITY_DATA_VERSION);
                // The stored date is overwritten with today's date, whatever the JSON held.
                dailyActivity.setActivityDate(DateUtil.getCurrentDateAsString());
            } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The previous daily object is dropped from this Motion, so a caller that needs it must read
	 * it through getActivityData first.
	 */
	public void newDay(){
		dailyActivity = new ActivityData();
        dailyActivity.setDataVersion(AndroidConstants.ACTIVITY_DATA_VERSION);
        dailyActivity.setActivityDate(DateUtil.getCurrentDateAsString());
	}
	
	/**
	 * Stores the given reference as is, null included, so a later getActivityData for the same
	 * type returns that object.
	 */
	public void setActivityData(ActivityData data, ActivityType type)
	{
		switch (type)
		{
			case ACTIVITY_TYPE_DAILY:
			{
				dailyActivity = data;
				break;
			}
			case ACTIVITY_TYPE_WEEKLY:
			{
				weeklyActivity = data;
				break;
			}
			case ACTIVITY_TYPE_ALLTIME:
			{
				totalActivity = data;
				break;
			}
			case ACTIVITY_TYPE_PERSONALBEST:
			{
				bestActivity = data;
				break;
			}
			case ACTIVITY_TYPE_PERSONALBEST_WEEKLY:
			{
				bestWeeklyActivity = data;
				break;
			}
			case ACTIVITY_TYPE_DAILYAVERAGE:
			{
				averageActivity = data;
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * Returns null for any slot not yet set; the constructors set at most the daily slot.
	 */
	public ActivityData getActivityData(ActivityType type)
	{
		switch (type)
		{
			case ACTIVITY_TYPE_DAILY:
			{
				return dailyActivity;
			}
			case ACTIVITY_TYPE_WEEKLY:
			{
				return weeklyActivity;
			}
			case ACTIVITY_TYPE_ALLTIME:
			{
				return totalActivity;
			}
			case ACTIVITY_TYPE_PERSONALBEST:
			{
				return bestActivity;
			}
			case ACTIVITY_TYPE_PERSONALBEST_WEEKLY:
			{
				return bestWeeklyActivity;
			}
			case ACTIVITY_TYPE_DAILYAVERAGE:
			{
				return averageActivity;
			}
			default:
			{
				return null;
			}
		}
	}
	
	public void setEnergyData(Energy data)
	{
		totalEnergy = data;
	}
	
	public Energy getEnergyData()
	{
		return totalEnergy;
	}
	
	/**
	 * Returns null when the list is absent (creating an empty list as a side effect) or empty;
	 * otherwise returns the stored list itself rather than a copy, so caller edits change this
	 * Motion.
	 */
	public List<ActivityData> getPreviousActivityTotal()
	{
		List<ActivityData> temp = null;
		
		if (dayActivityTotals == null)
			dayActivityTotals = new ArrayList<ActivityData>();
		else if (dayActivityTotals.size() > 0)
			temp = dayActivityTotals;
		return temp;
	}
	
	public void removePreviousActivityTotal()
	{
		if (dayActivityTotals != null)
			dayActivityTotals.clear();
	}
	
	/**
	 * Removes up to numDays entries from the front of the list: with five entries and numDays 3,
	 * two remain; zero or a negative count removes nothing, and a count above the size empties it.
	 */
	public void removePreviousActivityTotal(int numDays)
	{
		if (dayActivityTotals != null)
		{
			// remove the specified number of days
			Iterator<ActivityData> iter = dayActivityTotals.iterator();
			int count = 0;
			while (iter.hasNext() && count < numDays)
			{
				iter.next();
				iter.remove();
				count++;
			}
		}
	}
	
	public void updateMinuteData(int walkingIn, int runningIn, int stairsIn, double activityTimeIn, double caloriesIn, double distanceIn)
	{
		// Same minute formula as the constructor, so the comparison below detects a change of
		// minute.
		long currMinuteCount = System.currentTimeMillis()/60000;

		long prevMinuteCount = minuteData.getTimeCount();
		
		// Any difference, including a clock moved backwards, starts a new bucket; the old bucket
		// is only logged, not kept.
		if (currMinuteCount != prevMinuteCount)
		{
			Log.i("Motion", "time new: " + currMinuteCount + " old: " + prevMinuteCount + " walking: " + minuteData.getWalkCount());
			Log.i("Motion", "old minute data:" + minuteData);
			minuteData = new MinuteActivity();
	        minuteData.setTimeCount(currMinuteCount);
			Log.i("Motion", "new minute data:" + minuteData);
		}
		
		// The incoming counts always go to the bucket for the current minute, after any
		// replacement above.
		minuteData.updateActivityCounts(walkingIn, runningIn, stairsIn, activityTimeIn, caloriesIn, distanceIn);
	}
}
