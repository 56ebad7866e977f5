package com.draledex.commonlib.util.web;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL 인코딩 (UTF-8)
 */
public class URLHelper {
	public static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	public static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
