package com.draledex.commonlib.util;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 문자열 처리 유틸리티 클래스
 */
public class StringUtil {
	static SimpleDateFormat sdf;

	public static void main(String[] args) {
		System.out.println(compare("abcde", "c de", 3));
	}
	
	/** n-grarm 매칭 수를 구한다.
	 * 기본값은 6-gram으로 구한다.
	 */
	public static int ngram(String strOrg, String strTgt) {
		return ngram(strOrg, strTgt, 6);
	}
	
	/**n-gram 매칭 수를 구한다.
	 *  strOrg - strOrg.length가 n길이 이상이어야 한다.
	 * @param strOrg : The string to consider the origin 
	 * @param strTgt : The string to check the contents of strOrg
	 * @param n : gram 길이
	 */
	public static int ngram(String strOrg, String strTgt, int n) {
		String str1 = strOrg.replaceAll("[\\u0000-\\u001f\\s]", "");
		String str2 = strTgt.replaceAll("[\\u0000-\\u001f\\s]", "");
		int len1 = str1.length(); //len1 >= n
		int len2 = str2.length();
		
		int matchCount = 0;
		for (int i1=0; i1<=len1-n; i1++) {
			String subStr1 = str1.substring(i1, i1+n);
			for (int i2=0; i2<=len2-n; i2++) {
				if(subStr1.equals(str2.substring(i2, i2+n))) matchCount++;
			}
		}
		return matchCount;
	}
	
	/**n-grarm으로 두 문자열의 유사도를 매칭 수를 구한다.
	 * 기본값은 6-gram으로 구한다.
	 */
	public static double compare(String strOrg, String strTgt) {
		return compare(strOrg, strTgt, 6);
	}
	
	/**n-gram으로 두 문자열의 유사도를 매칭 수를 구한다.(0~1.00)
	 *  strOrg - strOrg.length가 n길이 이상이어야 한다.
	 * @param strOrg : The string to consider the origin 
	 * @param strTgt : The string to check the contents of strOrg
	 * @param n : gram 길이
	 */
	public static double compare(String strOrg, String strTgt, int n) {
		String str1 = strOrg.replaceAll("[\\u0000-\\u001f\\s]", "");
		String str2 = strTgt.replaceAll("[\\u0000-\\u001f\\s]", "");
		int len1 = str1.length(); //len1 >= n
		int len2 = str2.length();
		
		int matchCount = 0;
		int totCount = 0;
		for (int i1=0; i1<=len1-n; i1++) {
			String subStr1 = str1.substring(i1, i1+n);
			for (int i2=0; i2<=len2-n; i2++) {
				totCount++;
				if(subStr1.equals(str2.substring(i2, i2+n))) matchCount++;
			}
		}
		return matchCount/(double)totCount;
	}
	
	// 널이면 빈 스트링을 리턴
	public static String getEmptyIfNull(String str) {
		return str==null?"":(str.trim().length()<=0?"":str);
	}
	
	// 널이면 default로 치환
	public static String getEmptyIfNull(String str, String def) {
		String result = getEmptyIfNull(str);
		return result.equals("")?def.trim():result;
	}	

	public static boolean isAssigned(String param) {
		return param!=null && !param.trim().equals("")?true:false;
	}	


//   문자열을 Hex문자열로 변환 

    public static String PrintHexa(String buffer) {
		String hbuf = new String("");
    	try {
			byte[] bbuffer = buffer.getBytes("8859_1");
			for (int i = 0; i < bbuffer.length; i++) {
			    hbuf = hbuf+byteToHex(bbuffer[i])+" ";
		    }
    	} catch (UnsupportedEncodingException uee) {
    	}
		return hbuf;
    }

    /**
     * 쿼리스트링에서 keyName에 해당하는 값을 가져온다.
     * @param queryString は /doBoard.do?name=aaa&pageSize=10 같은 쿼리문자열 
     * @param keyName は pageSize 같은 키명 
     */
    public static String getPropertyValue(String queryString, String keyName) {
    	String strVal = "";
    	if (StringUtil.isAssigned(queryString) && StringUtil.isAssigned(keyName)) {
    		int idx1 = queryString.indexOf(keyName);
			if (idx1==-1) return strVal;
			int idx2 = queryString.indexOf("=", idx1+keyName.length());
			if (idx2==-1) return strVal;
			strVal = queryString.substring(idx2+1);
			int idx3 = strVal.indexOf("&");
			if (idx3==-1) {
				strVal = strVal.trim();
			} else {
				strVal = strVal.substring(0, idx3);
			}
    	}
		
    	return strVal;
    }
    
