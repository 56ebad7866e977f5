/*
 * Stand-in for Firebase Crashlytics (a crash-report service that can't be had here): the members the
 * app calls; nothing is collected or sent.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
	}

	public void setUserId(String id) {
	}

	public void recordException(Throwable throwable) {
	}
}
