package com.mileno.B2BLib.ebook0010.common;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 날짜 관련 클래스
 * 
 */
public class DateUtil {
    /**
     * datetime의 형식 차이를 초 단위로 반환 
     */
    public static final int DIFF_DATE_TIME_SECOND   = 0;
    /**
     * datetime의 형식 차이를 분 단위로 반환 
     */
    public static final int DIFF_DATE_TIME_MINUTE   = 1;
    /**
     * datetime의 형식 차이를 시간 단위로 반환 
     */
    public static final int DIFF_DATE_TIME_HOUR     = 2;
    /**
     * datetime의 형식 차이를 일 단위로 반환 
     */
    public static final int DIFF_DATE_TIME_DAY      = 3;
    /**
     * datetime의 형식 차이를 주 단위로 반환 
     */
    public static final int DIFF_DATE_TIME_WEEK     = 4;
    /**
     * datetime의 형식 차이를 개월 단위로 반환 
     */
    public static final int DIFF_DATE_TIME_MONTH    = 5;
    /**
     * datetime의 형식 차이를 년 단위로 반환 
     */
    public static final int DIFF_DATE_TIME_YEAR     = 6;
    
    /**
     * One shared formatter serves every parse and print here. Joda formatters are immutable, so a
     * static instance can be reused. The pattern uses HH (24-hour), e.g. "2015-03-07 14:05:09".
     */
    private static final DateTimeFormatter DEFAULT_FORMATTER = 
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private DateUtil() {
    }

    /**
     * 시간을 String형태로 Dateime객체로 변환 
     * @param formattedString ("yyyy-MM-dd HH:mm:ss")
     * @return formattedString이 형식에 맞지 않거나 빈문자열인경우null반환
     */
    public static DateTime toDateTime(String formattedString) {
        DateTime result = null;
        
        // Null or empty input returns null without trying to parse.
        if (StringUtil.isEmpty(formattedString)) {
            return result;
        }
        
        // Any parse failure leaves result null instead of throwing, so callers must check for
        // null.
        try {
            result = DEFAULT_FORMATTER.parseDateTime(formattedString);
        }
        catch (Exception e) {
        }
        
        return result;
    }
    
    /**
     * {@link DateTimeFormat}객체를 사용하여 String으로 변환
     * @param datetime DateTime
     * @return 파라메터에 맞춰 변환된 String
     */
    public static String toFormattedString(DateTime datetime) {
        return DEFAULT_FORMATTER.print(datetime);        
    }
    
    /**
     * {@link DateTimeFormatter}객체를 사용하여 String으로 변환 
     * @param formatter DateTimeFormatter
     * @param formattedString String ("yyyy-MM-dd HH:mm:ss")
     * @return String, formattedString이 형식에 맞지 않거나 빈문자열인경우 빈문자열 반환
     */
    public static String toFormattedString(
            DateTimeFormatter formatter, String formattedString) {
        DateTime datetime = toDateTime(formattedString);
        return null == datetime ? "" : formatter.print(datetime);
    }
    
    /**
     * 현재시간 반환 
     * @return ("yyyy-MM-dd HH:mm:ss")
     */
    public static String now() {
        // Uses the same pattern as toDateTime, so the result can be parsed back.
        return toFormattedString(new DateTime());
    }
    
    /**
     * 현재시간이후인지 여부 확인
     * 
     * @param formattedString
     *            ("yyyy-MM-dd HH:mm:ss")
     * @return true = 현재시간이후, false = 현재시간과 같거나 이전
     */
    public static boolean isAfterNow(String formattedString) {
        return toDateTime(formattedString).isAfterNow();
    }
    
    /**
     * 두 시간 간의 차이값 반환
     * @param formattedString 현재시간과 비교할 시간 (formattedString) ("yyyy-MM-dd HH:mm:ss")
     * @return int[] 0=단위시간종류 1=차이값
     */
    public static int[] diffDateTime(String formattedString) {
        // Empty or unparsable input yields zero seconds: {DIFF_DATE_TIME_SECOND, 0}.
        if (StringUtil.isEmpty(formattedString) || null == toDateTime(formattedString)) {
            return new int[] { 0, 0 };
        }
        
        Period period = null;
        // The earlier time is always passed first, so every period field is non-negative and the
        // result gives no sign of past or future.
        if (isAfterNow(formattedString)) {
            period = new Period(new DateTime(), toDateTime(formattedString));
        }
        else {
            period = new Period(toDateTime(formattedString), new DateTime());
        }
        
        // Checks run from the largest unit down and return only the first non-zero field, dropping
        // smaller remainders. For example, 1 month 10 days gives {DIFF_DATE_TIME_MONTH, 1}, and 10
        // days gives {DIFF_DATE_TIME_WEEK, 1}.
        if (0 != period.getYears()) {
            return new int[]{ DIFF_DATE_TIME_YEAR, period.getYears() };
        }
        
        if (0 != period.getMonths()) {
            return new int[]{ DIFF_DATE_TIME_MONTH, period.getMonths() };
        }
        
        if (0 != period.getWeeks()) {
            return new int[]{ DIFF_DATE_TIME_WEEK, period.getWeeks() };
        }
        
        if (0 != period.getDays()) {
            return new int[]{ DIFF_DATE_TIME_DAY, period.getDays() };
        }
        
        if (0 != period.getHours()) {
            return new int[]{ DIFF_DATE_TIME_HOUR, period.getHours() };
        }
        
        if (0 != period.getMinutes()) {
            return new int[]{ DIFF_DATE_TIME_MINUTE, period.getMinutes() };
        }
        
        // Less than a minute falls through to seconds. This can be 0, and milliseconds are
        // ignored.
        return new int[]{ DIFF_DATE_TIME_SECOND, period.getSeconds() };
    }
}
