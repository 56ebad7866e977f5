/*
 * Popup for EPUB display settings: a toggle flips a stored invert flag and passes the new value to
 * a listener, and a seek bar sets screen brightness. The constructor inflates the layout, binds
 * both views and sizes the window, then calls initView. initView reads the stored flag and the
 * current system brightness to set the starting positions, then attaches the handlers. Brightness
 * runs from 10 to 255, and the slider holds that range shifted to start at zero.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

/**
 * EPUB 설정 class
 *
 */
public class EpubDisplayPopup extends DefaultPopup{

	/**
	 * Smallest brightness ever written; slider progress 0 maps to this value.
	 */
	private static final int MIN_BRIGHTNESS = 10;
	/**
	 * Top of the system brightness scale, and also the divisor that turns a level into the
	 * window's 0 to 1 fraction.
	 */
	private static final int MAX_BRIGHTNESS = 255;

	public interface OnInvertButtonClickListener {
		public void onClick(boolean flag);
	}
	private OnInvertButtonClickListener onInvertButtonClickListener;
	private Activity activity;
	private SharedPreferenceController spController;
	private ToggleButton invertButton;
	private SeekBar seekBar;

	public EpubDisplayPopup(Activity activity) {
		super(activity);

		this.activity = activity;
		spController = new SharedPreferenceController(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_display, null);

		invertButton = (ToggleButton) view.findViewById(R.id.button_invert);
		seekBar = (SeekBar) view.findViewById(R.id.seekbar);

		setContentView(view);
		setWidth(activity.getResources().getDimensionPixelSize(R.dimen.popup_display_width));
		setHeight(activity.getResources().getDimensionPixelSize(R.dimen.popup_display_height));

		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);

		// Runs last because it needs the views found above.
		initView();
	}

	public void setOnInvertButtonClickListener(OnInvertButtonClickListener l) {
		this.onInvertButtonClickListener = l;
	}

	/**
	 * 각 뷰에 이벤트를 설정한다.
	 */
	private void initView() {
		invertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored flag is flipped and then read back, so the listener always receives
				// the new value.
				spController.setEpubInvert(!spController.isEpubInverted());

				if (onInvertButtonClickListener != null) {
					onInvertButtonClickListener.onClick(spController.isEpubInverted());
				}
			}
		});
		// The toggle is only checked here when the flag is true; otherwise it keeps the layout's
		// default state.
		if (spController.isEpubInverted()) {
			invertButton.setChecked(true);
		}

		// Range is 0 to 245; for example, a system brightness of 100 puts the slider at 90.
		seekBar.setMax(MAX_BRIGHTNESS - MIN_BRIGHTNESS);
		seekBar.setProgress(getBrightness() - MIN_BRIGHTNESS);
		// The listener is attached after setProgress, so the starting position writes no
		// brightness.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shifts progress back to a level: progress 0 gives 10, and 245 gives 255.
				setBrightness(progress + MIN_BRIGHTNESS);
			}
		});
	}

	private void setBrightness(int brightness) {
		// Clamps the level into 10 to 255.
		if (brightness < MIN_BRIGHTNESS) brightness = MIN_BRIGHTNESS;
		else if (brightness > MAX_BRIGHTNESS) brightness = MAX_BRIGHTNESS;

		try {
			// A SecurityException is caught so that the window brightness below is still applied.
			Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		} catch (SecurityException e) {
			// Without the permission only this window's brightness is changed.
		}
		WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
		// A level of 255 gives 1.0, and 51 gives 0.2.
		layoutParams.screenBrightness = brightness / (float)MAX_BRIGHTNESS;
		activity.getWindow().setAttributes(layoutParams);
	}
	private int getBrightness() {
		// Returns 100 when the setting cannot be read.
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
	}
}
