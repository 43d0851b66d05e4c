package com.briratec.app.model;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * A timed challenge: reach a target in one activity category before targetTime
 * (SystemClock.elapsedRealtime() ms). The daily goals are the User's goal fields.
 */
public class Goal implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Category
    {
        STEP,
        STAIR,
        ACTIVITY_MINUTES,
        DISTANCE,
        CALORIE,
        SLEEP
    }

	private final long goalId;

	private final long targetTime;

	// the day's activity when the challenge started
	private ActivityData initialActivityData;

	public Goal(long goalId, long secRemaining)
	{
		this.goalId = goalId;
		this.targetTime = SystemClock.elapsedRealtime() + secRemaining * 1000;
	}

	public long getGoalId()
	{
		return goalId;
	}

	public long getTargetTime()
	{
		return targetTime;
	}

	public long getSecRemaining()
	{
		return (targetTime - SystemClock.elapsedRealtime()) / 1000;
	}

	public void setInitialActivityData(ActivityData initialActivityData)
	{
		this.initialActivityData = initialActivityData.copyActivityData();
	}
}
