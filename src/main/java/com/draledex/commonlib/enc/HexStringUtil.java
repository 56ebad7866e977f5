package com.draledex.commonlib.enc;

import java.security.MessageDigest;

/**
 * 바이트 배열과 16진 문자열(대문자) 사이의 변환.
 */
public class HexStringUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String BinaryToHexString(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] HexStringToBinary(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	public static String hashWithMD5(String text, String charset) throws Exception {
		return BinaryToHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(charset)));
	}
}
