/*
 * Small system helpers: dp to whole pixels, showing or hiding a view's soft keyboard through
 * InputMethodManager, and a brightness test on the theme's textColorPrimary.
 */
package udk.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SystemUtil {

	public static int dipToPixel(Context context, float dip) {
		// Adding 0.5 before the int cast rounds positive values: 3 dp at density 1.5 is 4.5, which
		// gives 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void showSoftInput(View view, ResultReceiver resultReceiver) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
	}

	public static void hideSoftInput(View view, ResultReceiver resultReceiver) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
	}

	/** 테마의 기본 글자색이 어두우면(밝은 테마) 직접 만든 뷰에 흰 바탕이 필요하다. */
	public static boolean needWhiteBackgroundForTheme(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			int color = a.getColor(0, Color.WHITE);
			// Weighted brightness 0.299R + 0.587G + 0.114B, scaled by 1000, counts as dark below
			// 128. Black text gives 0, so true; a missing attribute defaults to white, so false.
			return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
		} finally {
			a.recycle();
		}
	}
}
