/*
 * Static helpers that add, read, list and expire servlet cookies. Values are URL-encoded in EUC-KR
 * through CHARACTER_ENCODING, so a value written by any setCookie overload reads back unchanged
 * through getCookie or getCookieAll. The setCookie overloads differ only in whether they set a
 * path and whether the caller gives the lifetime or the fixed default is used.
 */
package com.draledex.commonlib.util.web;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie 설정유틸
 */
public class CookieUtil {
    // SET_CHARACTER_ENCODING
	private static String CHARACTER_ENCODING = "euc-kr";

    /**
     * 쿠키설정
     *
     * @param response
     * @param name
     * @param value
     * @throws Exception
     */
    public static void setCookie(HttpServletResponse response, String name, String value) throws Exception {
        // Encoding keeps values cookie-safe: "a b;c" becomes "a+b%3Bc", and non-ASCII text becomes
        // %XX escapes of its EUC-KR bytes.
        value = URLEncoder.encode(value, CHARACTER_ENCODING);
        Cookie cookie = new Cookie(name, value);
        // Max age is in seconds, so 259200000 / 86400 = 3000 days; the overload that takes only a
        // path uses the same default.
        cookie.setMaxAge(259200000);
        response.addCookie(cookie);
    }
    
    /**
     * 쿠키설정
     *
     * @param response
     * @param name
     * @param value
     * @param maxAge
     * @throws Exception
     */
    public static void setCookie(HttpServletResponse response, String name, String value, int maxAge) throws Exception {
        value = URLEncoder.encode(value, CHARACTER_ENCODING);
        Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }
    
    /**
     * 쿠키설정
     *
     * @param response
     * @param name
     * @param value
     * @param path
     * @throws Exception
     */
    public static void setCookie(HttpServletResponse response, String name, String value, String path) throws Exception {
        value = URLEncoder.encode(value, CHARACTER_ENCODING);
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        cookie.setMaxAge(259200000);
        response.addCookie(cookie);
    }
    
    /**
     * 쿠키설정
     *
     * @param response
     * @param name
     * @param value
     * @param path
     * @param maxAge
     * @throws Exception
     */
    public static void setCookie(HttpServletResponse response, String name, String value, String path, int maxAge) throws Exception {
        value = URLEncoder.encode(value, CHARACTER_ENCODING);
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }

    /**
     * 쿠키가져오기
     *
     * @param request
     * @param key
     * @throws Exception
     */
    public static String getCookie(HttpServletRequest request, String key) throws Exception {
        Cookie[] cookies = request.getCookies();
        String value = "";
        if (cookies != null && cookies.length > 0) {
            for (int i = 0; i < cookies.length; i++) {
                // Names match exactly and case-sensitively, the first match wins, and key must not
                // be null. With no match, or no cookies at all, the result stays "", so a missing
                // cookie looks the same as an empty one.
                if (key.equals(cookies[i].getName())) {
                    value = URLDecoder.decode(cookies[i].getValue(), CHARACTER_ENCODING);
                    break;
                }
            }
        }
        return value;
    }
    
    /**
     * 전체 쿠키가져오기
     *
     * @param request
     * @throws Exception
     */
    public static String getCookieAll(HttpServletRequest request) throws Exception {
    	Cookie[] cookies = request.getCookies();
    	StringBuffer value = new StringBuffer();
    	if (cookies != null && cookies.length > 0) {
    		for (int i = 0; i < cookies.length; i++) {
    			String v = URLDecoder.decode(cookies[i].getValue(),CHARACTER_ENCODING);
    			// Each cookie adds "name:decodedValue<br>", so a cookie b stored as x+y adds "b:x
    			// y<br>".
    			value.append(cookies[i].getName() + ":" + v + "<br>");
    		}
    	}
        return value.toString();
    }


    /**
     * 쿠키삭제
     *
     * @param response
     * @param key
     * @throws Exception
     */
    public static void removeCookie(HttpServletResponse response, String key) throws Exception {
        Cookie killCookie = new Cookie(key, "");
        // Max age 0 tells the browser to delete the cookie; no path is set here, so it targets the
        // cookie stored under this request's default path.
        killCookie.setMaxAge(0);
        response.addCookie(killCookie);
    }
}
