/*
 * Regex helpers that reuse Matcher objects per thread. getMatcher takes the idle matcher stored
 * under the pattern text or compiles a new one, and recycleMatcher stores it back, so each helper
 * calls them in that order around its work. A matcher is removed from the map while in use, so
 * nested calls with the same pattern get a separate one. The String-pattern forms of testEquals,
 * testInclude, match and findFirst take the input first; the rest take the pattern first.
 */
package com.draledex.commonlib.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil implements Serializable {
	private static final long serialVersionUID = -6849358413016619132L;
	/**
	 * Per-thread map from pattern text to one idle Matcher, so no two threads share a matcher.
	 */
	private static final ThreadLocal THREAD_LOCAL_MATCHER_MAP = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};
	public static final String AMP = "&";
	public static final String ESCAPED_AMP = "&amp;";
	public static final String WHITESPACE = "\\s";
	private static final String FIRSTWORD = "^([^\\s]*).*$";

	public static boolean testEquals(String src, String dest) {
		Matcher m = getMatcher(dest, src);
		boolean result = m.matches();
		recycleMatcher(m);
		return result;
	}

	public static boolean testInclude(String src, String dest) {
		Matcher m = getMatcher(dest, src);
		boolean result = m.find();
		recycleMatcher(m);
		return result;
	}

	public static String[] match(String src, String dest) {
		Matcher m = getMatcher(dest, src);

		List result = new ArrayList();
		while (m.find()) {
			result.add(m.group());
		}

		recycleMatcher(m);

		return AssignChecker.isEmpty(result) ? null :
			(String[]) result.toArray(new String[0]);
	}

	public static String[] match(String src, Pattern p) {
		Matcher m = p.matcher(src);

		List result = new ArrayList();
		while (m.find()) {
			result.add(m.group());
		}

		return AssignChecker.isEmpty(result) ? null :
			(String[]) result.toArray(new String[0]);
	}

	/**
	 * A findPosition below 1 returns the whole match, otherwise that group. The result is null
	 * when nothing matches.
	 */
	public static String findFirst(String src, String regex, int findPosition) {
		Matcher m = getMatcher(regex, src);
		String result = null;
		boolean isMatch = m.find();
		if (isMatch) {
			if (findPosition < 1)
				result = m.group();
			else {
				result = m.group(findPosition);
			}

		}

		recycleMatcher(m);

		return result;
	}

	/**
	 * Group 3 is the lazy value up to the next & or the end of input: "a=1&b=2" with b yields 2.
	 * paramName is inserted unescaped, so any regex metacharacters in it take effect.
	 */
	public static String findParameterValue(String src, String paramName) {
		return findFirst(src,
				new StringBuffer("(^|\\&)(").append(paramName).append("=)(.*?)($|\\&)").toString(), 3);
	}

	public static String findFirst(String src, Pattern p, int findPosition) {
		Matcher m = p.matcher(src);
		if (m.find()) {
			String result;
			if (findPosition < 1)
				result = m.group();
			else {
				result = m.group(findPosition);
			}

			return result;
		}
		return null;
	}

	public static String replaceAll(String src, CharSequence dest, String replace) {
		Matcher m = getMatcher(src, dest);
		String result = m.replaceAll(replace);
		recycleMatcher(m);
		return result;
	}

	public static String replaceFirst(String src, CharSequence dest, String replace) {
		Matcher m = getMatcher(src, dest);
		String result = m.replaceFirst(replace);
		recycleMatcher(m);
		return result;
	}

	public static boolean matches(String src, CharSequence dest) {
		Matcher m = getMatcher(src, dest);
		boolean result = m.matches();
		recycleMatcher(m);
		return result;
	}

	/**
	 * Splits dest by the pattern src; the matcher is fetched only to reach its compiled Pattern.
	 */
	public static String[] split(String src, CharSequence dest) {
		Matcher m = getMatcher(src, dest);

		String[] result = m.pattern().split(dest);

		recycleMatcher(m);

		return result;
	}

	/**
	 * Group 1 is the leading run of non-whitespace: "hello world" gives hello, and leading spaces
	 * give an empty string. Because . skips line terminators, input containing a line break fails
	 * the match and yields null.
	 */
	public static String getFirstWord(String str) {
		Matcher m = getMatcher("^([^\\s]*).*$", str);
		String result = null;
		if ((m != null) && (m.matches())) {
			result = m.group(1);
		}

		recycleMatcher(m);

		return result;
	}

	/**
	 * Throws IllegalArgumentException for a null pattern. A cached matcher is taken out of the map
	 * by storing null there, then reset to the new input. If no matcher is cached, the pattern is
	 * compiled again.
	 */
	public static Matcher getMatcher(String pattern, CharSequence str) {
		if (pattern == null) {
			throw new IllegalArgumentException("String 'pattern' must not be null");
		}

		Map matcherMap = (Map)THREAD_LOCAL_MATCHER_MAP.get();

		Matcher cachedMatcher = (Matcher)matcherMap.get(pattern);

		Matcher matcher = null;
		if (cachedMatcher == null) {
			matcher = Pattern.compile(pattern).matcher(str);
		} else {
			matcherMap.put(pattern, null);
			matcher = cachedMatcher;
			matcher.reset(str);
		}

		return matcher;
	}

	/**
	 * Stores the matcher under its pattern text, replacing any matcher already there.
	 */
	public static void recycleMatcher(Matcher matcher) {
		Map srcMap = (Map) THREAD_LOCAL_MATCHER_MAP.get();
		srcMap.put(matcher.pattern().pattern(), matcher);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(matches("(?i)jpg|gif", "GIF"));
	}
}
