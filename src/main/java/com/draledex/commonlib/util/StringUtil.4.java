package com.draledex.commonlib.util;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

	/**
	 * 스크립트 escape한 스트링으로 변환
	 * 
	 * @param str
	 * @return
	 */
	public static String parseEscapeChar(String str) throws Exception {
		
		if(isEmpty(str)) 
			return "";
		
	    String writer = str;
	    
	    //필요한 부분 치환
    	String strRslt = "";
    	
    	strRslt = writer;
    	// & has to be replaced first; otherwise the & in the &lt; and &gt; produced below would be
    	// escaped again as &amp;lt;.
    	strRslt = ReplaceString(strRslt, "&", "&amp;");
    	strRslt = ReplaceString(strRslt, "<", "&lt;");
    	strRslt = ReplaceString(strRslt, ">", "&gt;");
    	// Quotes, both straight and curly, are removed rather than encoded, so parseHtmlReverse
    	// has no entity to restore them from.
    	strRslt = ReplaceString(strRslt, "”", "");
    	strRslt = ReplaceString(strRslt, "“", "");
    	strRslt = ReplaceString(strRslt, "‘", "");
    	strRslt = ReplaceString(strRslt, "’", "");
    	strRslt = ReplaceString(strRslt, "\"", "");
    	strRslt = ReplaceString(strRslt, "'", "");
    	
    	return strRslt;
	}

	/**
	 * escape된 스트링을 원래 문자로 복원
	 * 
	 * @see #parseEscapeChar
	 * @param str
	 * @return
	 */
	public static String parseHtmlReverse(String str) throws Exception {
		
		if(isEmpty(str)) 
			return "";
		
	    String writer = str;
	    
	    //필요한 부분 치환
    	String strRslt = "";
    	
    	strRslt = writer;
    	strRslt = ReplaceString(strRslt, "&amp;", "&");
    	strRslt = ReplaceString(strRslt, "&lt;", "<");
    	strRslt = ReplaceString(strRslt, "&gt;", ">");
    	strRslt = ReplaceString(strRslt, "&apos;", "'");
    	strRslt = ReplaceString(strRslt, "&quot;", "\"");
    	
    	return strRslt;
	}	
	
	/**
	 * 두 날짜를 비교하는 메소드
	 * ex) compareDateValue(eventDate, getNowDate()) > 0 ==> eventDate가 이전 날짜
	 * @param date1	String
	 * @param date2	String
	 * @return long	date2 - date1
	 */
	public static long compareDateValue(String date1, String date2){
		
		// Separators are stripped and the first 12 digits (yyyyMMddHHmm) are read as one number.
		// The result is a numeric difference, not minutes: 10:59 to 11:00 gives 41.
		String num1 = substring(ReplaceString(ReplaceString(ReplaceString(ReplaceString(date1, "-", ""), ":", ""), ".", ""), " ", ""), 0, 12);
		long lLen1 = Long.parseLong(num1);
		
		String num2 = substring(ReplaceString(ReplaceString(ReplaceString(ReplaceString(date2, "-", ""), ":", ""), ".", ""), " ", ""), 0, 12);
		// Only date2 gets an empty check; date1 goes straight to Long.parseLong.
		if (isEmpty(num2))
			return 0L;
		long lLen2 = Long.parseLong(num2);
	
		return lLen2 - lLen1;
	}
	    
	/**
	 * 두 날짜를 비교하는 메소드
	 * ex) compareDateResult(...) == true ==> 현재 경과된 시간
	 */
	public static boolean compareDateResult(String date1, String date2){
		// True when date2 is later than date1.
		if(compareDateValue(date1, date2) > 0){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Groups digits from the right. For "1234567", i=3 gives "1234,567" and i=6 splits the leading
	 * group again into "1,234,567". Null and strings under 4 characters come back unchanged.
	 */
	public static String getWon(String val){
		if(val == null)
			return val;
		if(val.length() < 4)
			return val;
		String rstVal = "";
		for(int i = 0; i < val.length(); i++){
			if(i > 0){
				if(i % 3 == 0){
					if(rstVal.indexOf(",") > 0){
						String[] arrVal = rstVal.split(",");
						if(arrVal[0].length() >= 4){	// 첫 자리 묶음이 4자리 이상이면 다시 나눈다
							String customVal = arrVal[0].substring(arrVal[0].length() - 3);
							String mainVal = arrVal[0].substring(0, arrVal[0].length() - 3);
							arrVal[0] = mainVal + "," + customVal;
							String temp = "";
							for(int j = 0; j < arrVal.length; j++){
								if(j == 0){
									temp = arrVal[j];
								} else {
									temp += "," + arrVal[j];
								}
							}
							rstVal = temp;
						}
						
					} else {
						String customVal = val.substring(val.length() - 3);
						String mainVal = val.substring(0, val.length() - 3);
						rstVal = mainVal + "," + customVal;
					}
				}
			}
		}
		return rstVal;
	}
	
	/**
	 * 원하는 문자열 사이 값만 가져오기 (항상 첫번째 에 검색된 Tag를 기준으로 처리) --> 이렇게 처리해야 중첩 태그 처리 가능 
	 * 파라미터로 넘긴 시작 태그의 닫힌 태그 위치를 찾아 시작부터 닫힌 태그 사이 값을 구함
	 * @param source   원본
	 * @param open_tag 시작 태그
	 * @param close_tag 종료 태그
	 * @param nested   true: source 에 중첩 태그가 있는경우 내부 태그를 숨길것인가 
	 */
	public static String substringBetween(final String source, final String open_tag, final String close_tag, boolean nested) {
		// Empty source is returned as is. Otherwise the result is null unless open_tag is found
		// and a matching close follows.
		String result = source;
		if(!AssignChecker.isEmpty(source)) {
			result = null;
			//첫번째 시작 위치와 끝위치를 구한다					      
			int start = source.indexOf(open_tag);
			int sp = start + open_tag.length();
			int count = 0;
			int end = source.length();
			if (start > -1) {
				int i = sp;
		        // With nested, every open_tag after the first must be closed before the outer
		        // close counts. For "a(b(c)d)e" this gives "b(c)d" when nested and "b(c" when not.
		        while (i < end) {
		        	if (source.startsWith(open_tag, i)) {
		        		count++;
		        		// Skipping the whole tag keeps its characters from being matched again as
		        		// part of another tag.
		        		i += open_tag.length();
		        	} else if (source.startsWith(close_tag, i)) {
		        		if (count > 0 && nested) {
		        			count--;
		        			i += close_tag.length();
		        		} else {
		        			result =source.substring(sp, i);
				            break;
		        		}
		        	} else {
		        		i++;
		        	}
		        }
			}
		}
		return result;
	}

	/**
	 * 원하는 문자열 사이 값만 가져오기 (항상 첫번째 에 검색된 Tag를 기준으로 처리) --> 이렇게 처리해야 중첩 태그 처리 가능 
	 * 파라미터로 넘긴 시작 태그의 닫힌 태그 위치를 찾아 시작부터 닫힌 태그 사이 값을 구함
	 * @param source   원본
	 * @param open_tag 시작 태그
	 * @param close_tag 종료 태그
	 * @param nested   true: source 에 중첩 태그가 있는경우 내부 태그를 숨길것인가 
	 */
	public static String substringBetween(final String source, final char open_tag, final char close_tag, boolean nested) {
		String result = source;
		if(!AssignChecker.isEmpty(source)) {
			result = null;
			//첫번째 시작 위치와 끝위치를 구한다					      
			int start = source.indexOf(open_tag);
			int sp = start + 1;
			int count = 0;
			int end = source.length();
			if (start > -1) {
		        for (int i = sp ; i < end; i++) {
		        	if (source.charAt(i) == open_tag) {
		        		count++;
		        	} else if (source.charAt(i) == close_tag) {
		        		if (count > 0 && nested) {
		        			count--;
		        		} else {
		        			result =source.substring(sp, i);
				            break;
		        		}
		        	}
		        }
			}
		}
		return result;
	}

	/**
	 * 주어진 분을 더한다. 
	 * @param nowd (yyyyMMddHHmm)
	 * @param sign + or -
	 * @param sep - or " " ...
	 * @return
	 * @throws ParseException
	 */
	public static String getAddedMinute(String nowd, int sign, String sep) throws ParseException {
		if (!isAssigned(nowd)) {
			nowd = getNowDate();
		}
		nowd = ReplaceString(nowd, "-", "");

		SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMddHHmm", Locale.KOREA );

		Date currentTime = formatter.parse( nowd );

		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		// sign is the number of minutes added, and a negative value subtracts.
		cal.add(Calendar.MINUTE, sign);

		String date = formatter.format(cal.getTime());

		// With a separator the result reads yyyy sep MM sep dd sep HH sep mm. Without one it stays
		// as 12 digits.
		if (isAssigned(sep)) {
			date = new StringBuffer(String.valueOf( date.substring( 0, 4 )))
					.append(sep).append( date.substring( 4, 6 )).append(sep).append( date.substring( 6, 8 ))
					.append(sep).append( date.substring( 8, 10 )).append(sep).append( date.substring( 10, 12 )).toString();
		}
		return date;
	}

	public static String getDateDot(String date){
		String rst = "";
		if (date == null) return rst;
		date = date.trim();

		// Only the first 8 characters are used. Shorter input gives "".
		if (date.length() >= 8) {
			rst = new StringBuffer(String.valueOf(date.substring(0, 4))).append(".").append(date.substring(4, 6)).append(".").append(date.substring(6, 8)).toString();
		}
		return rst;
	}

	public static String getPrice(String price){
		if (isEmpty(price)) {
			return "0";
		} else {
			// Integer.parseInt throws on non-digits or on values outside the int range.
			return getPrice(Integer.parseInt(price));
		}
	}

	public static String getPrice(int price){
		if(price == 0){
			return String.valueOf(price);
		}else{
			String estrt = "";
			byte[] str = String.valueOf(price).getBytes();
			int cnt = 0;

			// Walks the digits from the end and puts a comma before every third one, so 1234567
			// gives "1,234,567".
			for(int k = str.length; k > 0; k--){
				char strtmp = (char)str[k - 1];

				if((cnt % 3 == 0) && (cnt > 0))
					estrt = new StringBuffer(",").append(estrt).toString();
				estrt = new StringBuffer(String.valueOf(strtmp)).append(estrt).toString();
				cnt++;
			}
			return estrt;
		}
	}
	private static int _HexCharToInt(byte b) {
		if (b >= 'A' && b <= 'F')
			return b - 'A' + 10;
		if (b >= '0' && b <= '9')
			return b - '0' ;
		if (b >= 'a' && b <= 'f')
			return b - 'a' + 10;

		// Any byte that is not a hex digit maps to -1.
		return -1;

	}

	public static boolean isWhiteSpace(char c) {
		// Tab is not treated as white space.
		return (c == ' ' || c == '\r' || c == '\n');
	}

	public static String str(String str) {
		return str == null ? "" : str;
	}
}