	public static String byteToHex(byte b) {
	    char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	    char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
	    return new String(array);
	}

//      멀티바이트인 경우 8859_1로 decoding해 준다.
    public static String toAscii(String s) {
		if ((PrintHexa(s)).lastIndexOf("3f") >= 0) {
			s = toEng(s);
		}
		return s;
    }
    
//      8859_1로 decoding한 것을 EUC_KR로 변환한다.
    public static String toHan(String s) {
    	try {
    		s = new String (s.getBytes("8859_1"), "EUC_KR");
    	} catch (Exception e) {
    	}
		return s;
	}

//      EUC_KR로 decoding한 것을 8859_1로 변환한다.
	public static String toEng(String s) {
		try {
			s = new String (s.getBytes("EUC_KR"), "8859_1");
		} catch (Exception e) {
		}
    	return s;
	}

//      멀티바이트인 경우 EUC_KR로 decoding해 준다.
	public static String toMulti(String s) {
		if ((PrintHexa(s)).lastIndexOf("3f") >= 0) {
		    // 변환하지 않고 그대로 돌려준다.
		} else {
			s = toHan(s);
		}
		return s;
	}
	
//      문자열내에서 특정 문자열을 다른 문자열로 치환한다.
	public static String ReplaceString(String str, String pattern, String replace) {
		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();
		while ((e = str.indexOf(pattern, s)) >= 0) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e+pattern.length();
		}
		result.append(str.substring(s));
		return result.toString();
	}

	//yyyymmdd 형태의 문자열을 yyyy-mm-dd 으로
	public static String getDate(String str){
		String result = "";

		if( str == null )
			return result;
		
		str = str.trim();

		if( str.length() >= 8 ) {
			result = str.substring(0, 4) + "-"
				+ str.substring(4, 6) + "-"
				+ str.substring(6, 8);
		}
		return result;    	
	}

	//yyyymmdd 형태의 문자열을 해당 날짜로
	public static String getDate2(String str) throws ParseException {
		String result = "";

		if( str == null )
			return result;
		
		str = str.trim();

		if( str.length() == 8 ){
			DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			String day = new SimpleDateFormat("EEE").format(formatter.parse(str));
			result = str.substring(0, 4) + "년 "
					+ str.substring(4, 6) + "월 "
					+ str.substring(6, 8) + "일 " 
					+ day +"요일";
		}else if( str.length() == 11 ){
			result = str.substring(0, 4) + "년 "
					+ str.substring(4, 6) + "월 "
					+ str.substring(6, 8) + "주차 제"
					+ str.substring(8, 11) + "호";
		}
		
		return result;    	
	}
	
	//해당 수로 문자열을 자른다.
	public static String substring2(String str, int len) {
		String result = str;

		if( !isAssigned(str) )
			return "";
		
		byte[] b;	//모든 str 바이트 값
	
		b = str.getBytes();
		if( b.length <= len*2 )
			return result;
    
		result = new String( b, 0, len*2 );    
		result = result.substring( 0,  result.length()-1 ) + "...";    		
		return result;    	
	}
	
	//해당 수로 문자열을 자른다.
	public static String substring3(String str, int len) {
		String result = str;

		if( !isAssigned(str) )
			return "";
		
		byte[] b;	//모든 str 바이트 값
	
		b = str.getBytes();
		if( b.length <= len*2 )
			return result;
    
		result = new String( b, 0, len*2 );    
		result = result.substring( 0,  result.length()-1 );    		
		return result;    	
	}
    
	//selected 값 생성
	public static String getSelectedStr(Object obj1, Object obj2){
    	String result = "";
    	
    	if( obj1 != null && obj2 != null ){
    		if( obj1.equals(obj2) )
    			result = " selected ";
    	}
    	
    	return result;
	}

	//앞부분에 '0'을 추가한다.
	public static String padl(String pi_szString, int pi_nLength) {
		return padl(pi_szString, pi_nLength, '0');
	}

//  문자열을 자른다.
	 public static String getCutString(String p_str,String start,String end) {
		 return p_str.substring(p_str.indexOf(start) + start.length(),p_str.lastIndexOf(end));
	 }

//  문자열을 자른다.
	 public static String getCutLastString(String p_str,String start,String end) {
		 return p_str.substring(p_str.lastIndexOf(start) + start.length(),p_str.lastIndexOf(end));
	 }	 
	
