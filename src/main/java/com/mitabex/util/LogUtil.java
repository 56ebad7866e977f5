/*
 * Wraps android.util.Log behind one DEBUG switch: every method logs only while DEBUG is true, and
 * DEBUG starts false. The overloads without a tag use the fixed library tag. A null message is
 * logged as the text "null".
 */
package com.mitabex.util;

import android.util.Log;

public class LogUtil {
	
	public static boolean DEBUG = false;
	
	private static final String TAG = "NamoEpubLibrary";
	
	private LogUtil() {}

	public static void d(String msg) {
		d(TAG, msg);
	}
	
	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, (msg == null) ? "null" : msg);
		}
	}
	
	public static void e(Throwable t) {
		e(TAG, t);
	}
	
	public static void e(String tag, Throwable t) {
		if (DEBUG) {
			Log.e(tag, Log.getStackTraceString(t));
		}
	}
	
	public static void i(String msg) {
		i(TAG, msg);
	}
	
	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, (msg == null) ? "null" : msg);
		}
	}

	public static void w(String msg) {
		w(TAG, msg);
	}
	
	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(tag, (msg == null) ? "null" : msg);
		}
	}
}
