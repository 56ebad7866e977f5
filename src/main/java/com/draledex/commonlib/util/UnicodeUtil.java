package com.draledex.commonlib.util;

/*------------------------------------------------------------------------------
 * CLASS 설명
 * 유니코드를 문자로 변환한다.
 *------------------------------------------------------------------------------
 */
public class UnicodeUtil {
	public static String decode(String val){
		StringBuffer sb = new StringBuffer();

		while(true){
			int s = val.indexOf("\\u");
			
			if(s > -1){
				// Each escape is taken to have exactly four hex digits; a shorter or non-hex tail
				// throws from substring or parseInt.
				int e = s + 6;				
				char c = (char)Integer.parseInt(val.substring(s + 2, e), 16);
				sb.append(val.substring(0, s));
				sb.append(String.valueOf(c));
				
				val = val.substring(e);
			}
			else {
				sb.append(val);
				break;
			}
		}
		
		return sb.toString();
	}
	
	public static String encode(String val){
		StringBuffer sb = new StringBuffer();
		
		for(int i=0; i<val.length(); i++){
			// Character 32, the space, is kept as is; every other char becomes an escape, and each
			// half of a surrogate pair gets its own escape.
			if(val.charAt(i) == 32){
				sb.append(" ");
			}
			else {
				sb.append("\\u");
				String hex = Integer.toHexString(val.charAt(i));
				//decode가 4자리를 읽으므로 0으로 채운다
				for(int j=hex.length(); j<4; j++) sb.append("0");
				sb.append(hex);
			}
		}

		return sb.toString();
	}
}
