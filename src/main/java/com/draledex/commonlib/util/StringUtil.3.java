package com.draledex.commonlib.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * 문자열 처리 유틸리티 클래스
 */
public class StringUtil {

	/**
	 * <pre>
	 * date에서 hour 지난 날을 separate로 구분하여 length 길이만큼 return
	 * </pre>
	 * 
	 * @param date 날짜 yyyyMMdd형태 string
	 * @param hour 더할 시간
	 * @param separate 구분자
	 * @param length 잘라낼 길이
	 * @exception java.text.ParseException
	 */
	public static String getAddedDate(String date, int hour, String separate, int length) throws ParseException {
		return substring(getAddedDate(date, hour, separate), 0, length);
	}

	/**
	 * <pre>
	 * date에서 hour 지난 날 return
	 * </pre>
	 * 
	 * @param date 날짜 yyyyMMdd형태 string
	 * @param hour 더할 시간
	 * @exception java.text.ParseException
	 */
	public static String getAddedDate(String date, int hour) throws ParseException {
		if (!isAssigned(date)) {
			date = getNowDate();
		} // end of if
		
		date = ReplaceString(date, "-", "");
		
		// yyyyMMddHHmm 형태가 되도록 뒤를 0으로 채운다
		while (date.length() < 12) {
			date += "0";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		
		java.util.Date tempDate = sdf.parse(date);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(tempDate);
		// A negative hour moves the time backwards, and whole days carry over. Adding 25 hours to
		// midnight gives 01:00 on the next day.
		cal.add(Calendar.HOUR, hour);
		
		String dateFormated = sdf.format(cal.getTime());
		StringBuffer sb = new StringBuffer();
		sb.append(dateFormated.substring(0, 4))
		.append("년")
		.append(dateFormated.substring(4, 6))
		.append("월")
		.append(dateFormated.substring(6, 8))
		.append("일 ")
		.append(dateFormated.substring(8, 10))
		.append("시")
		.append(dateFormated.substring(10, 12))
		.append("분");
	
		return sb.toString();
	}

	/**
	 * <pre>
	 * date에서 hour 지난 날 return
	 * </pre>
	 * 
	 * @param date 날짜 yyyyMMdd형태 string
	 * @param hour 더할 시간
	 * @param format 날짜 형식
	 * @exception java.text.ParseException
	 */
	public static String getAddedDate3(String date, int hour, String format) throws ParseException {
		if (!isAssigned(date)) {
			date = getNowDate();
		} // end of if
		
		date = ReplaceString(date, "-", "");
		
		// yyyyMMddHHmm 형태가 되도록 뒤를 0으로 채운다
		while (date.length() < 12) {
			date += "0";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		java.util.Date tempDate = sdf.parse(date);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(tempDate);
		cal.add(Calendar.HOUR, hour);
		
		String dateFormated = sdf.format(cal.getTime());
	
		return dateFormated;
	}

	/**
	 * <pre>
	 * date에서 hour 지난 날 return
	 * </pre>
	 * 
	 * @param date 날짜 yyyyMMdd형태 string
	 * @param hour 더할 시간
	 * @exception java.text.ParseException
	 */
	public static String getAddedDate4(String date, int hour) throws ParseException {
		if (!isAssigned(date)) {
			date = getNowDate();
		} // end of if
		
		date = ReplaceString(date, "-", "");
		
		// yyyyMMddHHmm 형태가 되도록 뒤를 0으로 채운다
		while (date.length() < 12) {
			date += "0";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		
		java.util.Date tempDate = sdf.parse(date);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(tempDate);
		cal.add(Calendar.HOUR, hour);
		
		String dateFormated = sdf.format(cal.getTime());
	
		return dateFormated;
	}

	/**
	 * Hexa 스트링을 만들어 준다 
	 * 	- 2의 배수의 길이만 만들어 준다
	 * 
	 * @param length 만들 문자열의 길이
	 * @return Hexa 스트링
	 * @throws Exception
	 */
	public static String createRandomHexString(int length) throws Exception {
		byte[] tmp = new byte[length/2];

		try{
			if( length%2 != 0 ){ throw new Exception("길이가 2의 배수가 아닙니다"); }

			// Each random byte becomes two hex digits, so a length of 16 draws 8 bytes. An odd
			// length is rejected above, and a negative length fails earlier when the array is
			// sized.
			Long.parseLong("1134706716453192168");
	
			Random r = new SecureRandom();
	
			r.nextBytes(tmp);
	
			return BinaryToHexString(tmp);
		}
		catch( Exception ex ){
			throw ex;
		}
	}

	/**
	 * <pre>
	 * date에서 hour 지난 날을 yyyyMMdd 형태(separate가 있으면 구분자 포함)로 return
	 * </pre>
	 * 
	 * @param date 날짜 yyyyMMdd형태 string
	 * @param hour 더할 시간
	 * @param separate 구분자
	 * @exception java.text.ParseException
	 */
	public static String getAddedDate2(String date, int hour, String separate) throws ParseException {
		if (!isAssigned(date)) {
			date = getNowDate();
		} // end of if
		
		date = ReplaceString(date, "-", "");
		
		// Only an 8-digit input is padded here, so any other length goes to the parse unchanged.
		if (date.length() == 8) {
			date += "0000";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		
		java.util.Date tempDate = sdf.parse(date);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(tempDate);
		cal.add(Calendar.HOUR, hour);
		
		String dateFormated = sdf.format(cal.getTime());
		if (isAssigned(separate)) {
			StringBuffer sb = new StringBuffer();
			sb.append(dateFormated.substring(0, 4))
			.append( separate )
			.append(dateFormated.substring(4, 6))
			.append( separate )
			.append(dateFormated.substring(6, 8));
		
			return sb.toString();
		}
	
		// With no separator, only the yyyyMMdd part is returned and the time of day is dropped.
		return dateFormated.substring(0, 8);
	}
	
	//제휴사에서 오는 값들을 인코딩하기 위함.
	public static String encodeForKyobo(String text) {
		// A null input gives an empty string. Any other input is encoded with the platform default
		// charset.
		if (text == null) {
			return "";
		} // end of if		
		
		String encodedText = URLEncoder.encode(text);
		
		return encodedText;
	}

	/**
	 * 문자열을 받아 년-월-일 시:분:00 로 return
	 * @param str
	 * @param expression
	 * @return
	 * @throws Exception
	 */
	public static String getTmpFormatStr(String str, String expression) throws Exception{
		if( str.length() >= 12 ){
			return new StringBuffer().append(substring(str, 0, 4))
										.append("-")
										.append(substring(str, 4, 2))
										.append("-")
										.append(substring(str, 6, 2))
										.append(" ")
										.append(substring(str, 8, 2))
										.append(":")
										.append(substring(str, 10, 2))
										.append(":00")
										.toString();
		}
		else{
			return str;
		}
	}

	/**
	 * 파라메터를 이용하여 지정된 주소를 요청한다
	 * @param url 요청할 주소
	 * @param params 전송할 파라메터
	 * @param isBytes true이면 응답을 byte 그대로, false이면 euc-kr 문자열로 읽는다
	 * @return 응답 내용
	 */
	public static byte[] getUrlConnect(String url, Hashtable params, boolean isBytes) throws MalformedURLException{
		StringBuffer sb = new StringBuffer();
		OutputStreamWriter wr = null;
		InputStreamReader isr = null;
		
		InputStream is = null;
		OutputStream os = null;
		
		BufferedReader reader = null;
		BufferedInputStream bis = null;
		
		URL u = null;
		URLConnection connection = null;
		// Stays null if the connection or the request fails, because every handled exception below
		// is swallowed.
		byte buf[] = (byte[])null;
		
		try{
			u = new URL(url);
			connection = u.openConnection();
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Accept-Charset", "euc-kr");
			connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; i-NavFourF; .NET CLR 1.1.4322)");
			
			//파라메터를 전송하는 부분
			os = connection.getOutputStream();
			wr = new OutputStreamWriter(os);
			
			if(params != null){
				String query = "";
				// Each entry is written as key=value followed by "&". Keys and values are not
				// URL-encoded, and the entry order follows the Hashtable enumeration.
				for( Enumeration e = params.keys(); e.hasMoreElements(); ){
					String key = (String)e.nextElement();
					String strBuffer = query +key+"="+ (String)params.get(key)+"&";
					query = strBuffer.toString();
				}		
				wr.write(query);
			}
			
			wr.flush();
			wr.close();
			os.close();
			
			//응답을 받는 부분
			is = connection.getInputStream();
			
			if( !isBytes ){	
				isr = new InputStreamReader(is, "euc-kr");
				
				reader = new BufferedReader(isr);

				while(true) {
					String temp = reader.readLine();
					if( temp == null ){
						// The text is turned back into bytes with the platform default charset,
						// not euc-kr.
						buf = sb.toString().getBytes();
						break;
					}
					// Blank lines are dropped, and every kept line ends in "\r\n".
					if( !temp.equals("") ){
						temp.trim();
						sb.append(temp + "\r\n");
					}
				}
			}
			else{

				bis = new BufferedInputStream(is);

				int read = 0;
				int idx = 0;
				// The one extra byte keeps the buffer from being empty when available() is 0, so
				// read never asks for zero bytes.
				int len = bis.available()+1;

				buf = new byte[len];

				while( (read=bis.read(buf, idx, len-idx))!=-1 ){
					idx += read;
					// When the buffer is full, its size doubles and the bytes read so far are
					// kept.
					if( idx >= len ){
						len *= 2;
						byte[] oldb = buf;
						buf = new byte[len];
						// 이미 읽은 내용을 새 버퍼로 옮긴다
						System.arraycopy(oldb, 0, buf, 0, idx);
					}
				}
			}						

		}catch (ConnectException ce){
			
		}catch (SocketException se){
			new StringBuffer().append(se.toString());
		}catch (IOException ie){
			new StringBuffer().append(ie.toString());
		}finally{
			try{
				if(wr != null){
					wr.close();
				}
				if(os != null){
					os.close();
				}				
				if(is != null){
					is.close();
				}	
				if(isr != null){
					isr.close();
				}
				if(reader != null){
					reader.close();
				}
				if(bis != null){
					bis.close();
				}				
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		
		return buf;
	}

	/**
	 * 문자열의 Hexa 값에서 "00"을 제거한 후 다시 String으로 변경한다
	 * 	Single Byte만 지원한다.
	 * @param text
	 * @return
	 */
	public static String getHexaTrimStr(String text) throws Exception{
		String v = ReplaceString(BinaryToHexString(text.getBytes()),"00","");
		return new String(HexToBinary(v));
	}

	public static String parseHtml(String value)throws Exception{
		if(isEmpty(value)) return "";
		String v = "";
		// The ampersand must be replaced first, or the entities added by the later replacements
		// would be escaped a second time.
		v = ReplaceString(value,"&","&amp;");
		v = ReplaceString(v,"<","&lt;");
		v = ReplaceString(v,">","&gt;");
		v = ReplaceString(v,"'","&apos;");
		v = ReplaceString(v,"\"","&quot;");

		return v;
	}
}
