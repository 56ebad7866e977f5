/*
 * Lets the user adjust display brightness from a seek bar ranging from 0 to BRIGHTNESS_MAX. Each
 * move is sent to the listener and stored through sp. The positive button keeps the new value,
 * while the negative button sends the brightness read at start back to the listener. The listener
 * comes from the host activity or from setListener, and it is told when the dialog is dismissed.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.utils.U;

/**
 * PDFViewer Setting Dialog
 */
public class PDFViewerSettingDialog extends BaseDialogFragment implements View.OnClickListener {
	public static final String TAG = PDFViewerSettingDialog.class.getSimpleName();

	public static final int BRIGHTNESS_MAX = 255;

	@SuppressWarnings({"UnusedDeclaration"})
	public interface PDFViewerSettingListener {
		void onChangedBrightness(int brightness);
		void onPDFViewerSettingDialogDismissed();
	}

	private SeekBar brightnessSeekbar;
	private Button positiveButton;
	private Button negativeButton;
	private PDFViewerSettingListener listener;
	private int brightness;
	private int changedBrightness;

	public static PDFViewerSettingDialog newInstance() {
		PDFViewerSettingDialog frag = new PDFViewerSettingDialog();
		frag.createArguments(TAG);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PDFViewerSettingListener)
			this.listener = (PDFViewerSettingListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		// A stored value of -1 falls back to 150. changedBrightness starts equal to it, so
		// onResume can tell whether the bar has moved.
		if (sp.getDisplayBright() == -1)
			brightness = 150;
		else
			brightness = sp.getDisplayBright();
		changedBrightness = brightness;
	}

	@Override
	public void onResume() {
		Display display = ((WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

		float sizePercent = 0.8f;
		// The width is 80% of the display, dropping to 60% when U.isTablet is true and the display
		// is rotated 90 or 270 degrees, e.g. 2560 px wide gives 1536 px.
		if(U.isTablet(getActivity()) && (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270))
			sizePercent = 0.6f;

		params.width = (int) (displaymetrics.widthPixels * sizePercent);
		getDialog().getWindow().setAttributes(params);

		// Unless the bar has been dragged, the value is re-read on resume and becomes the brightness restored on cancel.
		if (changedBrightness == brightness) {
			brightness = sp.getDisplayBright() == -1 ? 150 : sp.getDisplayBright();
			changedBrightness = brightness;
		}
		brightnessSeekbar.setProgress(changedBrightness);
		
		super.onResume();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener hears of the dismissal after the base class has handled it.
		super.onDismiss(dialog);
		if (listener != null)
			listener.onPDFViewerSettingDialogDismissed();
	}

	@Override
	public void onCreateView(Bundle savedInstanceState) {
		brightnessSeekbar	= (SeekBar) fv(R.id.seek_set_brightness);
		brightnessSeekbar.setMax(BRIGHTNESS_MAX);
		brightnessSeekbar.setProgress(brightness);
		brightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				changedBrightness = value;
				if (listener != null) {
					listener.onChangedBrightness(changedBrightness);

					sp.setDisplayBright(value);

					
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		positiveButton = (Button)fv(R.id.button_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = (Button)fv(R.id.button_negative);
		negativeButton.setOnClickListener(this);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_positive) {
			
			dismiss();
		} else if (id == R.id.button_negative) {
			if (listener != null)
				listener.onChangedBrightness(brightness);
			dismiss();
		}
	}

	public PDFViewerSettingDialog setListener(PDFViewerSettingListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_viewer_setting_pdf;
	}
}
