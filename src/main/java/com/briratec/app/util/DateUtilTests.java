/*
 * Instrumentation tests for DateUtil. They check that a BriratecDateTime near midnight formats to
 * its own date, and that weekday initials come out right in US English and Traditional Chinese,
 * both for each Alarm.DayOfWeek and for today's date.
 */
package com.briratec.app.util;

import android.test.InstrumentationTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.briratec.app.android.alarm.Alarm;
import com.briratec.sdk.BriratecDateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

public class DateUtilTests extends InstrumentationTestCase {
    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one as used in
     * testGetInitialFromDate.
     */
    private static final String[] initialsEnglishExpected = {"S", "M", "T", "W", "T", "F", "S"};
    private static String [] initialsChineseExpected = {"日", "一", "二", "三", "四", "五", "六"};

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @SmallTest
    public void testGetDateStringFromBriratecDateTime() {
        // Times at and around midnight check that the local conversion and the formatting do not
        // move the date.
        BriratecDateTime briratecDateTime = new BriratecDateTime(2015, 5, 22, 0, 0);
        Assert.assertEquals("2015-05-22", DateUtil.getDateStringFromBriratecDateTime(briratecDateTime, Locale.US));

        // 24 hr time
        BriratecDateTime briratecDateTime1 = new BriratecDateTime(2015, 5, 21, 23, 0);
        Assert.assertEquals("2015-05-21", DateUtil.getDateStringFromBriratecDateTime(briratecDateTime1, Locale.US));

        BriratecDateTime briratecDateTime2 = new BriratecDateTime(2015, 5, 22, 1, 0);
        Assert.assertEquals("2015-05-22", DateUtil.getDateStringFromBriratecDateTime(briratecDateTime2, Locale.US));
    }

    @SmallTest
    public void testGetInitialFromDayOfWeek() {
        // Matches enum ordinal i with array index i, so the test expects Alarm.DayOfWeek to be
        // declared Sunday first.
        for(int i = 0; i<Alarm.DayOfWeek.values().length; i++) {
            Alarm.DayOfWeek dayOfWeek = Alarm.DayOfWeek.values()[i];
            Assert.assertEquals(initialsEnglishExpected[i], DateUtil.getDayOfWeekInitial(dayOfWeek, Locale.US));
            Assert.assertEquals(initialsChineseExpected[i], DateUtil.getDayOfWeekInitial(dayOfWeek, Locale.TRADITIONAL_CHINESE));
        }
    }

    @SmallTest
    public void testGetInitialFromDate() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Shifts DAY_OF_WEEK from 1–7 to the 0–6 array index.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        Assert.assertEquals(initialsEnglishExpected[dayOfWeek], DateUtil.getDayOfWeekInitial(date, Locale.US));
        Assert.assertEquals(initialsChineseExpected[dayOfWeek], DateUtil.getDayOfWeekInitial(date, Locale.TRADITIONAL_CHINESE));
    }
}
