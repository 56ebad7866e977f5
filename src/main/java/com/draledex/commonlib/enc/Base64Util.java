package com.draledex.commonlib.enc;

import java.util.Base64;

/**
 * Base64 (MIME: 76 글자마다 줄바꿈, 읽을 때는 줄바꿈 무시).
 */
public class Base64Util {
	public static String encode(byte[] data) {
		return Base64.getMimeEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