//  문자열을 자른다(대소문자 구분 없음).
	public static String getCutStringIgnoreCase(String p_str,String start,String end) {

		String szStart = start.toLowerCase();
		String szEnd = end.toLowerCase();
		String szTmp = p_str.toLowerCase();
		int nStartIndex = szTmp.indexOf(szStart);
		int nEndIndex = szTmp.indexOf(szEnd);

		if(nStartIndex != -1 && nEndIndex != -1) {
			return p_str.substring(nStartIndex, nEndIndex + szEnd.length());
		} else {
			return "";
		}
	} 	 
	
	//String str 내에 Newline 태그 교체
	public static String getDescString(String str) {
		return ReplaceString(str, "\n", "<br>");
	}

	//구분자를 가지고 문자열 분리
	public static String[] getStringArr(String str, String delim){
		String[] result = null;

		if( !isAssigned(str) ){
			return result;    	
		}

		StringTokenizer st = new StringTokenizer(str, delim );
		result = new String[st.countTokens()];

		int idx = 0;
		while(st.hasMoreTokens()){
			String tmpStr = st.nextToken();
			result[idx++] = tmpStr.trim();
		}

		return result;
	}

	public static long getCurrentTimeInMillis(){
		return Calendar.getInstance().getTimeInMillis();
	}
	
	//시스템 날짜(yyyy-MM-dd)를 구한다.
	public static String getSysDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		return sdf.format(new Date());
	}
	
	//시스템 날짜(yyyy 년 MM 월 dd 일)를 구한다.
	public static String getSysDate2(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy 년 MM 월 dd 일");

		return sdf.format(new Date());
	}

	//시스템 날짜(yyyyMMdd)를 구한다.
	public static String getSysDate3(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		return sdf.format(new Date());
	}	
	
	//시스템 날짜(yyyy-MM-dd-HH-mm-ss)를 구한다.
	public static String getSysDate5(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

		return sdf.format(new Date());
	}
	
	//시스템 날짜(yyyy-MM-dd HH:mm:ss)를 구한다.
	public static String getSysDate6(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sdf.format(new Date());
	}
	
	//시스템 날짜(yyyy/MM/dd HH:mm:ss)를 구한다.
	public static String getSysDate7(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		return sdf.format(new Date());
	}
    
	//포멧에 따라 시스템 날짜를 구한다.
	public static String getFormatSysDate(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat(str);

		return sdf.format(new Date());
	}

//	SQL문의 ? 자리에 값을 채워 완성된 SQL문을 만든다.
	public static String makeSQLComplete(String szSQL, Vector vValue) {
		String szResult = "";
		int nIndex = 0;
		if (vValue == null){
			return szSQL;
		}
		
		StringTokenizer oToken = new StringTokenizer(szSQL, "?");
		StringBuffer sb = new StringBuffer();
		while (oToken.hasMoreElements()){
			String temp = oToken.nextToken();
			String szVal = "";
			if (nIndex < vValue.size()){
				szVal = (String)vValue.get(nIndex);
				szVal = "'" + StringUtil.ReplaceString(szVal, "'", "''") + "'";
			}
			
			sb.append(temp);
			sb.append(szVal);
			
			nIndex++;
		}
		szResult = sb.toString();
		return szResult;
	}
	
//	SQL문을 Log File에 기록한다.
	public static void logSQL(String szSQL, Vector previousValue) {
		String szLogSQL = makeSQLComplete(szSQL, previousValue);
		FileUtil.writeLog(szLogSQL);
	}
	
	//"국회" 뒤에 줄바꿈 태그를 넣는다.
	public static String getReqBoxNmList(Object obj1){
		String result = (String) obj1;
	
		result = StringUtil.ReplaceString( result, "국회", "국회<br>" );
		
		return result;    
	}

	//obj의 마지막 위치, 없으면 문자열 길이
	public static int getLastIndex(String str, String obj){

		if( str.lastIndexOf(obj)==-1 ){
			return str.length();
		} else {
			return str.lastIndexOf(obj);
		}
	}

