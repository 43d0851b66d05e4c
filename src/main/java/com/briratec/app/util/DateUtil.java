/*
 * Converts between date strings, Date instants, epoch values and BriratecDateTime or BriratecDate
 * fields, and turns durations and elapsed times into localized strings built from Android string
 * resources. Two shared static formatters parse and format in the device's default zone, while
 * methods that need UTC build their own formatter or Calendar pinned to UTC. The BriratecDateTime
 * conversions come in local and UTC pairs, so a Date made by one must be read back by its partner
 * to get the same fields again. Each of them shifts the month by one between the Briratec 1-based
 * and Calendar 0-based numbering. The day-boundary helpers start from the current local time and
 * overwrite its time fields.
 */
package com.briratec.app.util;

import android.content.Context;

import com.actiiv.app.android.R;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecDate;
import com.briratec.sdk.BriratecDateTime;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {
    private static final String TAG = "DateUtil";

    /**
     * No zone is set on either shared formatter, so both read and write in the device's default
     * zone; the US locale keeps the digits and separators fixed.
     */
    private static final SimpleDateFormat dateWithoutTimeFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat dateWithTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Threshold for the weekday branch in chatTimeStringFromTimeStamp and the base for the week
     * constant.
     */
    private static final long milliseconds_in_day = 1000L * 60 * 60 * 24;
    public static final long milliseconds_in_hour = 1000L * 60 * 60;
    private static final long milliseconds_in_minute = 1000L * 60;
    private static final long milliseconds_in_week = milliseconds_in_day * 7;

    /**
     * Yields local midnight of the given day and throws ParseException when the text does not
     * begin with a matching date.
     */
    public static Date getDateFromString(String dateString) throws ParseException {
        return dateWithoutTimeFormatter.parse(dateString);
    }

    /**
     * Reads the string as device-local wall-clock time.
     */
    public static Date getDateTimeFromString(String dateTimeString) throws ParseException {
        return dateWithTimeFormatter.parse(dateTimeString);
    }

    /**
     * Parses the string as device-local, then adds the current offset, so the result is the
     * instant whose UTC wall clock equals the string. At UTC+2, "2020-01-01 10:00:00" parses to
     * 08:00Z and becomes 10:00Z. The offset is taken for the parsed date, so a DST change between
     * now and that date does not shift the result.
     */
    public static Date getLocalDateTimeFromString(String localDateTimeString) throws ParseException {
        Date expiration = getDateTimeFromString(localDateTimeString);
        long offset = TimeZone.getDefault().getOffset(expiration.getTime());
        return new Date(expiration.getTime() + offset);
    }

    /**
     * Expects milliseconds: a value in seconds such as epochSec() output would format to a date in
     * January 1970.
     */
    public static String getStringFromEpoch(long epochTime) {
        Date epochDate = new Date(epochTime);
        return dateWithTimeFormatter.format(epochDate);
    }

    public static String getCurrentDateAsString() {
        // Timestamp is a Date, so this is today's date in the local zone.
        return dateWithoutTimeFormatter.format(new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Parsing and re-formatting pads the fields, so "2020-1-5" becomes "2020-01-05" and any text
     * after the date is dropped; if parsing fails the stack trace is printed and the empty string
     * is returned.
     */
    public static String getFormattedDateString(String rawDateString) {
        String dateString = "";

        try {
            dateString = dateWithoutTimeFormatter.format(dateWithoutTimeFormatter.parse(rawDateString));
        }catch(ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * Returns time string in format "yyyy-MM-dd HH:mm:ss"
     * @return a time string in UTC
     */
    public static String getCurrentTimeUTC(){
        // A new formatter is built here because its zone is changed to UTC; changing the shared
        // one would affect every other method.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        return s.format(new Date());
    }

    /**
     * Unlike getCurrentTimeUTC, this uses the default locale instead of the US locale.
     */
    public static String getCurrentTimeUTCWithCommas(){
        SimpleDateFormat s = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss", Locale.getDefault());
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        return s.format(new Date());
    }

    public static int getTimeZoneInMinutes(){
        // The offset applies to the current instant, so DST is included; UTC-5 gives -300 and
        // UTC+5:45 gives 345.
        return TimeZone.getDefault().getOffset(new Date().getTime())/1000/60;
    }

    public static SimpleDateFormat getDateFormatter() {
        // Hands out the shared instance itself, so a zone or pattern change made by a caller
        // reaches every method here that uses it.
        return dateWithoutTimeFormatter;
    }

    public static int getCurrentDayOfWeek() {
        // Calendar numbers days 1 (Sunday) to 7 (Saturday).
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }


    /**
     * Converts a countdown seconds into a formatted string.
     * @param sec seconds to be converted
     * @return a string formatted in hour:min:sec
     */
    public static String getFormattedCountdownStringFromSec(Context context, int sec){
        String s;
        // Widened to long before multiplying so the TimeUnit helpers work on milliseconds; each
        // part is the total minus the larger unit already taken, so 3725 gives 1, 2, 5.
        long millis = (long)sec * 1000;
        if (sec > 3600) {
            String formatString = context.getString(R.string.hours_minutes_seconds);
            s = String.format(formatString,
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        } else if (sec > 3599) {
            s = String.format(context.getString(R.string.hours_minutes_seconds), 1, 0, 0);
        } else if (sec > 60) {
            String formatString = context.getString(R.string.minutes_seconds);

            // Hours are zero in this range, so the minutes part is the full minute count; 90 gives
            // 1, 30.
            s = String.format(formatString,
                    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        } else if (sec > 59) {
            s = String.format(context.getString(R.string.seconds), 60);
        } else {
            String formatString = context.getString(R.string.seconds);
            // Covers 59 down to 0 and negatives: -5 gives -5, because toMinutes truncates toward
            // zero.
            s = String.format(formatString,
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        }

        return s;
    }

    public static String getElapsedTimeInHoursMinutesSeconds(Context context, long millis) {
        String formatString = context.getString(R.string.hours_minutes_seconds_alt);
        // Hours are not wrapped at 24, so 90,000,000 ms gives 25, 0, 0 and 3,725,000 ms gives 1,
        // 2, 5.
        return String.format(formatString,
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Converts time in seconds into a value and a unit string
     * @param sec time value in seconds
     * @return String array with elements being a value and a unit string (e.g. 1 and min)
     * if time is not positive, both elements are null.
     */
    public static String[] getTimeValueAndUnitsStringFromSec(Context context, int sec){
        String[] returnStringArray = new String[2];
        // Boundaries are strict and division truncates: 3600 gives "60" min, 7199 gives "1" hour
        // and 60 gives "60" sec.
        if(sec >3600){
            returnStringArray[0] = String.valueOf(sec/3600);
            returnStringArray[1] = context.getString(R.string.hour);
        }else if(sec >60){
            returnStringArray[0] = String.valueOf(sec/60);
            returnStringArray[1]=context.getString(R.string.min);
        }else if(sec >0){
            returnStringArray[0] = String.valueOf(sec);
            returnStringArray[1]=context.getString(R.string.sec);
        }

        return returnStringArray;
    }

    public static long getMilisTilMidnight(){
        Calendar c = Calendar.getInstance();
        Date now = new Date();
        c.setTime(now);
        // Moves to tomorrow, then zeroes the time fields, which gives the next local midnight; the
        // result is the time remaining from now until then.
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis() - now.getTime();
    }

    public static long epochSec(){
        // Whole seconds, truncated.
        return System.currentTimeMillis()/1000;
    }

    public static String timeStringFromTimeStamp(Context context, long lastUpdatedTimestamp, long epoch) {
        String time;

            // A zero timestamp yields an empty string.
            if(lastUpdatedTimestamp !=0) {

            // Both arguments must use the same unit, and that unit must be seconds, since the
            // thresholds below are 86400, 3600 and 60.
            int int_sec = (int)(epoch - lastUpdatedTimestamp);

            // Worked values: 90000 gives 1 with the day unit, which never takes a plural; 7200
            // gives 2 with the plural hours unit; 3600 exactly gives 60 min; zero or negative
            // gives "now".
            if (int_sec > 86400) {
                time = String.format(context.getString(R.string.number_unit_ago),int_sec /86400,context.getString(R.string.day));
            } else if (int_sec > 3600) {
                String hourOrHours = context.getString(int_sec/3600 > 1?R.string.hours:R.string.hour);
                time = String.format(context.getString(R.string.number_unit_ago),int_sec/3600,hourOrHours);
            } else if (int_sec > 60) {
                time = String.format(context.getString(R.string.number_unit_ago),int_sec/60,context.getString(R.string.min));
            }else if (int_sec > 0){
                time = String.format(context.getString(R.string.number_unit_ago),int_sec,context.getString(R.string.sec));
            } else {
                time = context.getString(R.string.now);
            }
        } else {
            time = "";
        }
        return time;
    }


    /**
     * Takes a time stamp and returns a more readable time string for chat purposes
     * @param timeStamp the time stamp to transform into a time string
     * @return chat readable time string
     */
    public static String chatTimeStringFromTimeStamp(long timeStamp) {
        // The timestamp is in milliseconds; a future one gives a negative difference and falls
        // through to the time-of-day format.
        long milliseconds = System.currentTimeMillis() - timeStamp;
        SimpleDateFormat localizedTime;
        Date date = new Date(timeStamp);

        if (milliseconds > milliseconds_in_week) {
            localizedTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return localizedTime.format(date);
        } else if (milliseconds > milliseconds_in_day) {
            localizedTime = new SimpleDateFormat("EEEE", Locale.getDefault());
            return localizedTime.format(date);
        } else {
            localizedTime = new SimpleDateFormat("h:mm aa", Locale.getDefault());
            return localizedTime.format(date);
        }
    }

    public static Date getDateFromBriratecDateTime(BriratecDateTime briratecDateTime) {
        Calendar calendar = Calendar.getInstance();

        // BriratecDateTime months are 1-based and Calendar months 0-based. Fields are read in the
        // device's zone.
        calendar.set(briratecDateTime.getYear(),
                briratecDateTime.getMonth() - 1,
                briratecDateTime.getDay(),
                briratecDateTime.getHour(),
                briratecDateTime.getMin());
        // Calendar.getInstance() starts from the current time, and the five-field set() does not
        // touch seconds or milliseconds, so these lines keep leftovers of the current time out of
        // the result.
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        return calendar.getTime();
    }

    public static Date getUTCDateFromBriratecDateTime(BriratecDateTime briratecDateTime) {
        Calendar calendar = Calendar.getInstance();
        // Pinned to UTC, so the fields are read as UTC wall-clock time: 2015-05-22 10:00 becomes
        // 10:00Z whatever the device zone.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        calendar.set(briratecDateTime.getYear(),
                briratecDateTime.getMonth() - 1,
                briratecDateTime.getDay(),
                briratecDateTime.getHour(),
                briratecDateTime.getMin());
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        return calendar.getTime();
    }
    
    /**
     * The partner of getUTCDateFromBriratecDateTime; seconds and milliseconds are dropped, so a
     * round trip truncates the time to the minute.
     */
    public static BriratecDateTime getUTCBriratecDateTimeFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);

        return new BriratecDateTime(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * The local-zone partner of getDateFromBriratecDateTime, reading the fields in the device's
     * zone.
     */
    public static BriratecDateTime getBriratecDateTimeFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return new BriratecDateTime(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    public static BriratecDateTime getBriratecDateTimeFromUTCmillis(long millis) {
        // Gives the same result as getUTCBriratecDateTimeFromDate(new Date(millis)).
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);

        return new BriratecDateTime(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * A BriratecDate becomes UTC midnight. Formatting that in the local zone can show the previous
     * day: 2015-05-22 at UTC-7 prints "2015-05-21 17:00:00".
     */
    public static Date getDateFromBriratecDate(BriratecDate briratecDate) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(briratecDate.getYear(),
                briratecDate.getMonth() - 1,
                briratecDate.getDay(),
                0,
                0,
                0);
        // Needed because set() leaves the current milliseconds in place.
        calendar.set(Calendar.MILLISECOND,0);

        return calendar.getTime();
    }

    public static String getUTCTimeStringFromMillis(long millis) {
        // The quoted T sits between spaces, giving output such as "2015-05-22 T 10:00:00", in UTC.
        SimpleDateFormat simpleDateFormatWithSeconds = new SimpleDateFormat("yyyy-MM-dd 'T' HH:mm:ss", Locale.US);
        simpleDateFormatWithSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormatWithSeconds.format(new Date(millis));
    }

    /**
     * Converted and formatted in the same local zone, so the date matches the BriratecDateTime
     * fields. The tests depend on this.
     */
    public static String getDateStringFromBriratecDateTime(BriratecDateTime briratecDateTime, Locale locale) {
        Date date = DateUtil.getDateFromBriratecDateTime(briratecDateTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

        return simpleDateFormat.format(date);
    }

    public static String getDateAndTimeStringFromBriratecDateTime(BriratecDateTime briratecDateTime, Locale locale) {
        // Built and formatted in the same local zone, so the printed time equals the
        // BriratecDateTime fields, with seconds always 00.
        Date date = DateUtil.getDateFromBriratecDateTime(briratecDateTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);

        return simpleDateFormat.format(date);
    }

    public static String getDateAndTimeStringFromBriratecDate(BriratecDate briratecDate, Locale locale) {
        Date date = DateUtil.getDateFromBriratecDate(briratecDate);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);

        return simpleDateFormat.format(date);
    }

    public static String getHoursAndMinutesFromMinutes(Context context, int min){
        // 135 gives 2 and 15; negative input gives two negative parts, so -75 gives -1 and -15,
        // because Java's % keeps the sign of the dividend.
        int hours = (min / 60);
        int minutes = (min % 60);
        return String.format(context.getResources().getString(R.string.sleep_progress_format), hours, minutes);
    }

    public static int millisecondsToMinutes(long milliseconds){
        // Truncates, so 119,999 ms gives 1; the long quotient is narrowed to int.
        return (int)(milliseconds/milliseconds_in_minute);
    }

    public static SimpleDateFormat getDayWithMonthFormatter() {
        String patternToUse = getDayMonthPattern();

        // Prepends the full weekday name to the locale's month-day pattern.
        patternToUse = "EEEE " + patternToUse;

        return new SimpleDateFormat(patternToUse, Locale.getDefault());
    }

    /**
     * Return a SimpleDateFormat that is similar to the default DateFormat in this locale,
     * but only with month and day fields.
     */
    public static SimpleDateFormat getDayMonthFormatter() {
        String patternToUse = getDayMonthPattern();

        return new SimpleDateFormat(patternToUse, Locale.getDefault());
    }

    private static String getDayMonthPattern() {
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.SHORT);

        // Strip the year field together with an adjoining separator from the pattern
        String patternToUse = simpleDateFormat.toPattern().replaceAll("\\W?[Yy]+\\W?", "");
        // A short date pattern such as "M/d/yy" becomes "M/d", and "dd.MM.yyyy" becomes "dd.MM".
        return patternToUse;
    }


    public static Date getStartOfYesterday() {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Steps back from today's local midnight; add() carries across month and year boundaries,
        // so January 1 becomes December 31 of the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1);

        return calendar.getTime();
    }

    public static Date getMidnight() {
        Calendar calendar = Calendar.getInstance();

        // Start of the current local day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public static Date getEndOfDay() {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        // Milliseconds keep their current value, so the result lies within the last second of the
        // local day.
        calendar.set(Calendar.SECOND, 59);

        return calendar.getTime();
    }

    /**
     * Convert a local time in milliseconds to the same time in UTC
     */
    public static long convertLocalMillisToUTC(long localMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(localMillis);
        TimeZone z = c.getTimeZone();
        // The offset includes DST savings when localMillis falls in daylight time; UTC+5:30 gives
        // 5 hours and 30 minutes to subtract.
        int offset = z.getRawOffset();
        if (z.inDaylightTime(new Date(localMillis))) {
            offset += z.getDSTSavings();
        }
        int offsetHrs = offset / 1000 / 60 / 60;
        // For a negative offset both parts are negative, so UTC-3:30 gives -3 and -30, and the
        // calls below move forward by 3.5 hours.
        int offsetMins = offset / 1000 / 60 % 60;
        c.add(Calendar.HOUR_OF_DAY, -(offsetHrs));
        c.add(Calendar.MINUTE, -(offsetMins));
        return c.getTimeInMillis();
    }

    /**
     * Index i of getRepeatingDays maps to ordinal i of BriratecAlarm.DayOfWeek. The array must not
     * be longer than the enum.
     */
    public static List<BriratecAlarm.DayOfWeek> getListDayOfWeekFromAlarm(Alarm alarm) {
        List<BriratecAlarm.DayOfWeek> daysOfWeek = new ArrayList<>();
        // Each true entry adds the constant at the same ordinal, so [false, true] yields only the
        // constant at ordinal 1; an empty array gives an empty list.
        for (int i = 0; i < alarm.getRepeatingDays().length; i++) {
            if (alarm.getRepeatingDays()[i]) {
                daysOfWeek.add(BriratecAlarm.DayOfWeek.values()[i]);
            }
        }

        return daysOfWeek;
    }

    public static String getDayOfWeekInitial(Date date, Locale locale) {
        // The tests expect a one-letter initial from this pattern, such as "M" for Monday in US
        // English.
        SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEEEE", locale);
        return weekdayFormatter.format(date);
    }

    public static String getDayOfWeekInitial(Alarm.DayOfWeek dayOfWeek, Locale locale) {
        // Starts from now; only DAY_OF_WEEK is changed below.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEEEE", locale);

        // Any week works, only the weekday is formatted
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek.getCalendarDay());
        return weekdayFormatter.format(calendar.getTime());
    }

    public static boolean isMillisEpoch(long epoch){
        // Returns true only above 100000000000, so 1,500,000,000,000 gives true and 1,500,000,000
        // gives false.
        return (epoch>100000000000L);
    }
    
}
