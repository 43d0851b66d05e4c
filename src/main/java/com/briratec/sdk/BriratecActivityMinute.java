package com.briratec.sdk;

import android.util.Log;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The class used for an activity minute measurement.
 * 
 */
public class BriratecActivityMinute implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	static final String TAG = "BriratecActivityMinute"; // logging tag


	public BriratecActivityMinute() {
		// -1 is the only value this field ever holds, and getCumulativeIndex returns -1
		// regardless.
		cumulativeIndex = -1;
	}

	/**
	 * return the time as in milliseconds from the epoch
	 * 
	 * there are two field for "time" and these are dependent on constructors that are called
	 * thus we have to process the most recent information as needed
	 */
	public long getTime() {
		
		// if time has not been initialized then compute it
		if (time == -1) {
			
			// Calendar.getInstance uses the default time zone, so the utcTime fields are read as
			// local wall-clock time.
			if (utcTime != null) {
				Calendar calendar = Calendar.getInstance();
				// Calendar months are zero-based. For example, March stored as 3 becomes 2.
				calendar.set(utcTime.getYear(), utcTime.getMonth() - 1, utcTime.getDay(), utcTime.getHour(), utcTime.getMin(), 0);
				calendar.set(Calendar.MILLISECOND, 0);
				time = calendar.getTimeInMillis();
			}
		}
		
		// Stays -1 when neither time nor utcTime has been set.
		return time;
	}

	/**
	 * return the BriratecDateTime as computed from the ms
	 * 
	 * there are two field for "time" and these are dependent on constructors that are called
	 * thus we have to process the most recent information as needed
	 */
	public BriratecDateTime getUtcTime() {
		// Whichever representation was set first is the source. The other one is derived once and
		// then cached.
		if (utcTime == null && time != -1L) {
			// we can generate the utcTime
			utcFromMS();
		}
		return utcTime;
	}
	
	private void utcFromMS() {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		
		// months are 0 based in the calendar obj
		utcTime = new BriratecDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), 
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}
	
	public BriratecActivityData getData() {
		return activityData;
	}
	
	@Override
	public String toString() {
		if (utcTime == null) {
			if (time != -1L) {
				utcFromMS(); // populate the utcTime
			} else {
				Log.e(TAG, "Activity minute has no data");
			}
		}
		return utcTime + " (Idx: -1) " + activityData;
	}
	
	public int getCumulativeIndex() {
		return -1;
	}
		
	/**
	 * -1 marks the time as not yet set. Both accessors test for exactly this value.
	 */
	private long time = -1; // milliseconds from the epoch
	final private int cumulativeIndex;
	private BriratecDateTime utcTime; // time in internal format
	private BriratecActivityData activityData; // activity minute data
}
