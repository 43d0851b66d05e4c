package com.briratec.sdk;

import java.io.Serializable;

public class BriratecActivityMinutes implements Serializable {
	/**
	 * getError returns this value when nothing went wrong.
	 */
	public static final int NO_ERROR = 0;
	private static final long serialVersionUID = 2L;
	static final String TAG = "BriratecActivityMinutes"; // logging tag
	
	public BriratecDate getActivityMinutesDate() {
		return activityMinutesDate;
	}

	public int getError() {
		return error;
	}

	public byte[] getErrData() {
		return errData;
	}

	public BriratecActivityMinute[] getMinutes() {
		return minutes;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * default constructor for NDK to use when creating BriratecActivityMinutes object(s)
	 */
	@SuppressWarnings("unused")
	private BriratecActivityMinutes() {
		// Leaves every field except timestamp at its default (null or 0) until the fields are
		// filled after construction.
		super();
	}

	// object data members (SDK/Peripheral POV)
	private BriratecDate activityMinutesDate; // who this set of activity minutes
																	// belongs to
	private int error; // whether something bad happened
	private byte[] errData; // any additional data associated with an error
	private BriratecActivityMinute[] minutes; // the array of activity minutes
	/**
	 * Captured when the object is constructed, in milliseconds since the epoch. It records when
	 * the object was built, not the date of the minutes.
	 */
	private final long timestamp = System.currentTimeMillis();
}
