package com.draledex.commonlib.util;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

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
		if(authDateTime.length()==0 || authDateTime.equals("") || authDateTime==null) {
			return false;
		}
		
		if (authDateTime.length() >= 10) {
			authDateTime = authDateTime.substring(0, 10);
		} else {
			StringUtil.padl(authDateTime, 10, '0');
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
	
}
