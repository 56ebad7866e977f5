/*
 * Stand-in for androidx.core.app.ActivityCompat (published only as an Android AAR): the one member
 * the app calls, handed on to the framework.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
