/*
 * Holds one alarm's fields and converts them to and from the server's JSON form. The JSON
 * constructor and toJsonObject use the same six ServerConstants keys, so a round trip keeps hour,
 * minute, message, on, epoch and the day flags. The sync flags, deleted and index are not in the
 * JSON, so they never travel to or from the server. The setters store values as given, with no
 * range or length checks.
 */
package com.briratec.app.android.alarm;

import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.database.table.row.Row;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vibrating alarm as kept in AlarmTable. repeatingDays holds one flag per DayOfWeek, Sunday
 * first; no flag set means the alarm rings once. The epoch is in seconds and 0 for repeating
 * alarms.
 */
public class Alarm extends Row {

    /**
     * Each day's ordinal (Sunday 0 to Saturday 6) is its index into repeatingDays, while
     * getCalendarDay gives Calendar's own value (Sunday 1 to Saturday 7), so the two must not be
     * mixed.
     */
    public enum DayOfWeek {
        SUNDAY(Calendar.SUNDAY), MONDAY(Calendar.MONDAY), TUESDAY(Calendar.TUESDAY),
        WEDNESDAY(Calendar.WEDNESDAY), THURSDAY(Calendar.THURSDAY), FRIDAY(Calendar.FRIDAY),
        SATURDAY(Calendar.SATURDAY);

        private final int calendarDay;

        DayOfWeek(int calendarDay) {
            this.calendarDay = calendarDay;
        }

        public int getCalendarDay() {
            return calendarDay;
        }
    }

    private int hour;
    private int minute;
    private boolean on;
    /**
     * Sized from the enum, so a new alarm starts with seven false flags.
     */
    private boolean[] repeatingDays = new boolean[DayOfWeek.values().length];
    /**
     * Starts as "" rather than null, so a new alarm's message can be shown or sent without a null
     * check.
     */
    private String message = "";
    private boolean syncedToServer;
    private boolean syncedToDevice;
    private boolean deleted;
    /**
     * AlarmSetFragment sets this to the number of stored alarms just before inserting a new one.
     */
    private int index;
    private long epoch;

    public Alarm() {
    }

    /**
     * Reads the server form written by toJsonObject. The sync flags stay false; the caller sets
     * them.
     */
    public Alarm(JSONObject json) throws JSONException {
        // getInt and getJSONArray throw when their key is missing, so hour, minute and the day
        // array are required; the opt reads below fall back instead.
        hour = json.getInt(ServerConstants.ALARM_HOUR);
        minute = json.getInt(ServerConstants.ALARM_MINUTE);
        message = json.optString(ServerConstants.ALARM_MESSAGE);
        // An alarm without the active key is read as on, a missing epoch as 0, and a missing
        // message as "".
        on = json.optBoolean(ServerConstants.IS_ALARM_ACTIVE, true);
        epoch = json.optLong(ServerConstants.NEXT_ALARM_EPOCH);
        JSONArray days = json.getJSONArray(ServerConstants.REPEAT_DAYS_OF_WEEK);
        // Copies only as many flags as both arrays hold: if the server sends five, Friday and
        // Saturday stay false, and any flags past the seventh are ignored.
        for (int i = 0; i < days.length() && i < repeatingDays.length; i++) {
            repeatingDays[i] = days.getBoolean(i);
        }
    }

    /**
     * Writes all seven flags in ordinal order, and the epoch even when it is 0, so the constructor
     * reads back the same values.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONArray days = new JSONArray();
        for (boolean day : repeatingDays) {
            days.put(day);
        }
        JSONObject json = new JSONObject();
        json.put(ServerConstants.ALARM_HOUR, hour);
        json.put(ServerConstants.ALARM_MINUTE, minute);
        json.put(ServerConstants.ALARM_MESSAGE, message);
        json.put(ServerConstants.IS_ALARM_ACTIVE, on);
        json.put(ServerConstants.NEXT_ALARM_EPOCH, epoch);
        json.put(ServerConstants.REPEAT_DAYS_OF_WEEK, days);
        return json;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    /**
     * Returns the live array rather than a copy, so writing into it changes this alarm.
     */
    public boolean[] getRepeatingDays() {
        return repeatingDays;
    }

    /**
     * Keeps the caller's array itself; AlarmAdapter and AlarmSetFragment index it by every
     * DayOfWeek ordinal.
     */
    public void setRepeatingDays(boolean[] repeatingDays) {
        this.repeatingDays = repeatingDays;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSyncedToServer() {
        return syncedToServer;
    }

    public void setSyncedToServer(boolean syncedToServer) {
        this.syncedToServer = syncedToServer;
    }

    public boolean isSyncedToDevice() {
        return syncedToDevice;
    }

    public void setSyncedToDevice(boolean syncedToDevice) {
        this.syncedToDevice = syncedToDevice;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }
}
