/*
 * Runs the reader settings dialog for font, font size, line spacing, background theme and screen
 * brightness. Starting values come from the book in content and from sp in onCreate; each change
 * updates a field and reports the full set through onChangedEpubSettings, and each brightness step
 * through onChangedBrightness, so the host can preview them. The positive button writes font, size
 * and line height into content and db, and the theme through sp, only when something differs from
 * the stored values. The negative button reports the brightness read at open. setCancelable(false)
 * keeps back presses and outside touches from closing it, so it closes through these two buttons.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.fragment.ViewerSettingFontPopupWindow;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.utils.DefaultViewerSettings;
import com.mileno.B2BLib.ebook0010.utils.U;

public class EpubViewerSettingDialog extends BaseDialogFragment
                                     implements OnClickListener {

	public static final String TAG = "EpubViewerSettingDialog";
	private DefaultViewerSettings settings;
	private Book content;
	private FrameLayout settingLayout; // 배경
	private LinearLayout reflowableLayout; // 본문

	// 글꼴 변경 관련
	private Button fontSetButton;
	private ViewerSettingFontPopupWindow fontPopup;
	private ImageButton fSizeMButton; // 글꼴크기 감소
	private ImageButton fSizePButton; // 글꼴크기 증가
	// 줄 간격 관련
	private RadioButton lsRButton1;
	private RadioButton lsRButton2;
	private RadioButton lsRButton3;
	private RadioButton lsRButton4;
	// 배경 색상 관련
	private RadioButton bgRButton1;
	private RadioButton bgRButton2;
	private RadioButton bgRButton3;
	private ImageView bgImage1;
	private ImageView bgImage2;
	private ImageView bgImage3;
	// 밝기 관련
	private SeekBar brightnessSeekbar;

	// 하단 신청버튼
	private Button positiveButton;
	private Button negativeButton;

	/**
	 * Used as an index into the font_type_labels array, both for the button label and for the
	 * popup's selection.
	 */
	private int font; // 글꼴 종류
	/**
	 * Moved in 0.25 steps and kept between 0.5 and 2 by the size buttons.
	 */
	private float fontSize; // 글꼴 사이즈
	private float lineHeight; // 줄 높이
	private boolean isReflowable;

	public static final int FONT_SIZE_MAX = 7;
	private static final float MAXIMUM_FONT_SIZE = 2;
	private static final float MINIMUM_FONT_SIZE = 0.5f;
	private static final float FONT_SIZE_GAP     = 0.25f;
	public static final float DEFAULT_FONT_SIZE = 1.0f;

	public static final int LINE_HEIGHT_MAX = 7;
	private static final float MAXIMUM_LINE_HEIGHT = 1.3f;
	private static final float MINIMUM_LINE_HEIGHT = 1.0f;
	private static final float LINE_HEIGHT_GAP = 0.3f;
	public static final float DEFAULT_LINE_HEIGHT = 1.0f;

	/**
	 * Each value is the upper bound of one line spacing radio button's range in
	 * setChangedLineSpacingControl.
	 */
	private static final float LINE_SPACING_01 = 1.0f;
	private static final float LINE_SPACING_02 = 1.3f;
	private static final float LINE_SPACING_03 = 1.6f;
	private static final float LINE_SPACING_04 = 1.9f;
	
	/**
	 * Only 0, 1 and 7 have a matching background radio button.
	 */
	private int theme;
	/**
	 * Value at open, kept so the negative button can report it; changedBrightness follows the seek
	 * bar.
	 */
	private int brightness;
	public static final int BRIGHTNESS_MAX = 255;
	private int changedBrightness;


	/**
	 * content must be given here, because onCreate reads its font, size and line height. It and
	 * isReflowable also go into the arguments, for the dialog Android rebuilds on recreation.
	 */
	public static EpubViewerSettingDialog newInstance(DefaultViewerSettings settings, Book content, boolean isReflowable) {
		EpubViewerSettingDialog dialog = new EpubViewerSettingDialog();
		Bundle args = dialog.createArguments(TAG);
		args.putParcelable("content", content);
		args.putBoolean("isReflowable", isReflowable);
		dialog.settings = settings;
		dialog.content = content;
		dialog.isReflowable = isReflowable;
		return dialog;
	}

	private ViewerSettingListener listener;

	public interface ViewerSettingListener {
		public void onChangedEpubSettings(int font, String face, float textSize, float lineHeight, int theme);
		public void onChangedBrightness(int value);
		public void onPositiveButtonClicked();
		public void onNegativeButtonClicked();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ViewerSettingListener) {
			this.listener = (ViewerSettingListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		// content is null when Android rebuilds the dialog without newInstance, so it and
		// isReflowable are restored from the arguments.
		if (content == null) {
			content = getArguments().getParcelable("content");
			isReflowable = getArguments().getBoolean("isReflowable");
		}
		font = content.getBookFontFamily();
		fontSize = content.getBookFontSize();
		lineHeight = content.getBookLineHeight();
		theme = sp.getEpubViewerTheme();
		// A stored value of -1 falls back to 150 on the 0 to 255 scale.
		if (sp.getDisplayBright() == -1) {
			brightness = 150;
		} else {
			brightness = sp.getDisplayBright();
		}
		changedBrightness = brightness;
	}

	@Override
	public void onResume() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics  = new DisplayMetrics();
        display.getMetrics(metrics);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        float widthRatio = 0.8f; // 너비비율 80%

        if (U.isTablet(getActivity())) {
            if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                widthRatio = 0.6f;
            }
        }
        // Only the width is set here, at 80% or 60% on tablets held at 90 or 270 degrees; the
        // height is left as the window has it.
        params.width = (int) (metrics.widthPixels * widthRatio);

        getDialog().getWindow().setAttributes(params);

		// Re-read on every resume, so the seek bar matches the current brightness when the dialog
		// comes back.
		changedBrightness = sp.getDisplayBright() == -1 ? 150 : sp.getDisplayBright();
		brightnessSeekbar.setProgress(changedBrightness);

		super.onResume();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCreateView(Bundle savedInstanceState) {
		settingLayout = (FrameLayout) fv(R.id.layout_viewer_setting);

		reflowableLayout = (LinearLayout) fv(R.id.layout_set_reflowable);
		// With isReflowable false, the reflowable section is hidden.
		reflowableLayout.setVisibility(isReflowable ? View.VISIBLE : View.GONE);

		fontSetButton = (Button) fv(R.id.button_set_font);
		fontPopup = new ViewerSettingFontPopupWindow(getActivity());
		fontPopup.setListener(new ViewerSettingFontPopupWindow.ViewerSettingFontPopupWindowListener() {
			@Override
			public void onSelectedFont(int selected) {
				// Picking the current font does nothing and reports nothing.
				if (font == selected) return;
				font = selected;
				fontSetButton.setText(r.sa(R.array.font_type_labels)[selected]);
				if (listener != null) {
					listener.onChangedEpubSettings(font, null, fontSize, lineHeight, theme);
				}
			}
		});
		fontSetButton.setOnClickListener(this);
		fontSetButton.setText(r.sa(R.array.font_type_labels)[font]);

		fSizeMButton = (ImageButton) fv(R.id.button_set_font_size_minus);
		fSizeMButton.setOnClickListener(this);
		fSizePButton = (ImageButton) fv(R.id.button_set_font_size_plus);
		fSizePButton.setOnClickListener(this);
		// The false argument syncs the controls to the starting values without reporting a change;
		// the spacing and theme calls below do the same.
		setChangedFontSizeControl(false);

		lsRButton1 = (RadioButton) fv(R.id.radio_set_line_spacing1);
		lsRButton1.setOnClickListener(this);
		lsRButton2 = (RadioButton) fv(R.id.radio_set_line_spacing2);
		lsRButton2.setOnClickListener(this);
		lsRButton3 = (RadioButton) fv(R.id.radio_set_line_spacing3);
		lsRButton3.setOnClickListener(this);
		lsRButton4 = (RadioButton) fv(R.id.radio_set_line_spacing4);
		lsRButton4.setOnClickListener(this);
		setChangedLineSpacingControl(false);

		bgRButton1 = (RadioButton) fv(R.id.radio_set_background_color1);
		bgRButton1.setOnClickListener(this);
		bgRButton2 = (RadioButton) fv(R.id.radio_set_background_color2);
		bgRButton2.setOnClickListener(this);
		bgRButton3 = (RadioButton) fv(R.id.radio_set_background_color3);
		bgRButton3.setOnClickListener(this);

		bgImage1 = (ImageView) fv(R.id.image_set_background_color1);
		bgImage2 = (ImageView) fv(R.id.image_set_background_color2);
		bgImage3 = (ImageView) fv(R.id.image_set_background_color3);
		setChangedBackgroundTheme(false);

		brightnessSeekbar = (SeekBar) fv(R.id.seek_set_brightness);
		brightnessSeekbar.setMax(BRIGHTNESS_MAX);
		// Progress is set before the listener is attached, so the starting value is not reported
		// as a change.
		brightnessSeekbar.setProgress(brightness);
		brightnessSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress step is reported at once, not only when tracking stops.
				changedBrightness = progress;
				if (listener != null) {
					listener.onChangedBrightness(changedBrightness);
					sp.setDisplayBright(progress);
				}
			}
		});

		positiveButton = (Button) fv(R.id.button_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = (Button) fv(R.id.button_negative);
		negativeButton.setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_set_font:
			// A second tap on the font button closes the popup instead of reopening it.
			if (fontPopup.isShowing()) {
				fontPopup.dismiss();
				return;
			}
			Rect rect = new Rect();
			fontSetButton.getGlobalVisibleRect(rect);
			fontPopup.setSelectedIdx(font);
			fontPopup.setWidth(rect.width());
			// The popup is placed directly under the font button and given the button's on-screen
			// width.
			fontPopup.showAtLocation(reflowableLayout, Gravity.NO_GRAVITY, rect.left, rect.bottom);
			break;
		case R.id.button_set_font_size_minus:
			// Example: at 0.5 the decrease is skipped, the size equals the saved value, and the
			// method returns with no event; at 1.75 the increase gives 2.0, after which the plus
			// button is disabled.
			float savedFontSize = fontSize;
			if(fontSize > MINIMUM_FONT_SIZE)
				fontSize -= FONT_SIZE_GAP;
			if(fontSize < MINIMUM_FONT_SIZE)
				fontSize = MINIMUM_FONT_SIZE;
			if (savedFontSize == fontSize) return;
			setChangedFontSizeControl(true);
			break;
		case R.id.button_set_font_size_plus:
			savedFontSize = fontSize;
			if(fontSize < MAXIMUM_FONT_SIZE)
				fontSize += FONT_SIZE_GAP;
			if(fontSize > MAXIMUM_FONT_SIZE)
				fontSize = MAXIMUM_FONT_SIZE;
			if (savedFontSize == fontSize) return;
			setChangedFontSizeControl(true);
			break;

		case R.id.radio_set_line_spacing1:
			// MINIMUM_LINE_HEIGHT has the same value as LINE_SPACING_01, 1.0.
			if (lineHeight == MINIMUM_LINE_HEIGHT) return;
			lineHeight = MINIMUM_LINE_HEIGHT;
			setChangedLineSpacingControl(true);
			break;
		case R.id.radio_set_line_spacing2:
			if (lineHeight == LINE_SPACING_02) return;
			lineHeight = LINE_SPACING_02;
			setChangedLineSpacingControl(true);
			break;
		case R.id.radio_set_line_spacing3:
			if (lineHeight == LINE_SPACING_03) return;
			lineHeight = LINE_SPACING_03;
			setChangedLineSpacingControl(true);
			break;
		case R.id.radio_set_line_spacing4:
			if (lineHeight == LINE_SPACING_04) return;
			lineHeight = LINE_SPACING_04;
			setChangedLineSpacingControl(true);
			break;
			
		case R.id.radio_set_background_color1:
			// Re-selecting the current theme returns without redrawing or reporting.
			if (theme == 0) return;
			theme = 0;
			setChangedBackgroundTheme(true);
			break;
		case R.id.radio_set_background_color2:
			if (theme == 1) return;
			theme = 1;
			setChangedBackgroundTheme(true);
			break;
		case R.id.radio_set_background_color3:
			if (theme == 7) return;
			theme = 7;
			setChangedBackgroundTheme(true);
			break;

		// 아레 버튼관련하여 처리 로직
		case R.id.button_positive:
			// When font, size, line height and theme all equal the stored values, the host gets
			// onNegativeButtonClicked, not onPositiveButtonClicked.
			if (font == content.getBookFontFamily() && fontSize == content.getBookFontSize() && lineHeight == content.getBookLineHeight() && theme == sp.getEpubViewerTheme()) {
				// 기존값과 동일한 경우의 처리
				if (listener != null) {
					listener.onNegativeButtonClicked(); // positive button을 누른거지만 state가 덜절된경우...
				}
			} else {
				// content is updated before it is passed to db.updateBookStyle, so the stored
				// record gets the new style.
				content.setBookFontFamily(font);
				content.setBookFontSize(fontSize);
				content.setBookLineHeight(lineHeight);
				db.open();
				db.updateBookStyle(content);
				db.close();

				sp.setEpubViewerTheme(theme);

				if (listener != null) {
					listener.onPositiveButtonClicked();
				}
			}

			// The dialog closes in both cases, whether or not anything was saved.
			dismiss();
			break;
		case R.id.button_negative:
			if (listener != null) {
				// Reports the brightness read at open, so the screen can return to it.
				listener.onChangedBrightness(brightness);
				listener.onNegativeButtonClicked();
			}
			dismiss();
			break;
			
		default: break;
		}
	}

	/**
	 * Needs onCreateView to have run, because it changes reflowableLayout's visibility directly.
	 */
	public EpubViewerSettingDialog setContentType(boolean isReflowable) {
		this.isReflowable = isReflowable;
		reflowableLayout.setVisibility(isReflowable ? View.VISIBLE : View.GONE);
		return this;
	}

	public EpubViewerSettingDialog setListener(ViewerSettingListener listener) {
		this.listener = listener;
		return this;
	}

	private void setChangedFontSizeControl(boolean callEvent) {
	    // Each size button is disabled at its bound, e.g. the minus button at 0.5.
	    fSizeMButton.setEnabled(fontSize > MINIMUM_FONT_SIZE);
	    fSizePButton.setEnabled(fontSize < MAXIMUM_FONT_SIZE);
	    if (callEvent && listener != null) {
			listener.onChangedEpubSettings(font, null, fontSize, lineHeight, theme);
		}
	}

	private void setChangedLineSpacingControl(boolean callEvent) {
		// The ranges cover every value, so a stored line height of 1.15 checks the second button,
		// and anything above 1.6 checks the fourth.
		lsRButton1.setChecked(lineHeight <= LINE_SPACING_01);
		lsRButton2.setChecked(lineHeight > LINE_SPACING_01 && lineHeight <= LINE_SPACING_02);
		lsRButton3.setChecked(lineHeight > LINE_SPACING_02 && lineHeight <= LINE_SPACING_03);
		lsRButton4.setChecked(lineHeight > LINE_SPACING_03);

		if (callEvent && listener != null) {
			listener.onChangedEpubSettings(font, null, fontSize, lineHeight, theme);
	    }
	}
	
	private void setChangedBackgroundTheme(boolean callEvent) {
	    // For a theme other than 0, 1 or 7, no radio button or image is changed, though a change
	    // is still reported when callEvent is true.
	    switch(theme){
	    case 0: 
	    	bgRButton1.setChecked(true);
	    	bgRButton2.setChecked(false);
	    	bgRButton3.setChecked(false);
	    	bgImage1.setVisibility(View.VISIBLE);
	    	bgImage2.setVisibility(View.INVISIBLE);
	    	bgImage3.setVisibility(View.INVISIBLE);
	        break;
	    case 1: 
	    	bgRButton1.setChecked(false);
	    	bgRButton2.setChecked(true);
	    	bgRButton3.setChecked(false);
	    	bgImage1.setVisibility(View.INVISIBLE);
	    	bgImage2.setVisibility(View.VISIBLE);
	    	bgImage3.setVisibility(View.INVISIBLE);
	        break;
	    case 7:
		    bgRButton1.setChecked(false);
		    bgRButton2.setChecked(false);
		    bgRButton3.setChecked(true);
		    bgImage1.setVisibility(View.INVISIBLE);
		    bgImage2.setVisibility(View.INVISIBLE);
		    bgImage3.setVisibility(View.VISIBLE);
		    break;
	    }
	    
		if (callEvent && listener != null) {
			listener.onChangedEpubSettings(font, null, fontSize, lineHeight, theme);
	    }
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_viewer_setting;
	}
}
