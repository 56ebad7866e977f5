/*
 * Stand-in for androidx.core.content.ContextCompat (published only as an Android AAR): the one member
 * the app calls, handed on to the framework.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
