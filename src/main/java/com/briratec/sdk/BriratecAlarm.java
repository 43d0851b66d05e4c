package com.briratec.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@code BriratecAlarm} is a class used for setting and storing information related to a
 * Briratec-compatible device's physical alarm, including an alarm message, a time
 * of day of the alarm, and an arbitrary collection of saved days the alarm is set to repeat.
 */
public class BriratecAlarm {
    public static final List<DayOfWeek> ALL_DAYS = new ArrayList<DayOfWeek>();
    static {
        Collections.addAll(ALL_DAYS, DayOfWeek.values());
    }

    /** Alarm message codes **/
    public enum AlarmCode {
        THIS,
        WILL_BE,
        IMPLEMENTED,
        BEFORE,
        WE,
        RELEASE,
        DONT_FORGET;

        static AlarmCode fromIndex(int i) {
            return AlarmCode.values()[i];
        }
    }

    /** Enumeration representing the day of the week **/
    public enum DayOfWeek {
        SUNDAY(0), MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6);
        private final int index;
        DayOfWeek(int i){
            index = i;
        }
        int getIndex(){
            return index;
        }
    }
    BriratecDateTime datetime;
    private BriratecAlarm() {
    };

    public BriratecAlarm(int hour, int min, List<DayOfWeek> repeatingDays, String message) {
        setDatetime(new BriratecDateTime(1, 1, 1, hour, min));
        setRepeatingDays(repeatingDays);
        setMessage(message);
    }

    public BriratecAlarm(BriratecDateTime datetime, String message) {
        setDatetime(datetime);
        setMessage(message);
    }

    public BriratecAlarm(BriratecDateTime datetime,List<DayOfWeek> repeatingDays, String message){
        setDatetime(datetime);
        setRepeatingDays(repeatingDays);
        setMessage(message);
    }

    /**
     * Returns the BriratecDateTime representation of the alarm object.
     *
     * @return The date and time of the alarm.
     */
    public BriratecDateTime getDatetime() {
        return datetime;
    }

    public void setDatetime(BriratecDateTime datetime){
        if(null == datetime){
            throw new NullPointerException("Received null parameter 'datetime'");
        }
        this.datetime = datetime;
    }

    public void setTime(int hour, int min) {
        datetime = new BriratecDateTime(datetime.getYear(),datetime.getMonth(),datetime.getDay(),hour,min);
    }

    /** Returns the days on which the alarm repeats. Valid values for
     * {@link #setRepeatingDays(List)} are a list of {@code DayOfWeek} enum values, or null
     * or an empty list. Duplicate days will be ignored.
     * @return list of repeating days
     */
    public List<DayOfWeek> getRepeatingDays() {
        //Return a new ArrayList to avoid allowing external edits w/o consequence
        List<DayOfWeek> days = new ArrayList<DayOfWeek>(DayOfWeek.values().length);
        for (DayOfWeek day : DayOfWeek.values()) {
            if (repeatDays[day.getIndex()]) {
                days.add(day);
            }
        }
        return days;
    }

    public void setRepeatingDays(List<DayOfWeek> repeatingDays) {
        if(null == repeatingDays) {
            repeatingDays = new ArrayList<DayOfWeek>();
        }
        boolean[] newDaySet = new boolean[DayOfWeek.values().length];
        for (DayOfWeek day : repeatingDays) {
            newDaySet[day.getIndex()] = true;
        }
        repeatDays = newDaySet;
    }

    boolean[] repeatDays = {false, false, false, false, false, false, false};

    public void setDayRepeating(DayOfWeek day, boolean doesRepeat) {
        repeatDays[day.getIndex()] = doesRepeat;
    }

    public boolean isDayRepeating(DayOfWeek day) {
        return repeatDays[day.getIndex()];
    }

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        if(null == message) message = "";
        this.message = message;
    }
}
