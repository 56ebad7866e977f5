/*
 * Formats numeric strings as text alone, without parsing them: numberDecimal fixes how many
 * fraction digits there are, and numberSeparate puts a grouping delimiter into the integer part.
 */
package com.draledex.commonlib.util;

public class StringFormatUtil {
	public static String numberDecimal(String val, int decimal){
		int point = val.indexOf(".");

		if(point > -1){
			if(decimal < 1){
				val = val.substring(0, point);
			}
			else{
				// cipher is the length up to the last kept fraction digit, so "3.14159" with 2
				// decimals gives 1+2+1=4 and "3.14"; extra digits are cut, never rounded.
				int cipher = point + decimal + 1;
				
				if(val.length() < cipher){
					while(val.length() < cipher){
						val = new StringBuffer(String.valueOf(val)).append("0").toString();
					}
				}
				else{
					val = val.substring(0, cipher);
				}
			}
		}
		else if(decimal > 0){
			val = new StringBuffer(String.valueOf(val)).append(".").toString();
			
			for(int j = 0; j < decimal; j++){
				val = new StringBuffer(String.valueOf(val)).append("0").toString();
			}
		}
		
		return val;
	}

	public static String numberSeparate(String val, String delimeter){
		boolean isMinus = false;

		if(val.startsWith("-")){
			isMinus = true;
		}
	
		val = val.replaceAll("^-", "");
	
		String dec = "";
		
		int point = val.indexOf(".");
	
		if(point > -1){
			dec = val.substring(point);
			val = val.substring(0, point);
		}
	
		StringBuffer sb = new StringBuffer();
		
		// Builds the string from the rightmost digit and puts the delimiter before every third
		// digit unless it is the leftmost, so "-1234567.89" with "," yields "-1,234,567.89".
		for(int j = 0; j < val.length(); j++){
			sb.insert(0, val.charAt(val.length() - 1 - j));
			if(j < val.length() - 1 && (j + 1) % 3 == 0) sb.insert(0, delimeter);
		}
	
		return new StringBuffer(isMinus ? "-" : "").append(sb.toString()).append(dec).toString();
	}
}
