/*
 * Holds one immutable activity reading: walking, stairs and running counts as longs, active
 * seconds, and distance in miles and calories as doubles. Each field is final and set once by a
 * constructor, read back through getters, and joined into one labelled line by toString. The class
 * is Serializable with a fixed version of 1.
 */
package com.briratec.sdk;

import java.io.Serializable;

public class BriratecActivityData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public BriratecActivityData(long walk, long stair, long run, long actSec, double dist, double cal) {
		walking = walk;
		stairs = stair;
		running = run;
		activitySeconds = actSec;
		distanceMiles = dist;
		calories = cal;
	}
	
	public long getWalking() {
		return walking;
	}

	public long getStairs() {
		return stairs;
	}

	public long getRunning() {
		return running;
	}

	public long getActivitySeconds() {
		return activitySeconds;
	}

	public double getDistanceMiles() {
		return distanceMiles;
	}

	public double getCalories() {
		return calories;
	}

	@Override
	public String toString() {
		return "Walking:" + walking +
                " Stairs:" + stairs +
                " Running:" + running +
                " Seconds:" + activitySeconds +
                " Miles:" + distanceMiles +
                " Calories:" + calories;
	}

	/**
	 * Sets every field to zero; being private, it can be reached only from inside this class or by
	 * reflection.
	 */
	private BriratecActivityData() {
		walking = 0L;
		stairs = 0L;
		running = 0L;
		activitySeconds = 0L;
		distanceMiles = 0.0;
		calories = 0.0;
	}

	private final long walking;
	private final long stairs;
    private final long running;
	private final long activitySeconds;
	private final double distanceMiles;
	private final double calories;

}
