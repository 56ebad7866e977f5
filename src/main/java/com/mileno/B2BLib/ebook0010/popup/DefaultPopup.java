/*
 * Base popup window that sets a background, takes focus, closes on an outside touch and pans the
 * window when the soft keyboard opens.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 공용 class
 *
 */
public class DefaultPopup extends PopupWindow {

	public DefaultPopup(Context context){
		super(context);

		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
}
