/*
 * Shows the reading position as a seek bar plus labels for the current page, an optional facing
 * page, the pages left and a jump-back history page, and reports navigation to a host through
 * NavigatorFunction. Pages count from 1 while the seek bar counts from 0, so every crossing
 * between them adds or subtracts one. A drag or a tap on the history label calls saveHistory,
 * updates history, then asks the host to movePage. While the loading flag is set, the setters and
 * updateText return early.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

import java.text.MessageFormat;

public class EpubPageNavigator extends LinearLayout {
    private String strHistoryBack;
    private String strPageNumber;
    private String strPageRemainder;
    private TextView historyBackView;
    private TextView pageNumberView;
    private TextView pageNumberView2;
    private TextView pageRemainderView;
    private SeekBar seekBar;
    private Activity activity;

    /**
     * Host callback; it stays null until setNavigatorFunction, and the seek listener checks it
     * before each call.
     */
    private NavigatorFunction navigatorFunction;
    /**
     * max and page count from 1 and stay 0 until the host sets them; history is the page the back
     * label returns to, and historyTemp holds the page a drag started on until the drag ends.
     */
    private int max = 0, page = 0, history = 0, historyTemp = 0;
    private boolean loading = false;
    private boolean twoPageMode = false;

    /**
     * movePage receives a 1-based page; saveHistory is called just before the navigator changes
     * its history page, so the host can record the old position.
     */
    public interface NavigatorFunction {
        public void movePage(int pageNumber);

        public void saveHistory();
    }

    public EpubPageNavigator(Context context) {
        super(context);
        init();
    }

    public EpubPageNavigator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public EpubPageNavigator(Context context, AttributeSet attributeSet,
                             int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    public void setNavigatorFunction(NavigatorFunction listener) {
        navigatorFunction = listener;
    }

    /**
     * Values below 1 are ignored so the bar max, max - 1, never goes negative; for 300 pages the
     * bar runs from 0 to 299.
     */
    public void setMax(int newMax) {
        if (isLoading() || newMax < 1) {
            return;
        }
        max = newMax;
        seekBar.setMax(max - 1);
    }

    public void setPage(int newPage) {
        if (isLoading()) {
            return;
        }
        // Pages below 1 are clamped to 1, so progress is never negative; the page is not checked
        // against max.
        if (newPage < 1) {
            newPage = 1;
        }
        page = newPage;
        seekBar.setProgress(page - 1);
        updateText();
    }

    public int getPage() {
        return page;
    }

    public void setHistory(int newHistory) {
        setHistory(newHistory, true);
    }

    /**
     * The callback runs before history is overwritten; the drag handler passes false because it
     * already called saveHistory at touch start.
     */
    public void setHistory(int newHistory, boolean isSaveHistory) {
        if (isLoading() || newHistory < 1) {
            return;
        }

        if (isSaveHistory && navigatorFunction != null) {
            navigatorFunction.saveHistory();
        }
        history = newHistory;
        updateText();
    }

    public int getHistory() {
        return history;
    }

    public void setLoading(boolean b) {
        loading = b;
        // Entering loading clears the facing-page label; leaving it writes the loading message
        // formatted with 100 into the page label, which stays until a setter calls updateText.
        if (loading) {

            pageNumberView2.setText("");
        } else {
            String format = getContext().getString(
                    R.string.page_navigator_loading_message);
            pageNumberView.setText(MessageFormat.format(format, 100));
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoadingMessage(String message) {
        if (!isLoading()) {
            return;
        }
        pageNumberView.setText(message);
    }

    public void setShowPageOnly(boolean showPageOnly) {
        if (isLoading()) {
            return;
        }
        if (showPageOnly) {
            seekBar.setVisibility(View.INVISIBLE);
            pageRemainderView.setVisibility(View.INVISIBLE);
            historyBackView.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            pageRemainderView.setVisibility(View.VISIBLE);
            historyBackView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Not blocked by the loading flag, so visibility changes at once while the text refresh waits
     * until loading ends.
     */
    public void setTwoPageMode(boolean twoPageMode) {
        this.twoPageMode = twoPageMode;
        if (twoPageMode) {
            pageNumberView2.setVisibility(View.VISIBLE);

        } else {
            pageNumberView2.setVisibility(View.GONE);
        }
        updateText();
    }

    /**
     * true swaps in the black progress and thumb drawables and the inverse text colour, false
     * restores the default drawables and colour.
     */
    public void invertScreen(boolean isWhiteMode) {

        Resources resource = activity.getResources();
        int colorOrigin = resource.getColor(R.color.text_epub_default);
        int colorInverse = resource.getColor(R.color.text_epub_invert);


        if (isWhiteMode) {
            Drawable dr = seekBar.getProgressDrawable();

            int progressCurrent = seekBar.getProgress();
            Rect bounds = dr.getBounds();
            Drawable drNew = resource.getDrawable(R.drawable.progress_navigator_epub_black);
            drNew.setBounds(bounds);

            this.seekBar.setProgressDrawable(drNew);
            Drawable thumbButton = resource.getDrawable(R.drawable.epub_black_progressbar_btn);

            thumbButton.setBounds(0, 0, thumbButton.getIntrinsicWidth(), thumbButton.getIntrinsicHeight());
            this.seekBar.setThumb(thumbButton);

            // Moving progress to 0 and back makes the bar show its new drawables at the current
            // position, since setting the unchanged value again would be ignored.
            this.seekBar.setProgress(0);
            this.seekBar.setProgress(progressCurrent);

            historyBackView.setTextColor(colorInverse);
            pageNumberView.setTextColor(colorInverse);
            pageNumberView2.setTextColor(colorInverse);
            pageRemainderView.setTextColor(colorInverse);
        } else {

            Drawable dr = seekBar.getProgressDrawable();

            int progressCurrent = seekBar.getProgress();
            Rect bounds = dr.getBounds();
            Drawable drNew = resource.getDrawable(R.drawable.progress_navigator_epub);
            drNew.setBounds(bounds);

            this.seekBar.setProgressDrawable(drNew);
            Drawable thumbButton = resource.getDrawable(R.drawable.epub_progressbar_btn);

            thumbButton.setBounds(0, 0, thumbButton.getIntrinsicWidth(), thumbButton.getIntrinsicHeight());
            this.seekBar.setThumb(thumbButton);

            this.seekBar.setProgress(0);
            this.seekBar.setProgress(progressCurrent);
            historyBackView.setTextColor(colorOrigin);
            pageNumberView.setTextColor(colorOrigin);
            pageNumberView2.setTextColor(colorOrigin);
            pageRemainderView.setTextColor(colorOrigin);
        }
    }

    private void init() {
        // The context must be an Activity, or this cast throws during construction.
        activity = (Activity) getContext();
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_page_navigator_epub, this, true);

        strHistoryBack = getResources().getString(R.string.history_back);
        strPageNumber = getResources().getString(R.string.page_number);
        strPageRemainder = getResources().getString(R.string.page_remainder);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        historyBackView = (TextView) findViewById(R.id.textview_history_back);
        pageNumberView = (TextView) findViewById(R.id.textview_page_number);
        pageNumberView2 = (TextView) findViewById(R.id.textview_page_number2);
        pageRemainderView = (TextView) findViewById(R.id.textview_page_remainder);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags update the labels live; the host is asked to move just once,
                // when the drag ends.
                if (!fromUser) {
                    return;
                }
                page = progress + 1;
                updateText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (navigatorFunction != null) {
                    navigatorFunction.saveHistory();
                }
                // Records the page before the drag; dragging from page 10 to 50 later sets history
                // to 10 and calls movePage(50).
                historyTemp = seekBar.getProgress() + 1;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setHistory(historyTemp, false);
                if (navigatorFunction != null) {
                    navigatorFunction.movePage(seekBar.getProgress() + 1);
                }
            }
        });


        historyBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back label swaps positions: on page 50 with history 10, history becomes 50
                // and the host moves to page 10, so a second tap returns to 50.
                if (history < 1) {
                    return;
                }
                int temp = getHistory();
                setHistory(page, true);
                navigatorFunction.movePage(temp);
            }
        });

        // Applies the default single-page mode, hiding the facing-page label until
        // setTwoPageMode(true).
        setTwoPageMode(twoPageMode);
    }

    private void updateText() {
        // Skipped while loading or before setMax, so the labels keep their last text.
        if (loading || max < 1) {
            return;
        }
        pageNumberView.setText(MessageFormat
                .format(strPageNumber, max, page));
        if (twoPageMode) {
            // The facing page is shown only if it exists; with 300 pages on page 300 it is blank
            // and the remainder label reads 0.
            if ((page + 1) <= max) {
                pageNumberView2.setText(MessageFormat.format(strPageNumber,
                        max, page + 1));
            } else {
                pageNumberView2.setText("");
            }

        }
        pageRemainderView.setText(MessageFormat.format(strPageRemainder,
                max - page));
        if (history > 0) {
            historyBackView.setText(MessageFormat.format(strHistoryBack,
                    history));
        }
    }
}