//	기타 위원회 기관명 생성
	public static String getOtherCmtOrganNm(String cmtName){
		return new StringBuffer("[").append(cmtName).append("]").toString();
	}	
	
	/**
	 * currDate보다 예문이(현재)과거이면 TRUE
	 * authDateTime : 컨텐츠에 설정된 현재 시간
	 */
	public static boolean compareNowDate(String authDateTime) {
		//권한이 없음
		if(authDateTime==null || authDateTime.length()==0 || authDateTime.equals("")) {
			return false;
		}
		
		if (authDateTime.length() >= 10) {
			authDateTime = authDateTime.substring(0, 10);
		} else {
			authDateTime = StringUtil.padr(authDateTime, 10, (byte) '0');
		}	
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		//현재 시간이 더 크다
		if(Integer.parseInt(authDateTime) < Integer.parseInt(sdf.format(new Date()))) {
			return true;
		} else {//컨텐츠시간이 더 크다.
			return false;
		}

		
	}
	
	 public static String[] HANGUL_A = {"가", "까", "나", "다", "따",
	 "라", "마", "바", "빠", "사", "싸", "아", "자", "짜", "차", "카", "타", "파", "하"};

	/**
	* String 로 들어온 한글이나 영어에 대해 첫글자만 리턴.. 그룹화 시켜 보여 줄때 사용
	* @param str
	* @return str
	*/
	public static String getFirstLetter(String str) {
		String ret = str.trim();

		if (ret != null && ret.length() > 0) {
			char first = ret.charAt(0);
			int start = 44032;

			int idx = (first - start) / 588;

			if (idx >= 0 && idx <= 18) {
				return HANGUL_A[idx];
			}

			if (Character.isLetterOrDigit(first)) {
				return new Character(first).toString().toLowerCase(); 
			} else { 
				return "ETC"; 
			}
		} 

		return ""; 
	}
	
	public static int getRemainderHour(int dateVal)
	{
		String date1 = String.valueOf(dateVal);
		String date2 = new SimpleDateFormat("yyyyMMddHH").format(new Date());
		if (isAssigned(date1))
		{
			if (date1.length() > 10) date1 = date1.substring(0, 10);
			if (date2.length() > 10) date2 = date2.substring(0, 10);
			if (Integer.parseInt(date1.substring(0, 4)) > Integer.parseInt(date2.substring(0, 4)))
			{
				return -1;
			}
			int val1 = Integer.parseInt(date1.substring(4, 6)) * 30 * 24 + Integer.parseInt(date1.substring(6, 8)) * 24 + Integer.parseInt(date1.substring(8, 10));
			int val2 = Integer.parseInt(date2.substring(4, 6)) * 30 * 24 + Integer.parseInt(date2.substring(6, 8)) * 24 + Integer.parseInt(date2.substring(8, 10));
			int diff = val1 - val2;
			if (diff > 0)
			{
				return 1;
			}
			else if (diff == 0)
			{
				return 1;
			}
			else
			{
				return val2 - val1;
			}
		}
		else
		{
			return -1;
		}
	}
	
	public static String getJavaScriptMsg(String src)
	{
		return ReplaceString(src, "\n", "\\n");
	}
	
	public static String getNoScriptStr(String src)
	{
		while(true)
		{
			String tmp = getCutStringIgnoreCase(src, "<script", "</script>");
			if(tmp.equals("")) break;
			src = ReplaceString(src, tmp, "");
		}

		return src;
	}
	
	public static String getNoTagStr(String src)
	{
		src = ReplaceString(src, "<", "&lt;");	
		src = ReplaceString( src, ">", "&gt;" );
		src = ReplaceString( src, "\"", "&quot;" );
		return src;
	}
	
	public static String getFormatNumber(long price, String format, String translate)
	{
		DecimalFormat myformatter = new DecimalFormat(format);
		String result = myformatter.format(price);
		if( isAssigned( translate ) )
			result = ReplaceString( result, ",", translate );
		return result;
	}
	
	public static String getFormatNumber(String price, String format, String translate)
	{
		long priceLong = 0;
		try{
			priceLong = Long.parseLong( price );
		}catch(Exception e){}
		
		return getFormatNumber( priceLong, format, translate );
	}

	public static int getOnlyIntValue( String src )
	throws Exception
	{
		if (! isAssigned(src) ) return 0;

		return Integer.parseInt(src.substring(0, src.lastIndexOf('.')));
	}
	
	public static String getGraduDate( String src )
	{
		int month = Integer.parseInt( src.substring( 4, 6 ) );
		if( month <= 8 && month > 0 )
			return new StringBuffer().append( Integer.parseInt( src.substring( 0, 4) ) - 1 ).append( "학년도  전기 학위수여대상자" ).toString();
		else
			return new StringBuffer().append( Integer.parseInt( src.substring( 0, 4) ) - 1 ).append( "학년도  후기 학위수여대상자" ).toString();
	}

	public static int byteLength(String str)
	{
		if(str == null) return 0;
		return str.getBytes().length;
	}

	public static String[] slice(String str, int size)
	{
		if(str == null) return new String[0];
		
		byte[] bytes = str.getBytes();
		int len = (bytes.length - 1) / size + 1;
		String[] sarrs = new String[len];

		for(int i = 0; i < len; i++)
		{
			int last = i + 1 == len ? bytes.length - i * size : size;
			sarrs[i] = new String(bytes, i * size, last);
		}

		return sarrs;
	}

	public static String[] hslice(String str, int size, boolean deleteLf)
	{
		if(str == null) return new String[0];
		
		Vector v = new Vector();
		StringBuffer buf = new StringBuffer();
		int klen = 0;
		
		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			int clen = (ch > 0xff) ? 2 : 1;
			
			if((deleteLf && ch == '\n') || (klen + clen) > size)
			{
				v.add(buf.toString());

				buf.setLength(0);
				klen = 0;
			}

			if(deleteLf && (ch == '\r' || ch == '\n')) continue;
			buf.append(ch);
			klen += clen;
		}

		if(klen > 0) v.add(buf.toString());
		return (String[]) v.toArray(new String[v.size()]);
	}

	public static String[] toArray(Vector v)
	{
		String[] arrs = new String[v.size()];

		for(int i = 0; i < v.size(); i++)
			arrs[i] = (String) v.get(i);

		return arrs;
	}

	public static Vector toVector(String str)
	{
		Vector v = new Vector();
		int prev = 0, curr = 0;

		while(curr >= 0 && (curr = str.indexOf('\n', prev)) >= 0)
		{
			v.add(str.substring(prev, curr));
			prev = curr + 1;
		}

		v.add(str.substring(prev));
		return v;
	}

	public static String replace(String str, String src, String des)
	{
		if(str == null) return null;
		StringBuffer strBuf = new StringBuffer();
		int l = 0, r = 0;
		int offset = src.length();
		while((l = str.indexOf(src, r)) >= 0)
		{
			strBuf.append(str.substring(r, l));
			strBuf.append(des);
			r = l + offset;
		}
		strBuf.append(str.substring(r));
		return strBuf.toString();
	}

	public static String padl( String src, int max, char c )
	{
		if(src == null) src = "";
		StringBuffer buf = new StringBuffer();
		int min = Math.min(src.length(), max);
		buf.append(src.substring(0,min));
		for(int i = max - min; i > 0; i--)
			buf.insert(0, c);

		return buf.toString();
	}

	public static String padr( String src, int max, byte c )
	{
		byte[] bytes = new byte[max];
		Arrays.fill(bytes, c);
		if(src == null) return new String(bytes);

		byte[] sbytes = src.getBytes();
		System.arraycopy(sbytes, 0, bytes, 0, Math.min(sbytes.length, max));

		return new String(bytes);
	}

	public static String format(String fmt, int i)
	{
		return format(fmt, String.valueOf(i));
	}

	public static String format(String fmt, String str)
	{
		StringBuffer buf = new StringBuffer();
		int len = fmt.length();
		// the precision is kept from one '%' to the next
		int fmax = 0;

		for(int i = 0; i < len; i++)
		{
			char ch = fmt.charAt(i);
			if(ch != '%') {buf.append(fmt.charAt(i)); continue;}

			int fmin = i + 1;

			for(i = fmin; i < len; i++)
			{
				ch = fmt.charAt(i);
				if(Character.isDigit(ch)) continue;

				fmin = (fmin == i) ? 0 : Integer.parseInt(fmt.substring(fmin, i));
				break;
			}

			if(ch == '.')
			{
				fmax = i + 1;

				for(i = fmax; i < len; i++)
				{
					ch = fmt.charAt(i);
					if(Character.isDigit(ch)) continue;

					fmax = (fmax == i) ? 0 : Integer.parseInt(fmt.substring(fmax, i));
					break;
				}
			}

			String out;
			if(ch == 'd')
			{
				out = (str.length() < fmax) ? padl(str, fmax, '0') : str;
				if(fmin != 0) out = padl(out, fmin, ' ');
			}
			else if(ch == 's' && fmin != 0)
				out = padr(str, fmin, (byte) ' ');
			else
				out = str;

			buf.append(out);
		}

		return buf.toString();
	}

	public static int toInt(String src) {return toInt(src, 0);}
	public static String trim(String src) {return replace(src," ","");}
	
	public static int toInt(String str, int x)
	{
		if(str == null) return x;
		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if(Character.isDigit(ch)) buf.append(ch);
			if(ch == '.') break;
		}

		try
		{
			return Integer.parseInt(buf.toString());
		}
		catch(NumberFormatException ex)
		{
			return x;
		}
	}
	
	/** 정수인지를 체크한다. */
	public static boolean isNumber( String src )
	{
		try
		{
			Integer.parseInt(src);
			return true;
		}
		catch(NumberFormatException ex)
		{
			return false;
		}
	}	

	public static String subKind(String str)
	{
		int i = str.length() - 1;
		for(; i >= 0; i--)
			if(! Character.isDigit(str.charAt(i))) break;

		return str.substring(0, i + 1);
	}

	public static String substring(String str, int start, int size)
	{
		if(str == null) return null;
		byte[] sbytes = str.getBytes();
		byte[] bytes = new byte[Math.min(byteLength(str) - start, size)];
		System.arraycopy(sbytes, start, bytes, 0, bytes.length);
		return new String(bytes);
	}
	
	public static String hsubstring(String str, int start, int size)
	{
		if(str == null) return null;
		int len = Math.min(byteLength(str) - start, size);
		byte[] orig = (byte[]) null;
		try { orig = str.getBytes("KSC5601"); } catch(UnsupportedEncodingException ex) {}
		if (isWaist(orig, start)) start++;
		if (isWaist(orig, start + len)) len--;
		byte[] bytes = new byte[len];
		System.arraycopy(orig, start, bytes, 0, len);
		return new String(bytes);
	}


	public static String substring(String str, int start)
	{
		byte[] sbytes = str.getBytes();
		byte[] bytes = new byte[sbytes.length - start];
		System.arraycopy(sbytes, start, bytes, 0, bytes.length);

		return new String(bytes);
	}
	
	/** 특정문자를 삭제한다. */
	public static String deleteChar(String src, char toChar)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < src.length(); i++)
		{
			char ch = src.charAt(i);
			if(ch == toChar) continue;
			buf.append(ch);
		}

		return buf.toString();
	}

	public static String patch(HttpServletRequest req, String str)
	{
		if(str == null) return str;
		String server = req.getClass().getName();
		String charset = req.getCharacterEncoding();

		if(charset != null)
		{
			if(charset.toLowerCase().equals("utf-8"))
				return toNative(str);

			return str;
		}

		if(server.indexOf("org.apache") != -1) //apache
			return toNative(str);

		if(server.indexOf("com.caucho") != -1) //resin
			return toNative(str);

		if(server.indexOf("com.iplanet") != -1)//sunone
			return str;

		if("GET".equalsIgnoreCase(req.getMethod()))
			return toNative(str);

		return str;
	}
	
	
	public static String getParameter( String src,String token) throws Exception
	{
		try
		{
			int start = src.indexOf(token+"=");
			int end = 0;
			
			if( start < 0 )
			{
				start = 0;
			}
			else
			{
				start = start+(token.length()+1);
				end = src.indexOf("&",start);
				if( end < 0 ) end = src.length();
			}
			
			return src.substring(start, end);
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}
	
	public static String getParameter(HttpServletRequest req, String name)
	{
		return patch(req, req.getParameter(name));
	}

	public static String toNative(String str)
	{
		try {return new String(str.getBytes("8859_1"), "KSC5601");}
		catch(Exception ex) { return null; }
	}

	public static String toUnicode(String str)
	{
		try {return new String(str.getBytes("KSC5601"), "8859_1");}
		catch(Exception ex) { return null; }
	}

	public static String unicode(String str)
	{
		String str2 = null;
		try
		{
			str2 = new String(str.getBytes("KSC5601"));
			System.out.println("unicode " + str + " -> " + str2);
		}
		catch(Exception ex) {}
		return str2;
	}

	public static boolean assigned(String val)
	{
		return (val != null) && ! val.trim().equals("");
	}

	public static boolean isEmpty(String val)
	{
		return !assigned(val);
	}

	public static boolean isEmpty(String[] vals)
	{
		if((vals == null) || (vals.length == 0))
			return true;

		for(int i = 0; i < vals.length; i++)
			if(isEmpty(vals[i])) return true;

		return false;
	}

	public static void timeLog(String msg)
	{
		if(sdf == null) sdf = new SimpleDateFormat("hh:mm:ss");
		String date = sdf.format(new java.util.Date(System.currentTimeMillis()));
		System.out.println(date + ":" + msg);
	}

	public static String[] split(String delim, String text)
	{
		int prev = 0, curr = 0;
		if(text == null) return new String[0];
		char delimChar = delim.charAt(0);

		if(text.indexOf(delimChar) == -1 ||
		 (text.lastIndexOf(delimChar) == text.indexOf(delimChar) &&
		  text.lastIndexOf(delimChar) == text.length()))
		return new String[] {text};
		
		Vector v = new Vector();

		while((curr = text.indexOf(delim, prev)) != -1)
		{
			v.add(text.substring(prev,curr));
			prev = curr + delim.length();
		}

		String lastDelim = text.substring(prev);

		if(assigned(lastDelim)) v.add(lastDelim);
		return toArray(v);
	}

	public static String filter(String str)
	{
		if(str == null) return "";
		str = replace(str,"&","&amp;");
		str = replace(str,"\"","&quot;");
		str = replace(str,"<","&lt;");
		str = replace(str,">","&gt;");
		return str;
	}

	public static String getFileExt(String fileName)
	{
		if(fileName == null || fileName.length() < 1) return null;
		String ext = fileName.substring(fileName.length() - 3, fileName.length());
		if ("txt".equalsIgnoreCase(ext)) return "txt";    
		else if ("mp3".equalsIgnoreCase(ext)) return "mp3";
		else if ("hwp".equalsIgnoreCase(ext)) return "hwp";
		else if ("doc".equalsIgnoreCase(ext)) return "doc";
		else if ("ppt".equalsIgnoreCase(ext)) return "ppt";
		else if ("xls".equalsIgnoreCase(ext)) return "xls";
		else if ("pdf".equalsIgnoreCase(ext)) return "pdf";
		else if ("zip".equalsIgnoreCase(ext)) return "zip";
		else if ("mdb".equalsIgnoreCase(ext)) return "mdb";
		else if ("exe".equalsIgnoreCase(ext)) return "exe";
		else if ("gif".equalsIgnoreCase(ext)) return "img";
		else return "other";
	}

	public static String insertAnd(String src)
	{
		if(src == null) return src;
		StringBuffer target = new StringBuffer();
		StringTokenizer st = new StringTokenizer(src);
		while(st.hasMoreTokens())
		{
			target.append(st.nextToken());
			if(st.hasMoreTokens())
				target.append(" " + "and" + " ");
		}

		return target.toString();
	}

	public static String digitOnly(String src)
	{
		if(src == null) return null;
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < src.length(); i++)
		{
			char ch = src.charAt(i);
			if(Character.isDigit(ch)) buf.append(ch);
		}

		return buf.toString();
	}

	public static boolean isWhiteSpace(String src)
	{
		if(src == null) return true;
		if(src.length() == 0) return true;
		return isWhiteSpace(src.charAt(0));
	}

	public static boolean isWaist(byte[] str,int mark)
	{
		if(mark == 0) return false;
		int i;
		for(i=0;i<mark;i++){
			int h = str[i];			
			if (i + 1 < str.length) {
				int l = str[i + 1];
				if(-95 <= h && h <= -84 && -96 < l && l < -1)	//A1~AC|A1~FE
					i++;
				else if(-80 <= h && h <= -56 && -96 < l && l < -1)//B0~C8|A1~FE
					i++;
				else if(-54 <= h && h <= -3 && -96 < l && l < -1) //CA~FD|A1~FE
					i++;
			} else break;
		}

		if(i == mark) return false;
		return true;
	}

	public static String toString( Object o )
	throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bout);
		os.writeObject(o);
		os.close();
		bout.close();
		
		return bout.toString("8859_1");
	}

	public static Object toObject( String str )
	throws IOException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(str.getBytes("8859_1"));
		ObjectInputStream is = new ObjectInputStream(bin);
		Object o;
		
		try
		{
			o = is.readObject();
		}
		catch( ClassNotFoundException ex )
		{
			throw new IOException(ex.getMessage());
		}

		is.close();
		bin.close();
		return o;
	}
	
	public static char toChar( String src )
	{
		if( src == null || src.length() == 0 ) return (char)0;
		return src.charAt(0);
	}

	/**
	 * 앞쪽에 반복되는 ch 를 제거한 나머지 문자열을 리턴한다.
	 */
	public static String subStrChar( String src, char ch )
	{
		for( int i = 0; i < src.length(); i++ )
		{
			char cur_char = src.charAt(i);
			if( cur_char != ch ){
				String cur_str = src.substring(src.indexOf(cur_char),src.length());
				return cur_str;
			}
		}
		return "";
	}


	public static byte[] HexToBinary( String src ) throws Exception
	{
		return HexToBinary( src.getBytes() );
	}

	public static byte[] HexToBinary( byte[] src ) throws Exception
	{
		byte[] rslt = new byte[src.length/2];

		try
		{
			for( int i = 0; i < src.length/2; i++ )
			{
		 		rslt[i] = (byte)(	( _HexCharToInt(src[i*2]) << 4 )
		 					+ _HexCharToInt(src[i*2 + 1]) );
			}
		}
		catch( Exception ex )
		{
			throw ex;
		}

		return rslt;
	}

	public static byte[] BinaryToHex( byte[] src ) throws Exception
	{
		return BinaryToHexString( src ).getBytes();
	}

	public static String BinaryToHexString( byte[] src ) throws Exception
	{
		StringBuffer buf = new StringBuffer();

		try
		{
			int intVal;

			for( int i = 0; i < src.length; i++ )
			{
				intVal = src[i] & 0xff;

				if( intVal < 16 ) buf.append( "0" );

				buf.append( Integer.toHexString( intVal ).toUpperCase() );
			}
		}
		catch( Exception ex )
		{
			throw ex;
		}

		return buf.toString();
	}
	
	public static String getDelimStr( String src,String delim) throws Exception
	{
		try
		{
			int start = src.indexOf(delim+"=");
			int end = 0;
			
			if( start < 0 )
			{
				start = 0;
			}
			else
			{
				start = start+(delim.length()+1);
				end = src.indexOf("&",start);
				if( end < 0 ) end = src.length();
			}
			
			return src.substring(start, end);
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}
	
	public static void displayCalendar()
	{
		Calendar cal = Calendar.getInstance();
		System.out.print("오늘 : ");
		System.out.print(cal.get(Calendar.YEAR)+ "년 ");
		System.out.print((cal.get(Calendar.MONTH) +1)+ "월 ");
		System.out.println(cal.get(Calendar.DATE)+"일");
		System.out.println("이 달의 마지막 날의 날짜 : "+cal.getActualMaximum( Calendar.DAY_OF_MONTH ) );
	 System.out.println("\n 1(일) 2(월) 3(화) 4(수) 5(목) 6(금) 7(토)"  );
	 cal.set( Calendar.DATE, cal.getActualMaximum( Calendar.DAY_OF_MONTH ) );
	 System.out.println("이 달의 마지막 날의 요일 : "+cal.get(Calendar.DAY_OF_WEEK));
	 cal.set( Calendar.DATE , 1);
	 System.out.println("이 달의 첫번째 날의 요일 : "+ cal.get( Calendar.DAY_OF_WEEK ) );
		
	}
	/**
	 * 시스템현재시간을 yyyy-mm-dd-HH-mi 로 포맷하여 리턴한다..
	 */
	public static String getNowDate()
	{
		String rtnStr = "";
		
		Calendar cal = Calendar.getInstance();
		String year = String.valueOf( cal.get( Calendar.YEAR ) );
		String month = String.valueOf( cal.get( Calendar.MONTH ) + 1 );
		String day = String.valueOf( cal.get( Calendar.DATE ) );
		String hour = String.valueOf( cal.get( Calendar.HOUR_OF_DAY ) );
		String minute = String.valueOf( cal.get( Calendar.MINUTE ) );
		
		if( month.length() == 1 )
			month = new StringBuffer().append( "0" ).append( month ).toString();
		if( day.length() == 1 )
			day = new StringBuffer().append( "0" ).append( day ).toString();
		if( hour.length() == 1 )
			hour = new StringBuffer().append( "0" ).append( hour ).toString();
		if( minute.length() == 1 )
			minute = new StringBuffer().append( "0" ).append( minute ).toString();
		
		rtnStr = new StringBuffer().append( year ).append( "-" ).append(month ).append( "-" ).append(day ).append( "-" ).append( hour ).append( "-" ).append( minute ).toString();
		
		return rtnStr;
		
	}
	
	 /**
	  * 날자에 hour(시) 를 더한 값을 리턴한다..
	  *  nowDate -> yyyy-mm-dd-HH-mi 형식의 포맷된 날자 (없으면 현재날자)
	  *  hour -> 몇시간 후의 날자
	  *  format -> '-' 형태의 구분자가 필요한 경우.
	  */
	 public static String getAddedDate( String nowDate, int hour, String format ) throws ParseException
	 {
	   if( !StringUtil.isAssigned( nowDate ) ) nowDate = StringUtil.getNowDate();
	   
	   // 원본 날자 
	   nowDate = StringUtil.ReplaceString( nowDate, "-", "" );
	   SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
	   Date nowDateD = formatter.parse(nowDate);                                            
	   
	   Calendar calendar = Calendar.getInstance();
	   calendar.setTime( nowDateD );
	   calendar.add( Calendar.HOUR, hour );
	   
	   
	   String addedDate = formatter.format( calendar.getTime() );
	   if( StringUtil.isAssigned( format ) )
	   {
	     addedDate = new StringBuffer().append(addedDate.substring(0,4)).append( format ).append(addedDate.substring(4,6)).append( format ).append(addedDate.substring(6,8)).append( format ).append(addedDate.substring(8,10)).append( format ).append(addedDate.substring(10,12)).toString();
	   }
	   
	   return addedDate; 
	 }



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
