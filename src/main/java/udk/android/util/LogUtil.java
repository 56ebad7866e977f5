/*
 * Sends messages to Android's log under one fixed tag. d logs a Throwable with its stack trace,
 * and other values, null included, go through String.valueOf.
 */
package udk.android.util;

import android.util.Log;

/**
 * 라이브러리 로그. Throwable 은 스택트레이스와 함께 남긴다.
 */
public class LogUtil {

	private static final String TAG = "udk";

	public static void d(Object msg) {
		if (msg instanceof Throwable) Log.d(TAG, String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
		else Log.d(TAG, String.valueOf(msg));
	}

	public static void i(Object msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
