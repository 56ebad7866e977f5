/*
 * Shows a non-cancelable message dialog with an optional title, message, progress bar and up to
 * two buttons. Callers chain the setters, which only store values until the view exists.
 * onCreateView looks up the views, and initializeViews then replays every stored value onto them,
 * so the setters work both before and after the dialog is shown. The same five fields are written
 * to and read back from the saved-state bundle, so a recreated dialog shows the same content. Each
 * button click reports to the base class listeners with this dialog's tag and then dismisses.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.utils.U;

/**
 * Dialog
 */
public class MessageDialog extends BaseDialogFragment {
	public static final String TAG = MessageDialog.class.getSimpleName();

	/**
	 * Bundle keys for the five values kept across recreation; onSaveInstanceState and onCreate
	 * must use the same keys.
	 */
	private static final String TAG_TITLE = "title";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_POSITIVE_LABEL = "positive_label";
	private static final String TAG_NEGATIVE_LABEL = "negative_label";
	private static final String TAG_SHOW_PROGRESS = "show_progress";

    private TextView titleText;
    private LinearLayout titleLayout;
    private ImageButton closeButton;
	private TextView messageText;
	private ProgressBar progressBar;
	private View buttonLayout;
	private Button positiveButton;
	private Button negativeButton;
	private String title;
	private String message;
	private String positiveLabel;
	private String negativeLabel;
	private boolean showProgress;

	/**
	 * The tag goes to createArguments; button clicks later pass the tag field to the listeners, so
	 * one listener can tell several dialogs apart.
	 */
	public static MessageDialog newInstance(String tag) {
		MessageDialog frag = new MessageDialog();
		frag.createArguments(tag);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false, false);

		// On recreation the bundle replaces whatever the setters stored. On a fresh start a null
		// title becomes an empty string, which keeps titleText visible but hides titleLayout (see
		// setTitle).
		if(savedInstanceState != null) {
			title = savedInstanceState.getString(TAG_TITLE);
			message = savedInstanceState.getString(TAG_MESSAGE);
			positiveLabel = savedInstanceState.getString(TAG_POSITIVE_LABEL);
			negativeLabel = savedInstanceState.getString(TAG_NEGATIVE_LABEL);
			showProgress = savedInstanceState.getBoolean(TAG_SHOW_PROGRESS);
		}
		else {
			if(title == null)
				title = "";
		}
	}

	@Override
	public void onCreateView(Bundle savedInstanceState) {
        titleText = (TextView) fv(R.id.text_dialogTitle);
        titleLayout = (LinearLayout) fv(R.id.layout_dialogTitle);
        closeButton = (ImageButton) fv(R.id.button_closeDialog);
		messageText = (TextView) fv(R.id.text_message);
		progressBar = (ProgressBar) fv(R.id.progress);
		buttonLayout = fv(R.id.layout_button);
		positiveButton = (Button) fv(R.id.button_positive);
		negativeButton = (Button) fv(R.id.button_negative);
		initializeViews();
	}

	@Override
	public void onResume() {
		super.onResume();
        // When U.isTablet returns false the dialog is made 80% as wide as the display, e.g. 1080
        // px gives 864 px; otherwise the window width is left as it is.
        if(!U.isTablet(getActivity())) {
            Display display = ((WindowManager) getActivity()
                    .getSystemService(getActivity().WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            display.getMetrics(displaymetrics);
            WindowManager.LayoutParams params = getDialog().getWindow()
                    .getAttributes();
            params.width = (int) (displaymetrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TAG_TITLE, title);
		outState.putString(TAG_MESSAGE, message);
		outState.putString(TAG_POSITIVE_LABEL, positiveLabel);
		outState.putString(TAG_NEGATIVE_LABEL, negativeLabel);
		outState.putBoolean(TAG_SHOW_PROGRESS, showProgress);
	}

	/**
	 * A null title hides titleText, and a null or empty title hides titleLayout. The text is only
	 * replaced for non-null titles, so a null leaves the previous text in the hidden view.
	 */
	public MessageDialog setTitle(String title) {
		this.title = title;
		if(!isViewCreated())
			return this;
		if(title != null)
			titleText.setText(title);
        titleText.setVisibility(title != null ? View.VISIBLE : View.GONE);
		titleLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		return this;
	}

	public MessageDialog setMessage(String message) {
		this.message = message;
		if(!isViewCreated())
			return this;
		// A null message is shown as empty text rather than hiding the view.
		messageText.setText(message != null ? message : "");
		return this;
	}

	/**
	 * A null label hides the positive button, and setButtonLayout then hides the whole button row
	 * if both labels are null.
	 */
	public MessageDialog setPositiveLabel(String positiveLabel) {
		this.positiveLabel = positiveLabel;
		if(!isViewCreated())
			return this;
		if(positiveLabel != null)
			positiveButton.setText(positiveLabel);
		positiveButton.setVisibility(positiveLabel != null ? View.VISIBLE : View.GONE);
		setButtonLayout();
		return this;
	}

	/**
	 * Same rules as setPositiveLabel, applied to the negative button.
	 */
	public MessageDialog setNegativeLabel(String negativeLabel) {
		this.negativeLabel = negativeLabel;
		if(!isViewCreated())
			return this;
		if(negativeLabel != null)
			negativeButton.setText(negativeLabel);
		negativeButton.setVisibility(negativeLabel != null ? View.VISIBLE : View.GONE);
		setButtonLayout();
		return this;
	}

	public MessageDialog showProgress(boolean showProgress) {
		this.showProgress = showProgress;
		if(!isViewCreated())
			return this;
		progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		return this;
	}

	private void initializeViews() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // The listener is called before dismiss, and the dialog is dismissed even when no
                // listener is set.
                if (positiveListener != null) {
                    positiveListener.onDialogPositive(MessageDialog.this, tag);
                }
				dismiss();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if (negativeListener != null) {
                    negativeListener.onDialogNegative(MessageDialog.this, tag);
                }
				dismiss();
			}
		});
		// Replays values set before the view existed. This must run after all views are assigned,
		// because each setter touches them once isViewCreated is true.
		setTitle(title);
		setMessage(message);
		setPositiveLabel(positiveLabel);
		setNegativeLabel(negativeLabel);
		showProgress(showProgress);
	}

	/**
	 * negativeButton is the last view looked up in onCreateView, so a non-null value means every
	 * view field has been assigned.
	 */
	private boolean isViewCreated() {
		return negativeButton != null;
	}

	private void setButtonLayout() {
		buttonLayout.setVisibility(positiveLabel == null && negativeLabel == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_message;
	}
}
