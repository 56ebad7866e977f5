/*
 * Tracks 1-based max, page and history pages against a 0-based seek bar, writes page,
 * remaining-pages and history labels, and tells the host through movePage where to go. The host
 * gets no callback when history changes, and the history button stays hidden until the first
 * history page is set. The loading flag blocks the setters and label updates until
 * setLoading(false).
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

import java.text.MessageFormat;

public class PageNavigator extends LinearLayout {
	private String strHistoryBack, strPageNumber, strPageRemainder;
	private Button historyBackButton;
	private TextView pageNumberView;
	private TextView pageRemainderView;
	private SeekBar seekBar;
	private Activity activity;

	private NavigatorFunction navigatorFunction;
	/**
	 * page and max stay 0 until the host sets them; historyTemp keeps the page a drag started on.
	 */
	private int max = 0, page = 0, history = 0, historyTemp = 0;
	private boolean loading = false;

	public interface NavigatorFunction {
		public void movePage(int pageNumber);
	}

	public PageNavigator(Context context) {
		super(context);
		init();
	}

	public PageNavigator(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public PageNavigator(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}

	public void setNavigatorFunction(NavigatorFunction listener) {
		navigatorFunction = listener;
	}

	/**
	 * Seek bar progress is page - 1, so the bar max is max - 1; values below 1 are ignored.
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

	/**
	 * Any accepted history page makes the back button visible, even while setShowPageOnly(true)
	 * has hidden it.
	 */
	public void setHistory(int newHistory) {
		if (isLoading() || newHistory < 1) {
			return;
		}
		historyBackButton.setVisibility(View.VISIBLE);
		history = newHistory;
		updateText();
	}

	public int getHistory() {
		return history;
	}

	public void setLoading(boolean b) {
		loading = b;
		// Leaving loading writes the loading message formatted with 100 into the page label; it
		// stays until a setter calls updateText.
		if (!loading) {
			String format = getContext().getString(R.string.page_navigator_loading_message);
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
			// Showing all controls again makes the back button visible only once a history page has
			// been set.
			historyBackButton.setVisibility(View.INVISIBLE);
		} else {
			seekBar.setVisibility(View.VISIBLE);
			pageRemainderView.setVisibility(View.VISIBLE);
			historyBackButton.setVisibility(history > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void init() {
		activity = (Activity) getContext();
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.widget_page_navigator, this, true);

		strHistoryBack = getResources().getString(R.string.history_back);
		strPageNumber = getResources().getString(R.string.page_number);
		strPageRemainder = getResources().getString(R.string.page_remainder);

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		historyBackButton = (Button) findViewById(R.id.button_history_back);
		pageNumberView = (TextView) findViewById(R.id.textview_page_number);
		pageRemainderView = (TextView) findViewById(R.id.textview_page_remainder);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes made by setPage are ignored here; only drags update page and the labels
				// live.
				if (!fromUser) {
					return;
				}
				page = progress + 1;
				updateText();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging from page 10 to page 50 sets history to 10 and calls movePage(50).
				historyTemp = seekBar.getProgress() + 1;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setHistory(historyTemp);
				if (navigatorFunction != null) {
					navigatorFunction.movePage(seekBar.getProgress() + 1);
				}
			}
		});
		// Hidden until setHistory accepts a page, since there is nowhere to go back to yet.
		historyBackButton.setVisibility(INVISIBLE);
		historyBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps positions: on page 50 with history 10, history becomes 50 and the host
				// moves to page 10.
				if (history < 1) {
					return;
				}
				int temp = getHistory();
				setHistory(page);
				navigatorFunction.movePage(temp);
			}
		});
	}

	private void updateText() {
		// Skipped while loading or before setMax, so labels keep their last text; the history
		// label is written only once a history page exists.
		if (loading || max < 1) {
			return;
		}
		pageNumberView.setText(MessageFormat.format(strPageNumber, max, page));
		pageRemainderView.setText(MessageFormat.format(strPageRemainder, max - page));
		if (history > 0) {
			historyBackButton.setText(MessageFormat.format(strHistoryBack, history));
		}
	}
}
