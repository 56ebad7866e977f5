/*
 * Popup that runs a text search on the document shown by a PDFView and lists the pages that have
 * hits. The search key or the search button calls search, which clears the shared result list and
 * starts the view's text search service. The service callbacks are posted to the view to update
 * the status text and append result rows. Tapping a row passes its page number to the listener,
 * and stopSearch disposes the running search.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.PdfSearchAdapter;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Util;

import java.text.MessageFormat;
import java.util.ArrayList;

import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.view.pdf.PDFView;

public class PdfSearchPopup  extends DefaultPopup {

	public interface OnSearchResultClickListener {
		public void onClick(int page);
	}
	private OnSearchResultClickListener onSearchResultClickListener;
	private Context context;
	private PDFView pdfView;
	private TextSearchService tss;
	private EditText editText;
	private Button searchButton;
	private Button deleteButton;
	private TextView status;
	private ListView listView;
	/**
	 * This is the same list object the adapter shows, so search can clear it directly.
	 */
	private ArrayList<PdfSearchAdapter.SearchResult> resultList;
	private PdfSearchAdapter resultAdapter;
	/**
	 * Status messages are loaded once in the constructor; textFinished is a MessageFormat pattern
	 * that receives the result count.
	 */
	private String textSearching;
	private String textFinished;
	private String textNone;
	private String textShort;

	public PdfSearchPopup(Context context, PDFView pdfView) {
		super(context);

		this.context = context;
		this.pdfView = pdfView;
		// The service belongs to the view, and the listener added in initView stays registered on
		// it.
		tss = pdfView.getTextSearchService();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_search_pdf, null);

		editText = (EditText) view.findViewById(R.id.edittext);
		searchButton = (Button) view.findViewById(R.id.button_search);
		deleteButton = (Button) view.findViewById(R.id.button_delete);
		status = (TextView) view.findViewById(R.id.textview_status);
		listView = (ListView) view.findViewById(R.id.listview);

		resultList = new ArrayList<PdfSearchAdapter.SearchResult>();
		resultAdapter = new PdfSearchAdapter(context, resultList);

		textSearching = context.getString(R.string.message_searching);
		textFinished = context.getString(R.string.message_search_finished);
		textNone = context.getString(R.string.message_search_result_none);
		textShort = context.getString(R.string.message_search_key_short);

		setContentView(view);
		setWidth(context.getResources().getDimensionPixelSize(R.dimen.popup_search_width));
		setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_search_height));

		initView();
	}

	public void setOnSearchResultClickListener(OnSearchResultClickListener l) {
		this.onSearchResultClickListener = l;
	}
	/**
	 * Ends the search in progress through the service; the rows already listed stay.
	 */
	public void stopSearch() {
		tss.disposeSearch();
	}

	/**
	 * 각 뷰에 이벤트를 설정한다.
	 */
	private void initView() {
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
				}
				// Returning false leaves the editor's own handling of the action in place.
				return false;
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		listView.setAdapter(resultAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onSearchResultClickListener != null) {
					// The row position indexes the adapter, and that result's page is what the
					// listener gets.
					onSearchResultClickListener.onClick(resultAdapter.getItem(position).getPage());
				}
			}
		});

		tss.addListener(new TextSearchListener() {

			@Override
			public void onTextSearchStarted(final TextSearchEvent event) {
				// Each callback posts its UI change to the view rather than touching the widgets
				// directly.
				pdfView.post(new Runnable() {

					@Override
					public void run() {
						status.setText(textSearching);
					}
				});
			}

			@Override
			public void onTextSearchedInPage(final TextSearchEvent e) {
				pdfView.post(new Runnable() {

					@Override
					public void run() {
						// Adds one row for the page in the event; for example, hits on pages 3 and
						// 7 give two rows.
						resultAdapter.add(new PdfSearchAdapter.SearchResult(e.page));
						resultAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onTextSearchFinished(final TextSearchEvent event) {
				pdfView.post(new Runnable() {

					@Override
					public void run() {
						// Uses the adapter's count; for example, 2 rows fill textFinished with 2.
						if (resultAdapter.getCount() == 0) {
							status.setText(textNone);
						} else {
							status.setText(MessageFormat.format(textFinished, resultAdapter.getCount()));
						}
					}
				});
			}

			@Override
			public void onTextSearchDisposed(TextSearchEvent event) {}
		});
	}

	/**
	 * 검색을 실행한다.
	 */
	private void search() {
		// A new search is ignored while one is running, so results from two queries never mix.
		if (tss.isSearchingNow()) return;

		String text = editText.getText().toString();
		// When StringUtil reports the text empty, only the short-key message is shown and no
		// search starts.
		if (StringUtil.isEmpty(text) == false) {
			// Clears the list given to the adapter and refreshes the view at once.
			resultList.clear();
			resultAdapter.notifyDataSetChanged();
			tss.startSearch(text, false, false, 0);
		} else {
			status.setText(textShort);
		}

		// The keyboard is hidden in both branches.
		Util.hideKeyBoard(context, editText);
	}
}
