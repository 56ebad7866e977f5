/*
 * Builds plain-text dumps of an HTTP request for logging: request, session and application
 * attributes, parameters, cookies, headers and request properties. Attribute scopes are read by
 * reflection in getAttributeMap and formatted by mapToSummaryStr, while headers, parameters and
 * cookies use their own numbered "# n KEY"/"# n VALUE" layout. Each section starts with a blank
 * line and a "## TITLE" line, so getSummary only has to concatenate them.
 */
package com.draledex.commonlib.util.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 기능 : Web환경의 파라미터 SUMMARY 유틸
 */
public class SummaryUtil {

	public static String getSummary(HttpServletRequest req) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		StringBuffer sb = new StringBuffer();

		// Sections appear in this fixed order. Because the session and application sections call
		// getSession(), building the full summary creates a session if the request has none.
		sb
				.append(getRequestScopeSummary(req))
				.append(getSessionScopeSummary(req))
				.append(getApplicationScopeSummary(req))
				.append(getParameterSummary(req))
				.append(getCookieSummary(req))
				.append(getHeaderSummary(req))
				.append(getRequestSummary(req));

		return sb.toString();
	}

	public static String getRequestScopeSummary(HttpServletRequest req) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		HashMap map = getAttributeMap(req);

		return mapToSummaryStr(map, "REQUEST SCOPE SUMMARY");
	}

	public static String getSessionScopeSummary(HttpServletRequest req) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		HashMap map = getAttributeMap(req.getSession());

		return mapToSummaryStr(map, "SESSION SCOPE SUMMARY");
	}

	public static String getApplicationScopeSummary(HttpServletRequest req) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// The servlet context is reached through the session, so this section also creates a
		// session when none exists.
		HashMap map = getAttributeMap(req.getSession().getServletContext());

		return mapToSummaryStr(map, "APPLICATION SCOPE SUMMARY");
	}

	// reads all attributes of a request, session or servlet context through reflection
	private static HashMap getAttributeMap(Object context) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		// Reflection lets one routine serve the request, the session and the servlet context,
		// which share the getAttributeNames/getAttribute pair but have no common interface in the
		// servlet API.
		Class contextClass = context.getClass();

		Method getAttributeNames = contextClass.getMethod("getAttributeNames", new Class[]{});
		Method getAttribute = contextClass.getMethod("getAttribute", new Class[]{String.class});

		HashMap result = new HashMap();

		Enumeration names = (Enumeration)getAttributeNames.invoke(context, new Object[]{});

		while ( names.hasMoreElements()) {
			Object key = names.nextElement();
			Object value = getAttribute.invoke(context, new Object[]{key});
			// Entries go into a HashMap, so the printed order of attributes is not defined and may
			// differ between calls.
			result.put(key, value);
		}

		return result;
	}

	private static String mapToSummaryStr(HashMap map, String name) {

		StringBuffer sb = new StringBuffer();

		sb.append("\n");
		sb.append("## ")
		  .append(name)
		  .append("\n");

		Iterator keyIter = map.keySet().iterator();

		while (keyIter.hasNext()) {

			// For a map {Method=GET, QueryString=null} the output is a blank line, "## REQUEST
			// SUMMARY", "# Method = GET" and "# QueryString = ", in whatever order the keys come
			// out.
			Object k = keyIter.next();

			sb.append("# ")
			  .append(k.toString())
			  .append(" = ");

			Object v = map.get(k);

			if (v == null) {
				sb.append("");
			} else {
				sb.append(v.toString());
			}

			sb.append("\n");
		}

		return sb.toString();
	}


	public static String getRequestSummary(HttpServletRequest req) {

		HashMap map = new HashMap();

		map.put("CharacterEncoding", req.getCharacterEncoding());
		// getContentLength gives -1 when the length is unknown. Null values, such as QueryString
		// when there is no query, print as nothing after " = ".
		map.put("ContentLength", new Integer(req.getContentLength()));
		map.put("ContentType", req.getContentType());
		map.put("Protocol", req.getProtocol());
		map.put("RemoteAddr", req.getRemoteAddr());
		map.put("RemoteHost", req.getRemoteHost());
		map.put("RemoteUser", req.getRemoteUser());
		map.put("ServerName", req.getServerName());
		map.put("ServerPort", new Integer(req.getServerPort()));
		map.put("IsSecure", new Boolean(req.isSecure()));
		map.put("RequestURL", req.getRequestURL().toString());
		map.put("RequestURI", req.getRequestURI());
		map.put("QueryString", req.getQueryString());
		map.put("PathTranslated", req.getPathTranslated());
		map.put("PathInfo", req.getPathInfo());
		map.put("Method", req.getMethod());
		map.put("RequestSessionId", req.getRequestedSessionId());

		return mapToSummaryStr(map, "REQUEST SUMMARY");
	}

	public static String getHeaderSummary(HttpServletRequest req) {

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("## HEADER SUMMARY\n");

		int p = -1;
		Enumeration names = req.getHeaderNames();

		while (names.hasMoreElements()) {

			String name = (String) names.nextElement();

			// p starts at -1 and is pre-incremented, so the first header is numbered 0, and every
			// value line repeats its header's number. For example, a header Accept with two values
			// prints "# 0 KEY : Accept" and then two "# 0 VALUE : ..." lines.
			sb.append("# " + ++p);
			sb.append(" KEY : ");
			sb.append(name);
			sb.append("\n");

			Enumeration list = req.getHeaders(name);

			while (list.hasMoreElements()) {

				String value = (String) list.nextElement();

				sb.append("# " + p);
				sb.append(" VALUE : ");
				sb.append(value);
				sb.append("\n");

			}
		}

		return sb.toString();
	}


	public static String getParameterSummary(HttpServletRequest req) {

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("## PARAMETER SUMMARY\n");

		int p = -1;
		Enumeration names = req.getParameterNames();

		while (names.hasMoreElements()) {

			String name = (String) names.nextElement();

			sb.append("# " + ++p);
			sb.append(" KEY : ");
			sb.append(name);
			sb.append("\n");

			String values[] = null;
			values = req.getParameterValues(name);

			// getParameterValues is non-null for a name taken from getParameterNames. Each value
			// of a repeated parameter, such as a=1&a=2, gets its own VALUE line under the same
			// number.
			for (int i = 0; i < values.length; i++) {

				String value = values[i];

				sb.append("# " + p);
				sb.append(" VALUE : ");
				sb.append(value);
				sb.append("\n");

			}
		}

		return sb.toString();
	}

	public static String getCookieSummary(HttpServletRequest req) {

		Cookie cookies[] = req.getCookies();

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("## COOKIE SUMMARY\n");

		// getCookies() returns null when the request carries no cookies
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				sb.append("# " + i);
				sb.append(" KEY : ");
				sb.append(cookies[i].getName());
				sb.append("\n");
				sb.append("# " + i);
				sb.append(" VALUE : ");
				// Values are printed raw, not URL-decoded as CookieUtil.getCookieAll prints them,
				// and numbering uses the array index starting at 0.
				sb.append(cookies[i].getValue());
				sb.append("\n");
			}
		}
		return sb.toString();
	}

}
