/*
 * Lets the reader set a text-to-speech timer on a 24-hour TimePicker and mirrors the picked time
 * into an "HH:MM:00" label. The initial hour and minute come from getViewerTTSTimerHour and
 * getViewerTTSTimerMinute. Start saves the picked values through the matching setters, tells the
 * host through ViewerTTSDialogListener and closes, but a 00:00 time gets an alert instead. Back
 * notifies the host and closes. Reset zeroes the picker and notifies the host while staying open.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;

public class EpubViewerTTSDialog extends BaseDialogFragment {
    public static final String TAG = EpubViewerTTSDialog.class.getSimpleName();
    private TimePicker timePicker;
    private ImageButton backButton;
    private ImageButton resetButton;
    private ImageButton startButton;

    private TextView timeText;

    private ViewerTTSDialogListener listener;

    public static EpubViewerTTSDialog newInstance() {
        EpubViewerTTSDialog fragment = new EpubViewerTTSDialog();
        fragment.createArguments(TAG);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, every button still works locally and
        // no callbacks are sent.
        if (activity instanceof ViewerTTSDialogListener) listener = (ViewerTTSDialogListener) activity;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        timePicker = fv(R.id.timepicker_tts);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(sp.getViewerTTSTimerHour());
        timePicker.setCurrentMinute(sp.getViewerTTSTimerMinute());
        // The listener is attached after the initial setCurrentHour and setCurrentMinute calls, so
        // those calls cannot reach timeText before it is assigned below.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Seconds are always zero; hour 1 and minute 5 show as "01:05:00".
                timeText.setText(String.format("%02d:%02d:00", hourOfDay, minute));
            }
        });

        timeText = fv(R.id.text_tts_timer);
        timeText.setText(String.format("%02d:%02d:00", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));

        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTimerCloseButtonClicked();
                dismiss();
            }
        });

        startButton = fv(R.id.button_tts_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();

                // The picker gives no negative values, so this rejects exactly 00:00, leaving the
                // stored values unchanged and the dialog open. The alert appears only when fdf
                // returns null for MessageDialog.TAG.
                if (hour <= 0 && minute <= 0) {
                    if (fdf(MessageDialog.TAG) == null) {
                        final MessageDialog messageDialog = MessageDialog.newInstance(MessageDialog.TAG);
                        messageDialog.setTitle("알림");
                        messageDialog.setMessage("타이머 시간을 설정해 주세요");
                        messageDialog.setPositiveLabel(r.s(R.string.str_confirm));
                        sdf(messageDialog);
                    }
                    return;
                }

                // The values are stored before the callback, so the host reads the new time inside
                // onTimerStartButtonClicked.
                sp.setViewerTTSTimerHour(hour);
                sp.setViewerTTSTimerMinute(minute);
                if (listener != null) listener.onTimerStartButtonClicked();
                dismiss();
            }
        });

        resetButton = fv(R.id.button_tts_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the picker is zeroed; the stored hour and minute stay as they were until
                // Start succeeds.
                timePicker.setCurrentHour(0);
                timePicker.setCurrentMinute(0);
                if (listener != null) listener.onTimerCancelButtonClicked();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // The window takes the full display size.
        lp.width = displaymetrics.widthPixels;
        lp.height = displaymetrics.heightPixels;
        getDialog().getWindow().setAttributes(lp);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_viewer_tts_timer_setting;
    }

    public interface ViewerTTSDialogListener {
        void onTimerStartButtonClicked();

        void onTimerCancelButtonClicked();

        void onTimerCloseButtonClicked();
    }
}
