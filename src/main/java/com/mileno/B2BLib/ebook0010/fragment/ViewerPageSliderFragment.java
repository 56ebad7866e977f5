/*
 * Drives a page slider whose SeekBar spans a fixed range of 10000 steps split into equal blocks of
 * unit steps per page. Progress divided by unit gives a zero-based page index, and reversal flips
 * that index. setPage and _getPage convert between 1-based pages and progress. Setters store their
 * values in fields, so values set before the view exists are applied in onViewStateRestored. The
 * host activity, if it implements PageSliderListner, hears about drags, page changes and undo
 * clicks.
 */
package com.mileno.B2BLib.ebook0010.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;

import java.text.MessageFormat;

public class ViewerPageSliderFragment extends BaseFragment {
    private static final String ARG_ENABLED = "enabled";
    private static final String ARG_REVERSED = "reversed";
    private static final String ARG_TOTAL_PAGE = "total_page";
    private static final String ARG_PAGE = "page";
    /**
     * The progress range that the pages are divided into.
     */
    private static final int MAX_SEEKBAR = 10000;

    private boolean enabled = false;
    private boolean reversed = false;
    private int totalPage = 1;
    private int page = 1;
    /**
     * The number of progress steps per page: MAX_SEEKBAR / totalPage, using integer division, and
     * never below 1.
     */
    private int unit = 1;

    public static final String TAG = "ViewerPageSliderFragment";

    public interface PageSliderListner {
        void onPageSliderStopTrackingTouch(float page);
        void onPageSliderProgressChanged(float page);
        void onPageUndoButtonClicked();
    }

    private PageSliderListner listener;

    private TextView      pageText;
    private SeekBar       pageSeekbar;
    private ImageButton   undoPageButton;

    public ViewerPageSliderFragment() {
    }

    public static ViewerPageSliderFragment newInstance() {
        ViewerPageSliderFragment fragment = new ViewerPageSliderFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is set only when the activity implements the interface; otherwise every
        // callback is skipped.
        if (activity instanceof PageSliderListner) {
            listener = (PageSliderListner) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        args.putBoolean(ARG_ENABLED, enabled);
        args.putBoolean(ARG_REVERSED, reversed);
        args.putInt(ARG_TOTAL_PAGE, totalPage);
        args.putInt(ARG_PAGE, page);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With no saved bundle, the field values set before the view existed are applied to the
        // newly created views.
        if (savedInstanceState == null) {
            setEnabled(enabled);
            setReversed(reversed);
            setTotalPage(totalPage);
            setPage(page);
        } else {
            setEnabled(savedInstanceState.getBoolean(ARG_ENABLED));
            setReversed(savedInstanceState.getBoolean(ARG_REVERSED));
            setTotalPage(savedInstanceState.getInt(ARG_TOTAL_PAGE));
            setPage(savedInstanceState.getInt(ARG_PAGE));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_viewer_pageslider;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        pageText = (TextView) fv(R.id.text_page);

        undoPageButton = (ImageButton) fv(R.id.button_undo_page);
        undoPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPageUndoButtonClicked();
                }
            }
        });
        // Hidden until setPageUndoButtonVisible(true) is called.
        undoPageButton.setVisibility(View.INVISIBLE);

        pageSeekbar = (SeekBar) fv(R.id.seek_page);
        pageSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            float startPosition = -1;
            float prevPosition;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Keeps the page field in step with where the thumb was released, so getPage and
                // saved state reflect the drag.
                page = _getPage();
                if (listener != null) {
                    listener.onPageSliderStopTrackingTouch(page);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startPosition = _getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float nowPosition = _getProgress();
                // notify only when the page actually changes
                boolean send = prevPosition != nowPosition;
                prevPosition = nowPosition;

                // Text is refreshed here only for user drags, because setPage refreshes it itself.
                if (fromUser) {
                    updatePageText();
                }
                if (listener != null) {
                    if (send) {
                        // Sent for programmatic changes as well, with the 1-based page after
                        // reversal.
                        listener.onPageSliderProgressChanged(_getPage());
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Before the view exists, only the field is stored; it is applied later in
        // onViewStateRestored.
        if (pageText != null) {
            pageSeekbar.setEnabled(enabled);
        }
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean getReversed() {
        return this.reversed;
    }

    /**
     * Values of zero or less count as 1 page. For example, 300 pages give unit 33 and max 9899;
     * 20000 pages give unit 0, which is raised to 1, and max 19999.
     */
    public void setTotalPage(int totalPage) {
        if (totalPage <= 0) {
            totalPage = 1;
        }
        this.totalPage = totalPage;
        this.unit = MAX_SEEKBAR / totalPage;
        if (this.unit <= 0) {
            this.unit = 1;
        }

        if (pageSeekbar != null) {
            // Ends at totalPage*unit - 1, so the last page's block of unit steps ends exactly at
            // the maximum.
            pageSeekbar.setMax(Math.round(Math.max(0, totalPage * unit - 1)));
        }
    }

    public float getTotalPage() {
        return this.totalPage;
    }

    public void setPage(int page) {
        this.page = page;
        if (pageSeekbar != null) {
            // Pages below 1 map to index 0. For example, with 300 pages and unit 33, page 5 is
            // index 4, giving progress 132; reversed, it is 300 - 4 - 1 = 295, giving progress
            // 9735.
            float progress = Math.max(0, page - 1);
            if (reversed) {
                progress = totalPage - progress - 1f;
            }

            pageSeekbar.setProgress(Math.round(progress * unit));
            updatePageText();
        }
    }

    public int getPage() {
        return this.page;
    }

    /**
     * Fills the page label with the calculating message formatted by MessageFormat; the view must
     * exist and the fragment must be attached.
     */
    public void setPageCalProgress(int progress) {
        pageText.setText(MessageFormat.format(getActivity().getResources().getString(R.string.msg_page_calculating), progress));
    }

    public void setPageUndoButtonVisible(boolean visible) {
        if (undoPageButton != null) {
            undoPageButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updatePageText() {
        pageText.setText(Math.round(_getPage()) + " / " + Math.round(totalPage));
    }

    /**
     * The inverse of setPage. Reversed progress 9735 with unit 33 gives index 295, so 300 - 295 =
     * page 5; unreversed, index 0 is page 1.
     */
    private int _getPage() {
        if (reversed) {
            return this.totalPage - _getProgress();
        } else {
            return _getProgress() + 1;
        }
    }

    /**
     * Integer division floors any step inside a page's block to that page's index.
     */
    private int _getProgress() {
        int val = pageSeekbar.getProgress();
        return val / unit;
    }

}
