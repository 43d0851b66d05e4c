/*
 * Holds one sleep session as a plain data row: owner, total minutes, start and end, minutes per
 * sleep type, and two separate upload states, parseState and anState. Each state moves through the
 * same State values independently, so a session can be synced on one side and not yet posted on
 * the other.
 */
package com.briratec.app.model.database.table.row;

/**
 * A sleep session from the device, with its upload state for Parse and for the server (an).
 * Times are epoch ms; typeMin holds the minutes per sleep type.
 */
public class SleepSessionRow extends Row {

    /**
     * States shared by parseState and anState; both fields start null until set.
     */
    public enum State {
        NOT_POSTED,
        SYNCING,
        SYNCED_TO_SERVER,
        DELETED_FROM_DEVICE
    }

    private String userId;
    private int totalMinutes;
    private long startTime;
    private long endTime;
    /**
     * Stored and returned as the same array object, so changes the caller makes to it later show
     * up in this row.
     */
    private int[] typeMin;
    private State parseState;
    private State anState;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getTotalMinutes() {
        return totalMinutes;
    }

    public void setTotalMinutes(int totalMinutes) {
        this.totalMinutes = totalMinutes;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int[] getTypeMin() {
        return typeMin;
    }

    public void setTypeMin(int[] typeMin) {
        this.typeMin = typeMin;
    }

    public State getParseState() {
        return parseState;
    }

    public void setParseState(State parseState) {
        this.parseState = parseState;
    }

    public State getAnState() {
        return anState;
    }

    public void setAnState(State anState) {
        this.anState = anState;
    }
}
