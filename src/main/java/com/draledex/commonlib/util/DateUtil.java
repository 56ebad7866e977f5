/*
 * Formats, parses, shifts and compares dates through Calendar and SimpleDateFormat as static
 * helpers, and converts a Gregorian date to a lunisolar date by walking the lunar table of month
 * lengths. Most methods build a new Calendar or formatter on each call in the default time zone,
 * so calls do not depend on each other. The pattern fields FORMAT_DISPLAY and FORMAT_INTERNAL are
 * read at call time by toString, yyyyMMdd, toDate, toLunar and getIncludedYYYYMMDD. Day
 * differences come from dividing a millisecond gap by 86400000, and both string-based distance
 * methods do this through distance(Calendar, Calendar). Several methods start from
 * Calendar.getInstance, so their results follow the current clock.
 */
package com.draledex.commonlib.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DateUtil
{
    /**
     * Pattern used by both toString overloads; the field is public and not final, so assigning it
     * changes their output for every caller.
     */
    public static String FORMAT_DISPLAY  = "yyyy-MM-dd";
    
    /**
     * Compact pattern read by the yyyyMMdd overloads, toDate(String), toLunar and
     * getIncludedYYYYMMDD; like FORMAT_DISPLAY it can be reassigned at run time.
     */
    public static String FORMAT_INTERNAL = "yyyyMMdd";

    /**
     * This single instance is shared by every caller.
     */
    public static SimpleDateFormat YYYYMMDD_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * Converts a Gregorian date to the lunisolar date described by the lunar table and returns it
     * as an eight-digit yyyyMMdd string. The date must fall between the base day and the end of
     * the last table row; past the table, lunarYear reaches lunar.length and the indexing that
     * follows throws ArrayIndexOutOfBoundsException. A leap month reports the same month number as
     * the month before it.
     */
    public static String toLunar(Date date) throws ParseException
    {
        // Day number of the table's first day, parsed with a new formatter in the default time
        // zone; the loop below advances it month by month until it holds the first day of the
        // month that contains the date.
        long base = new SimpleDateFormat(FORMAT_INTERNAL).parse("18810130").getTime() / 86400000L;

        // Day number of the input on the same scale, so working - base counts days into the month
        // being tested.
        long working = date.getTime() / 86400000L;

        int lunarYear = 0;
        int lunarMonth = 0;

        // The labelled break leaves both loops at once, with lunarYear and lunarMonth on the slot
        // that holds the date. Worked case: for a date 40 days after the base day, 40 is not below
        // 29, so base grows by 29; 40 is below 29 + 30, so the walk stops at year index 0, month
        // index 1.
        loop: for (; lunarYear < lunar.length; lunarYear++)
        {
            for (lunarMonth = 0; lunarMonth < 13; lunarMonth++)
            {
                // Lengths go through Math.abs because leap months are stored negated; a 0 in slot
                // 12 adds no days, so that slot can never hold the date and the walk moves on to
                // the next row.
                if (working < base + Math.abs(lunar[lunarYear][lunarMonth]))
                    break loop;
                base += Math.abs(lunar[lunarYear][lunarMonth]);
            }
        }

        // negative entries mark leap months, which do not advance the month number
        for (int i = 0; i <= lunarMonth; i++)
            if (lunar[lunarYear][i] < 0) lunarMonth--;

        // Continuing the 40-day case, working - base is 40 - 29 = 11 and no earlier slot is
        // negative, so the steps below give year 1881, month 2, day 12, which packs to "18810212".
        int lunarDay = (int) (working - base);

        // Row index 0 is 1881, so adding 1881 turns the row into the year; month and day are
        // counted from 0 until the two increments that follow.
        lunarYear += 1881;
        lunarMonth += 1;
        lunarDay += 1;

        // Packs the result as year * 10000 + month * 100 + day (yyyyMMdd). A date equal to the base
        // day gives "18810101".
        return String.valueOf(lunarYear * 10000 + lunarMonth * 100 + lunarDay);
    }

    /**
     * Whole days from the millisecond gap divided by 86400000; integer division truncates toward
     * zero, so a 36-hour gap gives 1 and an earlier calLatest gives zero or a negative count.
     */
    public static long distance(Calendar calLatest, Calendar calEarly){
        return ((calLatest.getTime().getTime() - calEarly.getTime().getTime()) / 86400000L);
    }

    // dates as yyyy-MM-dd; returns 0 unless dLatest is after dEarly
    public static long distance(String dLatest, String dEarly) {
	    long dDistance = 0;
	    // Both calendars start at the current moment; the set calls below replace only year, month
	    // and day, so hour, minute, second and millisecond stay at the instant each getInstance
	    // ran.
	    Calendar calEarly = Calendar.getInstance();
	    Calendar calLatest = Calendar.getInstance();
	
	    // Each string needs a dash; without one indexOf returns -1 and the substring calls below
	    // throw StringIndexOutOfBoundsException.
	    int dPointL = dLatest.indexOf("-");
	    int dPointR = dEarly.indexOf("-");
	    
	    // Replacing the first dash with an underscore lets the next indexOf find the second dash.
	    // For "2024-03-15", dPointL is 4, the string becomes "2024_03-15", dPointL2 is 7, and the
	    // fields parse as 2024, 03 and 15.
	    dLatest = dLatest.substring(0,dPointL) + "_" + dLatest.substring(dPointL+1,dLatest.length());
	    dEarly  = dEarly.substring(0,dPointR)  + "_" + dEarly.substring(dPointR+1,dEarly.length());
	
	    int dPointL2 = dLatest.indexOf("-");
	    int dPointR2 = dEarly.indexOf("-");
	
	    int dLatestYear  = Integer.parseInt(dLatest.substring(0, dPointL));
	    int dEarlyYear   = Integer.parseInt(dEarly.substring(0,  dPointR));
	
	    int dLatestMonth = Integer.parseInt(dLatest.substring(dPointL + 1, dPointL2));
	    int dEarlyMonth  = Integer.parseInt(dEarly.substring(dPointR + 1, dPointR2));
	
	    int dLatestDay   = Integer.parseInt(dLatest.substring(dPointL2 + 1, dLatest.length()));
	    int dEarlyDay    = Integer.parseInt(dEarly.substring(dPointR2 + 1, dEarly.length()));
	
	    // Calendar months count from 0, hence the - 1.
	    calLatest.set(dLatestYear, dLatestMonth - 1, dLatestDay);
	    calEarly.set(dEarlyYear, dEarlyMonth - 1, dEarlyDay);
	
	    dDistance = distance(calLatest, calEarly);
	
	    if(dDistance <= 0){dDistance = 0;}
	
	    return dDistance;
	}

    /**
     * Whole days from the first timestamp to the second, each holding year, month, day, hour and
     * minute; results at or below zero become 0. calEarly takes sYmdhmsA and calLatest takes
     * sYmdhmsB, so A is expected to be the earlier value.
     */
    public static long getDateDistance(String sYmdhmsA, String sYmdhmsB)
    {
        // Seconds and milliseconds are never set below, so each calendar keeps the values from the
        // moment its getInstance ran.
        Calendar calEarly = Calendar.getInstance();
        Calendar calLatest = Calendar.getInstance();
        
        // yyyyMMdd형식의 날짜를 얻어온다.
	    sYmdhmsA = StringUtil.ReplaceString(sYmdhmsA, "-",  "");	// 구분자 "-"삭제
	    sYmdhmsB = StringUtil.ReplaceString(sYmdhmsB, "-",  "");	// 구분자 "-"삭제
	    sYmdhmsA = StringUtil.ReplaceString(sYmdhmsA, ":",  "");	// 구분자 ":"삭제
	    sYmdhmsB = StringUtil.ReplaceString(sYmdhmsB, ":",  "");	// 구분자 ":"삭제
	    sYmdhmsA = StringUtil.ReplaceString(sYmdhmsA, " ",  "");	// 구분자 " "삭제
	    sYmdhmsB = StringUtil.ReplaceString(sYmdhmsB, " ",  "");	// 구분자 " "삭제
	    sYmdhmsA = StringUtil.ReplaceString(sYmdhmsA, ".",  "");	// 구분자 "."삭제
	    sYmdhmsB = StringUtil.ReplaceString(sYmdhmsB, ".",  "");	// 구분자 "."삭제
	    
	    // Keeps the first 12 characters, year through minute, dropping seconds and anything after
	    // them. Example: "2024-03-15 09:30:45" becomes "20240315093045" once the separators are
	    // gone and is cut to "202403150930".
	    if (sYmdhmsA.length() > 11) sYmdhmsA = sYmdhmsA.substring(0, 12);
	    if (sYmdhmsB.length() > 11) sYmdhmsB = sYmdhmsB.substring(0, 12);
	    
	    // The offsets 0, 4, 6, 8 and 10 follow the yyyyMMddHHmm layout of the shortened string; a
	    // non-digit in any slot makes Integer.parseInt throw NumberFormatException.
	    int sYmdhmsA_year  = Integer.parseInt(StringUtil.substring(sYmdhmsA, 0, 4));
	    int sYmdhmsA_month = Integer.parseInt(StringUtil.substring(sYmdhmsA, 4, 2));
	    int sYmdhmsA_day   = Integer.parseInt(StringUtil.substring(sYmdhmsA, 6, 2));
	    int sYmdhmsA_hour  = Integer.parseInt(StringUtil.substring(sYmdhmsA, 8, 2));
	    int sYmdhmsA_min   = Integer.parseInt(StringUtil.substring(sYmdhmsA, 10, 2));
	    int sYmdhmsB_year  = Integer.parseInt(StringUtil.substring(sYmdhmsB, 0, 4));
	    int sYmdhmsB_month = Integer.parseInt(StringUtil.substring(sYmdhmsB, 4, 2));
	    int sYmdhmsB_day   = Integer.parseInt(StringUtil.substring(sYmdhmsB, 6, 2));
	    int sYmdhmsB_hour  = Integer.parseInt(StringUtil.substring(sYmdhmsB, 8, 2));
	    int sYmdhmsB_min   = Integer.parseInt(StringUtil.substring(sYmdhmsB, 10, 2));
	    
	    // The five-argument set stores the hour as HOUR_OF_DAY, so the parsed hour is read on a
	    // 24-hour clock.
	    calEarly.set(sYmdhmsA_year, sYmdhmsA_month - 1, sYmdhmsA_day, sYmdhmsA_hour, sYmdhmsA_min);
	    calLatest.set(sYmdhmsB_year, sYmdhmsB_month - 1, sYmdhmsB_day, sYmdhmsB_hour, sYmdhmsB_min);
	    
	    // Both instants go to standard output as epoch milliseconds on every call.
	    System.out.println("기준일 : "+calEarly.getTime().getTime() );
	    System.out.println("현재일 : "+calLatest.getTime().getTime() );
	    
	    // With this argument order the result is B minus A; for A "2024-03-15 09:30" and B
	    // "2024-03-17 08:00" the gap is 46.5 hours, which truncates to 1 day.
	    long dDistance = distance(calLatest, calEarly);
	    
	    if (dDistance <= 0){
	    	dDistance = 0;
	    }

	    return dDistance;
	}
    
  /**
   * Reads the year from the first four characters; null gives 0, while a non-null string shorter
   * than four characters makes substring throw StringIndexOutOfBoundsException.
   */
  public static int getYear(String date)
  {
    return ((date == null) ? 0 : StringUtil.toInt(date.substring(0, 4)));
  }

  /**
   * Builds today's date as year.month.day with no zero padding, then two spaces and a weekday
   * name.
   */
  public static String currentdate(){   
        // Names run from Sunday because Calendar.DAY_OF_WEEK counts SUNDAY as 1, so DAY_OF_WEEK -
        // 1 gives indexes 0 to 6.
        String aday[] = {"일", "월", "화", "수", "목", "금", "토"};	
	Calendar cal = Calendar.getInstance();
	StringBuffer today = new StringBuffer();
	today.append(cal.get(Calendar.YEAR)).append(".").append((cal.get(Calendar.MONTH)+1)).append(".").append(cal.get(Calendar.DATE)).append("  ").append(aday[cal.get(Calendar.DAY_OF_WEEK)-1]);
	return today.toString();
   }

    /**
     * 오늘날짜를 출력한다.
     */
    public static String today()
    {
        // Calendar.MONTH counts from 0, so 1 is added before formatting; Calendar.DATE already
        // counts from 1.
        Calendar cal = Calendar.getInstance();
        return new StringBuffer()
            .append(cal.get(Calendar.YEAR)).append("-")
            .append(StringUtil.format("%2.2d", cal.get(Calendar.MONTH) + 1)).append("-")
            .append(StringUtil.format("%2.2d", cal.get(Calendar.DATE))).toString();
    }

    /**
     * 오늘로부터 days일 떨어진 날짜를 yyyy-MM-dd로 돌려준다.
     */ 
    public static String privday(int days)
    {
        Calendar cal = Calendar.getInstance();
        // A negative days moves into the past; add carries across month and year ends, so -1
        // applied on the first of January gives the last day of December of the year before.
        cal.add(Calendar.DATE, days);
        return new StringBuffer()
            .append(cal.get(Calendar.YEAR)).append("-")
            .append(StringUtil.format("%2.2d", cal.get(Calendar.MONTH) + 1)).append("-")
            .append(StringUtil.format("%2.2d", cal.get(Calendar.DATE))).toString();
    }

    /**
     * 년을 String으로 return한다.<br>
     * @return String yearStr 년
     */
    public static String getYYYY()
    {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return String.valueOf(year);
    }

    /**
     * Hour in the default time zone from HOUR_OF_DAY, so a time of 15:00 gives 15 rather than 3.
     */
    public static int getHour(Date date){
        int result = 0;

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);


        result = cal.get(Calendar.HOUR_OF_DAY);

        return result;
    }

    /**
     * 월을 String으로 return한다.(01-12)<br>
     * @return String monthStr 월
     */
    public static String getMM()
    {
        Calendar now = Calendar.getInstance();
        // Adding 1 turns Calendar's 0-based month into 1 through 12.
        int month = now.get(Calendar.MONTH) + 1;
        return StringUtil.format("%2.2d", month);
    }

    /**
     * 일을 String으로 return한다.(01-31)<br>
     * @return String dayStr 일
     */
    public static String getDD()
    {
        Calendar now = Calendar.getInstance();
        int date = now.get(Calendar.DATE);
        return StringUtil.format("%2.2d", date);
    }


    /**
     * A new SimpleDateFormat per call keeps calls apart, since a SimpleDateFormat holds mutable
     * state and is not synchronized; a null date returns null before the pattern is read.
     */
    public static String dateFormat(Date date, String format)
    {
        if (date == null)
        {
            return null;
        }

        return (new SimpleDateFormat(format)).format(date);
    }

    /**
     * Arguments come format first, the reverse of toDate(value, format). Valid means the strict
     * parse in toDate succeeds, so "20240230" with "yyyyMMdd" gives false; only ParseException is
     * caught, so other exceptions from the parse reach the caller.
     */
    public static boolean isValid(String format, String value)
    {
        try
        {
            toDate(value, format);

            return true;
        }catch (ParseException ex)
        {
        }
        return false;
    }

    public static int getYear()
    {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR);
    }

    /**
     * Year of the given instant on a GregorianCalendar in the default time zone.
     */
    public static int getYear(Date date){
        int result = 0;

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);


        result = cal.get(Calendar.YEAR);

        return result;
    }


    /**
     * Null in gives null out; otherwise the date is formatted with FORMAT_DISPLAY as it stands at
     * call time.
     */
    public static String toString(Date date)
    {
        return (date == null) ? null : dateFormat(date, FORMAT_DISPLAY);
    }

    public static String yyyyMMdd(Date date)
    {
        return (date == null) ? null : dateFormat(date, FORMAT_INTERNAL);
    }

    /**
     * Same result as yyyyMMdd(Date) applied to the calendar's current instant.
     */
    public static String yyyyMMdd(Calendar cal)
    {
        return (cal == null) ? null : dateFormat(cal.getTime(), FORMAT_INTERNAL);
    }

    public static String toString(Calendar cal)
    {
        return (cal == null) ? null : dateFormat(cal.getTime(), FORMAT_DISPLAY);
    }

    /**
     *  '-'이 붙어있는 경우고 존재하여도 무방하다. YYYYMMDD 포맷으로 변환한다.
     */
    public static Date toDate(String date) throws ParseException
    {
        // Passes the result of StringUtil.digitOnly to the strict two-argument toDate with
        // FORMAT_INTERNAL, so any ParseException comes from that parse.
        return toDate(StringUtil.digitOnly(date), FORMAT_INTERNAL);
    }

    /**
     * Strict parse: setLenient(false) makes out-of-range fields such as month 13 or February 30
     * throw ParseException instead of rolling over. parse(String) needs only a leading match, so
     * text after a complete date is ignored.
     */
    public static Date toDate(String date, String format) throws ParseException
    {
        Date d = null;
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        formatter.setLenient(false);

        d = formatter.parse(date);

        return d;
    }

    /**
     * Returns the date one month back and then one day forward inside that month; the time of day
     * is kept.
     */
    public static Date get1MonthAgo(Date date)
    {
        Calendar cal = new GregorianCalendar();

        cal.setTime(date);

        // add carries into the year, so January goes to December of the year before, and a day
        // past the new month's length is pulled back to its last day.
        cal.add(Calendar.MONTH, -1);
        // roll moves the day forward by one without touching month or year, wrapping the last day
        // to the first. Example: March 15 becomes February 15, then February 16; March 31 in a
        // leap year becomes February 29, then February 1.
        cal.roll(Calendar.DAY_OF_MONTH, true);

        return cal.getTime();
    }

    /**
     * @param date
     * @param diff ( + : 미래의 날짜  - : 과거의 날짜)
     * @return
     */
    public static Date addDays(Date date, int diff){
        // The instant is copied into a new calendar and a new Date is returned; diff may be
        // negative, and add carries across months and years.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        calendar.add(Calendar.DATE, diff);

        return calendar.getTime();
    }

    /**
     * Same instant moved to day 1 of its month; hours, minutes, seconds and milliseconds are kept.
     */
    public static Date getFistDateOfMonth(Date date){
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        calendar.set(Calendar.DAY_OF_MONTH, 1);


        return calendar.getTime();
    }

    public static Date getLastDateOfMonth(Date date){
        Calendar calendar = new GregorianCalendar();

        calendar.setTime(date);

        // getActualMaximum depends on the month and year held, so a February date in 2024 moves to
        // the 29th and one in 2023 to the 28th; the time of day is kept.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        return calendar.getTime();
    }

    /**
     * Start of the date's day, midnight in the default time zone.
     */
    public static Date clearTime(Date date)
    {
        Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTime(date);
        // The six-argument set leaves milliseconds as they were, so the next line clears them.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * 해당 날짜의 마지막 시간을 구한다.
     */
    public static Date lastTime(Date date){
        // Last millisecond of the date's day, 23:59:59.999, so a check against clearTime and this
        // value, both ends included, covers the whole day.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
            23,
            59,
            59
        );
        // Set on its own because the six-argument set does not touch milliseconds.
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

    /**
     * Same start-of-day value as clearTime, returned as a java.sql.Timestamp; with getBetweenTo it
     * gives inclusive bounds for one calendar day.
     */
    public static Timestamp getBetweenFrom(Date date)
    {
        Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTime(date);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return new Timestamp(calendar.getTimeInMillis());
    }

    /**
     * End of the day at 23:59:59.999 as a Timestamp, the upper bound that matches getBetweenFrom.
     */
    public static Timestamp getBetweenTo(Date date)
    {
        Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTime(date);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return new Timestamp(calendar.getTimeInMillis());
    }


    /**
     * 날짜 차이를 계산한다.
     * @param from 시작 날짜
     * @param to 비교 날짜
     * @param format from, to의 날짜 형식
     * @return long from - to 일수
     * @throws ParseException
     */
    public static long getDiffDays(String from, String to, String format) throws ParseException
    {
        // The formatter is lenient by default, so out-of-range fields roll over instead of
        // throwing.
        SimpleDateFormat s = new SimpleDateFormat(format);

        // from minus to in whole days, truncated toward zero: "20240310" and "20240301" with
        // "yyyyMMdd" give 9, and swapping them gives -9.
        return (s.parse(from).getTime() - s.parse(to).getTime()) / 86400000L;
    }

    /**
     * Lists every day from the start date through the end date, both ends included, as yyyyMMdd
     * strings in ascending order. If the start is after the end, one of the loops never runs and
     * the array is empty. The range in main, 1976-08-14 through 1977-09-17, yields 400 entries:
     * 140 in 1976 and 260 in 1977.
     */
    public static String[] getIncludedYYYYMMDD(
        int fromYear, int fromMonth, int fromDay,
        int toYear, int toMonth, int toDay)
        throws Exception
    {
        List list = new ArrayList();

        for (int nYear = fromYear; nYear <= toYear; nYear++)
        {
            // The first year starts at fromMonth and the last year stops at toMonth, while years
            // in between cover months 1 to 12; when fromYear equals toYear, both limits apply to
            // that one year.
            for (
                int nMonth = (nYear == fromYear ? fromMonth : 1),
                    nToMonth = (nYear == toYear ? toMonth : 12);
                nMonth <= nToMonth; nMonth++)
            {
                // Only the very first month starts at fromDay, and only the very last month ends
                // at toDay.
                int nDay = (nYear == fromYear && nMonth == fromMonth ? fromDay : 1);
                int nToDay;
                if (nYear == toYear && nMonth == toMonth)
                {
                    nToDay = toDay;
                }
                else
                {
                    // For every other month the last day comes from parsing the first of that
                    // month and passing it to getLastDateOfMonth, so February gets 28 or 29 days
                    // by year.
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(getLastDateOfMonth(new SimpleDateFormat(FORMAT_INTERNAL).parse(new StringBuffer()
                        .append(StringUtil.padl(new StringBuffer().append(nYear).toString(), 4, '0'))
                        .append(StringUtil.padl(new StringBuffer().append(nMonth).toString(), 2, '0'))
                        .append("01").toString())));
                    nToDay = calendar.get(Calendar.DAY_OF_MONTH);
                }

                for (; nDay <= nToDay; nDay++)
                {
                    list.add(new StringBuffer()
                        .append(StringUtil.padl(new StringBuffer().append(nYear).toString(), 4, '0'))
                        .append(StringUtil.padl(new StringBuffer().append(nMonth).toString(), 2, '0'))
                        .append(StringUtil.padl(new StringBuffer().append(nDay).toString(), 2, '0'))
                        .toString());
                }
            }
        }
        // toArray with a typed empty array returns a new String[] sized to the list.
        return (String[]) list.toArray(new String[0]);
    }

	/**
	 * Parses text such as "2024-03-15 PM 3:05:09", where a is the AM/PM marker in the default
	 * locale's wording and K is the hour from 0 to 11, so that example gives 15:05:09; the
	 * formatter is lenient.
	 */
	public static Date fromAspDate(String date) throws ParseException {
		SimpleDateFormat s = new SimpleDateFormat ("yyyy-MM-dd a K:mm:ss");
    	
    	return s.parse(date);
	}
	
	public static void main(String[] s)
		throws Exception
	{
		// Prints the 400 dates from 19760814 through 19770917, one per line.
		String p[] = DateUtil.getIncludedYYYYMMDD(1976, 8, 14, 1977, 9, 17);
		
		for (int i = 0; i < p.length; i++)
		{
			System.out.println(p[i]);
		}
	}

    // lunar month lengths per year from 1881; negative values are leap months
    public final static int[][] lunar = {
        {  29 , 30 , 29 , 30 , 29 , 30 , 30 , -29, 30 , 30 , 29 , 30 , 29  } ,//1881
        {  29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1882
        {  29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 30 , 0   } ,//1883
        {  30 , 29 , 29 , 30 , 29 , -29, 30 , 29 , 30 , 30 , 29 , 30 , 30  } ,//1884
        {  30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 0   } ,//1885
        {  30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1886
        {  30 , 30 , 29 , 30 , -29, 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30  } ,//1887
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1888
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1889
        {  29 , 30 , -29, 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30  } ,//1890
        {  29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1891
        {  29 , 29 , 30 , 29 , 29 , 30 , -29, 30 , 30 , 29 , 30 , 30 , 30  } ,//1892
        {  29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 0   } ,//1893
        {  29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 0   } ,//1894
        {  30 , 29 , 30 , 29 , 30 , -29, 29 , 30 , 29 , 30 , 29 , 30 , 29  } ,//1895
        {  30 , 30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1896
        {  29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1897
        {  30 , 29 , 30 , -29, 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29  } ,//1898
        {  30 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1899
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , -29, 30 , 30 , 29 , 30  } ,//1900
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 0   } ,//1901
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 0   } ,//1902
        {  29 , 30 , 29 , 30 , 29 , -29, 30 , 29 , 29 , 30 , 30 , 29 , 30  } ,//1903
        {  30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29 , 0   } ,//1904
        {  30 , 30 , 29 , 30 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1905
        {  29 , 30 , 30 , 29 , -30, 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30  } ,//1906
        {  29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1907
        {  30 , 29 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//1908
        {  29 , 30 , -29, 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 30  } ,//1909
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 0   } ,//1910
        {  30 , 29 , 30 , 29 , 29 , 30 , -29, 29 , 30 , 30 , 29 , 30 , 30  } ,//1911
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29 , 30 , 0   } ,//1912
        {  30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//1913
        {  30 , 30 , 29 , 30 , 30 , -29, 29 , 30 , 29 , 30 , 29 , 29 , 30  } ,//1914
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1915
        {  29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1916
        {  30 , 29 , -29, 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 29  } ,//1917
        {  30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 30 , 0   } ,//1918
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , -29, 30 , 30 , 29 , 30 , 30  } ,//1919
        {  29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1920
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 0   } ,//1921
        {  30 , 29 , 30 , 30 , 29 , -29, 30 , 29 , 29 , 30 , 29 , 30 , 30  } ,//1922
        {  29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 0   } ,//1923
        {  30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 0   } ,//1924
        {  30 , 29 , 30 , 30 , -29, 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30  } ,//1925
        {  29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 0   } ,//1926
        {  30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1927
        {  29 , 30 , -29, 29 , 30 , 29 , 29 , 30 , 30 , 29 , 30 , 30 , 30  } ,//1928
        {  29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 0   } ,//1929
        {  29 , 30 , 30 , 29 , 29 , 30 , -29, 29 , 30 , 29 , 30 , 30 , 29  } ,//1930
        {  30 , 30 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1931
        {  30 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//1932
        {  29 , 30 , 30 , 29 , 30 , -30, 29 , 30 , 29 , 30 , 29 , 29 , 30  } ,//1933
        {  29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1934
        {  29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 0   } ,//1935
        {  30 , 29 , 29 , -30, 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29  } ,//1936
        {  30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 0   } ,//1937
        {  30 , 30 , 29 , 29 , 30 , 29 , 29 , -30, 29 , 30 , 30 , 29 , 30  } ,//1938
        {  30 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1939
        {  30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1940
        {  30 , 30 , 29 , 30 , 30 , 29 , -30, 29 , 29 , 30 , 29 , 30 , 29  } ,//1941
        {  30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 29 , 30 , 0   } ,//1942
        {  29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//1943
        {  29 , 29 , 30 , 29 , -30, 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30  } ,//1944
        {  29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 30 , 0   } ,//1945
        {  30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//1946
        {  30 , 30 , -29, 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30  } ,//1947
        {  30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1948
        {  30 , 30 , 29 , 30 , 29 , 30 , 29 , -29, 30 , 29 , 30 , 29 , 30  } ,//1949
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1950
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1951
        {  29 , 30 , 29 , 30 , 29 , -30, 30 , 29 , 30 , 29 , 30 , 29 , 30  } ,//1952
        {  29 , 30 , 29 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1953
        {  29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1954
        {  30 , 29 , 29 , -30, 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30  } ,//1955
        {  29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 0   } ,//1956
        {  30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , -29, 30 , 29 , 30 , 30  } ,//1957
        {  29 , 30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1958
        {  29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1959
        {  30 , 29 , 30 , 29 , 30 , 30 , -29, 30 , 29 , 30 , 29 , 30 , 29  } ,//1960
        {  30 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1961
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 0   } ,//1962
        {  30 , 29 , 30 , 29 , -29, 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29  } ,//1963
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 0   } ,//1964
        {  29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29 , 0   } ,//1965
        {  30 , 30 , 30 , -29, 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29  } ,//1966
        {  30 , 30 , 29 , 30 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//1967
        {  29 , 30 , 30 , 29 , 30 , 29 , 30 , -29, 30 , 29 , 30 , 29 , 30  } ,//1968
        {  29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 29 , 29 , 0   } ,//1969
        {  30 , 29 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//1970
        {  29 , 30 , 29 , 29 , 30 , -29, 30 , 29 , 30 , 30 , 30 , 29 , 30  } ,//1971
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 0   } ,//1972
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 30 , 29 , 0   } ,//1973
        {  30 , 30 , 29 , 30 , -29, 29 , 30 , 29 , 29 , 30 , 30 , 29 , 30  } ,//1974
        {  30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//1975
        {  30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , -29, 30 , 29 , 29 , 30  } ,//1976
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 0   } ,//1977
        {  30 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//1978
        {  30 , 29 , 29 , 30 , 29 , 30 , -30, 29 , 30 , 30 , 29 , 30 , 29  } ,//1979
        {  30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1980
        {  29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1981
        {  30 , 29 , 30 , 29 , -29, 30 , 29 , 29 , 30 , 30 , 29 , 30 , 30  } ,//1982
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 0   } ,//1983
        {  30 , 29 , 30 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , -29, 30 , 30  } ,//1984
        {  29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//1985
        {  29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 0   } ,//1986
        {  30 , 29 , 30 , 30 , 29 , 30 , -29, 30 , 30 , 29 , 30 , 29 , 30  } ,//1987
        {  29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 0   } ,//1988
        {  30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//1989
        {  29 , 30 , 29 , 29 , 30 , -29, 29 , 30 , 29 , 30 , 30 , 30 , 30  } ,//1990
        {  29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 0   } ,//1991
        {  29 , 30 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 0   } ,//1992
        {  29 , 30 , 30 , -29, 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29  } ,//1993
        {  30 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//1994
        {  29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , -29, 30 , 29 , 29 , 30  } ,//1995
        {  29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//1996
        {  29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 0   } ,//1997
        {  30 , 29 , 29 , 30 , 29 , -29, 30 , 30 , 29 , 30 , 30 , 30 , 29  } ,//1998
        {  30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 0   } ,//1999
        {  30 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 0   } ,//2000
        {  30 , 30 , 30 , 29 , -29, 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30  } ,//2001
        {  30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 0   } ,//2002
        {  30 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//2003
        {  29 , 30 , -29, 30 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 29 , 30  } ,//2004
        {  29 , 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//2005
        {  29 , 29 , 30 , 29 , 30 , 29 , 30 , -29, 30 , 30 , 29 , 30 , 30  } ,//2006
        {  29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 30 , 0   } ,//2007
        {  30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//2008
        {  30 , 30 , 29 , 29 , 30 , -29, 29 , 30 , 29 , 30 , 29 , 30 , 30  } ,//2009
        {  30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//2010
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 0   } ,//2011
        {  30 , 29 , 30 , -30, 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29  } ,//2012
        {  30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//2013
        {  29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , -29, 30 , 29 , 30  } ,//2014
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 30 , 30 , 0   } ,//2015
        {  29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//2016
        {  30 , 29 , 29 , 30 , 29 , -29, 30 , 29 , 30 , 29 , 30 , 30 , 30  } ,//2017
        {  29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 0   } ,//2018
        {  30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//2019
        {  30 , 29 , 30 , 30 , -29, 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30  } ,//2020
        {  29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//2021
        {  30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 0   } ,//2022
        {  29 , 30 , -29, 30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30  } ,//2023
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 0   } ,//2024
        {  30 , 29 , 30 , 29 , 29 , 30 , -29, 30 , 29 , 30 , 30 , 30 , 29  } ,//2025
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 0   } ,//2026
        {  29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 30 , 0   } ,//2027
        {  29 , 30 , 30 , 29 , 30 , -29, 29 , 30 , 29 , 29 , 30 , 30 , 29  } ,//2028
        {  30 , 30 , 29 , 30 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 0   } ,//2029
        {  29 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//2030
        {  30 , 29 , 30 , -29, 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29  } ,//2031
        {  30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//2032
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , -29, 30 , 30 , 30 , 29 , 30  } ,//2033
        {  29 , 30 , 29 , 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 0   } ,//2034
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29 , 30 , 0   } ,//2035
        {  30 , 30 , 29 , 30 , 29 , 29 , -30, 29 , 29 , 30 , 29 , 30 , 30  } ,//2036
        {  30 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//2037
        {  30 , 30 , 29 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 30 , 29 , 0   } ,//2038
        {  30 , 30 , 29 , 30 , 30 , -29, 30 , 29 , 30 , 29 , 30 , 29 , 29  } ,//2039
        {  30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 0   } ,//2040
        {  30 , 29 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 0   } ,//2041
        {  29 , 30 , -29, 29 , 30 , 29 , 30 , 29 , 30 , 30 , 30 , 29 , 30  } ,//2042
        {  29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 30 , 29 , 30 , 30 , 0   } ,//2043
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , -29, 30 , 29 , 30 , 30 , 30  } ,//2044
        {  30 , 29 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 30 , 0   } ,//2045
        {  30 , 29 , 30 , 30 , 29 , 29 , 30 , 29 , 29 , 30 , 29 , 30 , 0   } ,//2046
        {  30 , 29 , 30 , 30 , 29 , -30, 29 , 30 , 29 , 29 , 30 , 29 , 30  } ,//2047
        {  29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 30 , 29 , 29 , 0   } ,//2048
        {  30 , 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29 , 30 , 29 , 0   } ,//2049
        {  30 , 29 , 29 , -30, 29 , 30 , 29 , 30 , 30 , 29 , 30 , 30 , 29  } ,//2050
     };

}
