/*
 * Builds fixed-width messages by writing each value left-aligned into its field and padding the
 * rest of the field with spaces. One variant measures fields in encoded bytes and the other in
 * chars. Both subtract each width from the total and throw if the widths overrun it or do not add
 * up to it exactly.
 */
package com.draledex.commonlib.util.collection;

public class MessageUtil {
	public static String makeByteLengthBaseMessage(int totalLength, String[] values, int[] field_length, String charset) throws Exception {			
		byte[] msg = new byte[totalLength];		
		int offset = 0;
		for ( int i = 0; i < values.length; i++ ) {			
			// Worked example: a total of 6, values ab and c, and widths 4 and 2 give ab plus two
			// spaces, then c plus one space. The remaining total goes 6, 2, 0.
			if( (totalLength -field_length[i]) < 0 ){
				throw new Exception ("필드길이 총합이 전체길이와 같아야 합니다");
			}			
			// The width is checked against the encoded length, so in UTF-8 one Korean character
			// uses three of the field's bytes.
			byte[] value = values[i].getBytes(charset); 
			if ( value.length > field_length[i] ) {
				throw new Exception ("필드길이를 넘는 데이터가 입력되었습니다");
			}			
			System.arraycopy(value, 0, msg, offset, value.length);
			
			int fillLength = field_length[i] + offset;
			offset +=  value.length;
			
			for( ;offset < fillLength; offset++ ){
				msg[offset] = 0x20;  //공백으로 채우기		
			}			
			totalLength -= field_length[i];
		}
		
		if( totalLength != 0 ){
			throw new Exception ("필드길이 총합이 전체길이와 같아야 합니다");
		}
		
		return new String(msg,charset);
	}
	
	public static String makeCharLengthBaseMessage(int totalLength, String[] values, int[] field_length) throws Exception {			
		char[] msg = new char[totalLength];		
		int offset = 0;
		for ( int i = 0; i < values.length; i++ ) {			
			if( (totalLength -field_length[i]) < 0 ){
				throw new Exception ("필드길이 총합이 전체길이와 같아야 합니다");
			}
			
			String str = values[i];
			char[] charB = new char[str.length()];
			for ( int j = 0; j < str.length(); j++ ) {
				charB[j] = str.charAt(j);
			}
			
			if ( str.length() > field_length[i] ) {
				throw new Exception ("필드길이를 넘는 데이터가 입력되었습니다");
			}
			System.arraycopy(charB, 0, msg, offset, charB.length);
			
			int fillLength = field_length[i] + offset;
			offset +=  str.length();
			
			for( ;offset < fillLength; offset++ ){
				msg[offset] = 0x20;  //공백으로 채우기		
			}			
			totalLength -= field_length[i];
		}
		
		if( totalLength != 0 ){
			throw new Exception ("필드길이 총합이 전체길이와 같아야 합니다");
		}
		
		return new String(msg);
	}
}
