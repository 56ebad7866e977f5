/*
 * Converts dp to unrounded pixels: 10 dp at density 2.0 gives 20.0.
 */
package udk.android.util;

import android.content.Context;

public class LayoutUtil {

	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
