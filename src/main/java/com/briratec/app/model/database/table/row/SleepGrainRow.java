/*
 * Holds one stretch of a sleep session as a plain data row: the session it belongs to, its
 * position in that session, its sleep type code and its length in minutes.
 */
package com.briratec.app.model.database.table.row;

/**
 * One grain of a sleep session: grainIndex-th stretch of minutes of one sleep type.
 */
public class SleepGrainRow extends Row {

    /**
     * Ties the grain to a session; grainIndex then orders the grains within that session.
     */
    private long sessionId;
    private int grainIndex;
    private int sleepType;
    private int minutes;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public int getGrainIndex() {
        return grainIndex;
    }

    public void setGrainIndex(int grainIndex) {
        this.grainIndex = grainIndex;
    }

    public int getSleepType() {
        return sleepType;
    }

    public void setSleepType(int sleepType) {
        this.sleepType = sleepType;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
