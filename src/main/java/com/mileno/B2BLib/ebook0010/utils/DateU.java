/*
 * Converts between timestamp strings in one millisecond-precision pattern, Joda DateTime values,
 * Unix seconds and display text. Parsing goes through toDateTime(String), which turns empty or
 * unparseable text into null, so isAfterNow and diffDateTime treat bad input as absent instead of
 * throwing. diffDateTime reduces the gap between a date and now to its largest nonzero unit, and
 * audioTimeToString formats a millisecond length as a clock reading. Every method shares the one
 * immutable formatter.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateU {

    /**
     * Unit codes placed in element 0 of the array from diffDateTime, numbered from the smallest
     * unit to the largest.
     */
    public static final int DIFF_DATE_TIME_SECOND = 0;
    public static final int DIFF_DATE_TIME_MINUTE = 1;
    public static final int DIFF_DATE_TIME_HOUR = 2;
    public static final int DIFF_DATE_TIME_DAY = 3;
    public static final int DIFF_DATE_TIME_WEEK = 4;
    public static final int DIFF_DATE_TIME_MONTH = 5;
    public static final int DIFF_DATE_TIME_YEAR = 6;

    private static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private DateU() {}

    public static DateTime toDateTime(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }

        try {
            // Any parse failure is caught and reported as null.
            return DEFAULT_FORMATTER.parseDateTime(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toFormattedString(DateTime date) {
        return DEFAULT_FORMATTER.print(date);
    }

    public static String toFormattedString(DateTimeFormatter format, String date) {
        DateTime dateTime = toDateTime(date);
        return dateTime == null ? "" : format.print(dateTime);
    }

    public static String now() {
        return toFormattedString(new DateTime());
    }

    /**
     * 返回现在的UnixTime
     *
     * @return UnixTime
     */
    public static int nowUnixTime() {
        // Dividing by 1000 truncates to whole seconds, and the int cast keeps only the low 32
        // bits.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static boolean isAfterNow(String date) {
        DateTime dateTime = toDateTime(date);
        return dateTime != null && dateTime.isAfterNow();
    }

    /**
     * 返回时间差int[]
     * <p>arr[0]时间差类型</p>
     * <p>arr[1]时间差大小</p>
     */
    public static int[] diffDateTime(String date) {
        int[] arr = new int[2];
        // Empty or unparseable input yields {SECOND, 0}, the same as a zero difference.
        if (TextUtils.isEmpty(date) || toDateTime(date) == null) {
            arr[0] = 0;
            arr[1] = 0;
            return arr;
        }
        Period period;

        // Start and end are ordered so every Period field is non-negative.
        if (isAfterNow(date)) {
            period = new Period(new DateTime(), toDateTime(date));
        } else {
            period = new Period(toDateTime(date), new DateTime());
        }

        // Only the largest nonzero field is returned, so 1 year 3 months gives {YEAR, 1} and 90
        // seconds gives {MINUTE, 1}, dropping the rest; the result does not show whether the date
        // is past or future.
        if (period.getYears() != 0) {
            arr[0] = DIFF_DATE_TIME_YEAR;
            arr[1] = period.getYears();
        } else if (period.getMonths() != 0) {
            arr[0] = DIFF_DATE_TIME_MONTH;
            arr[1] = period.getMonths();
        } else if (period.getWeeks() != 0) {
            arr[0] = DIFF_DATE_TIME_WEEK;
            arr[1] = period.getWeeks();
        } else if (period.getDays() != 0) {
            arr[0] = DIFF_DATE_TIME_DAY;
            arr[1] = period.getDays();
        } else if (period.getHours() != 0) {
            arr[0] = DIFF_DATE_TIME_HOUR;
            arr[1] = period.getHours();
        } else if (period.getMinutes() != 0) {
            arr[0] = DIFF_DATE_TIME_MINUTE;
            arr[1] = period.getMinutes();
        } else {
            arr[0] = DIFF_DATE_TIME_SECOND;
            arr[1] = period.getSeconds();
        }
        return arr;
    }


    private static final String TIME_ZERO = "0:00";

    /**
     * 播放时间处理
     */
    public static String audioTimeToString(int timeLength) {
        // Lengths from 1 to 499 also end as "0:00", because they round to zero seconds below.
        if (timeLength <= 0)
            return TIME_ZERO;
        // Rounds milliseconds to the nearest second: 1499 gives 1 and 1500 gives 2.
        timeLength = (timeLength + 500) / 1000;// 四舍五入取整

        int hour = (timeLength / 3600);
        int minute = (timeLength - hour * 3600) / 60;
        int second = timeLength - hour * 3600 - minute * 60;
        StringBuilder sb = new StringBuilder();
        // Hours are printed only when nonzero, and then minutes are zero-padded: 3725 seconds
        // prints "1:02:05", while 125 seconds prints "2:05".
        sb.append(hour == 0 ? "" : hour).append(hour == 0 ? "" : ":");
        sb.append(hour == 0 ? minute : addZero(minute)).append(":");
        sb.append(addZero(second));
        return sb.toString();
    }

    /**
     * Pads to two digits, and negative values become "00".
     */
    private static String addZero(int time) {
        if (time < 0)
            return "00";
        if (("" + time).length() == 1)
            return "0" + time;
        return "" + time;
    }


    /**
     * 返回一个时间String
     *
     * @return String
     */
    public static String toDateString(int unixTime) {
        try {
            // Uses a slash pattern that differs from DEFAULT_FORMATTER, so toDateTime(String)
            // cannot parse this result back.
            return toDateTime(unixTime).toString("yyyy/MM/dd HH:mm:ss");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 生成DateTime
     *
     * @return DateTime
     */
    public static DateTime toDateTime(int unixTime) {
        // The 1000L multiplier widens to long before multiplying, so the int seconds cannot
        // overflow here; the value is shown in the default time zone.
        return new DateTime(unixTime * 1000L);
    }
}
