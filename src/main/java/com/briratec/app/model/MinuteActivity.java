package com.briratec.app.model;

/**
 * The activity counted within one minute; timeCount is the minute since the epoch.
 */
public class MinuteActivity extends ActivityData {

    private static final long serialVersionUID = 1L;

    private long timeCount;

    public long getTimeCount() {
        return timeCount;
    }

    public void setTimeCount(long timeCount) {
        this.timeCount = timeCount;
    }

    @Override
    public String toString() {
        return "timeCount: " + timeCount + ", " + super.toString();
    }
}
