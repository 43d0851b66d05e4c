/*
 * Holds a date and a time to the minute as five int fields, built either from epoch milliseconds
 * or from separate fields. The millisecond constructor splits the instant in UTC, while fromMs
 * splits it in the JVM default time zone and then passes the fields through the range-checking
 * constructor.
 */
package com.briratec.sdk;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * {@code BriratecDateTime} is used for storing information related to time and date.
 */
public class BriratecDateTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;

    /**
     * Constructs a {@code BriratecDateTime} using a epoch value, denoting milliseconds since
     * midnight, January 1, 1970 (UTC).
     * @param ms milliseconds since epoch (00:00:00 UTC on 1 January 1970)
     */
    public BriratecDateTime(long ms){
        // Fields are read in UTC, so the same ms gives the same fields on any device, and seconds
        // and milliseconds are dropped; for example ms 0 gives 1970/1/1 at 0:0.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(ms);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH)+1; //Month is zero indexed
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
    }

    /**
     * Year is stored with no check, and the other fields are checked in the order month, day,
     * hour, minute, with the first out-of-range one throwing IllegalArgumentException. Day is only
     * held to 1..31, whatever the month, so (2021, 2, 31, 24, 0) passes the day check and fails on
     * hour 24.
     */
    public BriratecDateTime(int year, int month, int day, int hour, int min) {
        this.year = year;
        if(month < 1 || month > 12){
            throw new IllegalArgumentException("Month outside valid range, received "+month);
        } else {
            this.month = month;
        }
        if(day < 1 || day > 31){
            throw new IllegalArgumentException("Day outside valid range, received "+day);
        } else {
            this.day = day;
        }
        if(hour < 0 || hour > 23){
            throw new IllegalArgumentException("Hour outside valid range, received "+hour);
        } else {
            this.hour = hour;
        }
        if(min < 0 || min > 59){
            throw new IllegalArgumentException("Min outside valid range, received "+min);
        } else {
            this.min = min;
        }
    }

    /**
     * The result depends on the device time zone setting, so for the same ms it can differ from
     * the UTC-based constructor.
     */
    public static BriratecDateTime fromMs(long ms){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return new BriratecDateTime(c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
    }

    private BriratecDateTime(){}


    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }

    @Override
    public String toString(){
        // Fields print with no zero padding, so 9:05 on 3 March 2021 gives "2021/3/3|9:5".
        return String.valueOf(year)+"/"+month+"/"+day+"|"+hour+":"+min;
    }

}
