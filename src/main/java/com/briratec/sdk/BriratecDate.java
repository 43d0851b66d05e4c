/*
 * Holds a calendar day as three plain ints, is serializable and prints in a slash-separated form.
 */
package com.briratec.sdk;

import java.io.Serializable;

/**
 * {@code BriratecDate} is a calendar day; month is 1-based.
 */
public class BriratecDate implements Serializable {
    /**
     * A fixed value, so stored dates stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private int year;
    private int month;
    private int day;

    public BriratecDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public String toString(){
        // String.valueOf makes the first + a string join rather than int addition. There is no
        // zero padding, so month 3 prints as "3".
        return String.valueOf(year)+"/"+month+"/"+day;
    }
}
