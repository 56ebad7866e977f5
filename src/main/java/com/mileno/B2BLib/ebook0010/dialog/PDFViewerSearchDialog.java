/*
 * Runs a full-screen search dialog that searches the open PDF through a listener and, at the same
 * time, loads the keyword into three web views showing external dictionary and encyclopedia pages.
 * The listener comes from the host activity in onAttach or from setListener, and the dialog calls
 * startSearch and stopSearch on it. setSearchProgress, setStatusText and completeSearch are the
 * entry points for pushing progress and results back into the view. Results fill a list shared
 * with the adapter; picking one reports it to the listener and closes the dialog, and every
 * dismissal stops the search.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.PDFViewerSearchAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.utils.U;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * PDFViewer Search Dialog
 */
public class PDFViewerSearchDialog extends BaseDialogFragment implements CompoundButton.OnCheckedChangeListener {
	public static final String TAG = PDFViewerSearchDialog.class.getSimpleName();

	/**
	 * The text-search radio id doubles as the selector passed to setVisibilityResultLayout, and
	 * only this id shows the result list.
	 */
	private static final int RESULT_TEXT = R.id.radio_search_text;

	@SuppressWarnings({"UnusedDeclaration"})
	public interface PDFViewerSearchDialogListener {
		void startSearch(String keyword);

		void stopSearch();

        void onSearchResultItemClicked(PDFViewerSearchAdapter.SearchResult item);

        void onSearchDialogDismiss();
	}

    private ImageButton closeButton;
    private TextView resultText;
	private EditText keywordEditText;
    private ImageButton clearKeywordButton;
	private RadioButton textSearchRadio;
	private RadioButton krSearchRadio;
	private RadioButton enSearchRadio;
	private RadioButton termsSearchRadio;
	private LinearLayout resultLayout;
	private ListView resultList;
	private WebView resultWebKR;
	private WebView resultWebEN;
	private WebView resultWebTerms;
	private ProgressBar loadingProgress;

	private PDFViewerSearchDialogListener listener;
	private String searchKeyword;
	/**
	 * Keyword of the last search handed to the listener. Because it starts empty, the first
	 * non-empty keyword starts a search whenever a listener is set.
	 */
	private String curSearchKeyword;
    private TextView titleText;
    private ArrayList<PDFViewerSearchAdapter.SearchResult> items;
	private PDFViewerSearchAdapter adapter;

	public PDFViewerSearchDialog() {
		curSearchKeyword = "";
	}

    public static PDFViewerSearchDialog newInstance() {
		PDFViewerSearchDialog frag = new PDFViewerSearchDialog();
		frag.createArguments(TAG);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity implementing the interface becomes the listener; setListener can still
		// replace it afterwards.
		if (activity instanceof PDFViewerSearchDialogListener) {
			this.listener = (PDFViewerSearchDialogListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true, false);
	}

	@Override
	public void onResume() {

        // Sizes the window to the full display width and height, e.g. 1080x1920 px, before
        // super.onResume runs.
        Display display = ((WindowManager) getActivity()
                .getSystemService(getActivity().WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = displaymetrics.widthPixels;
        params.height = displaymetrics.heightPixels;
        getDialog().getWindow().setAttributes(params);

		super.onResume();
	}

	@Override
	public void onCreateView(Bundle savedInstanceState) {
        // The list is created here and handed to the adapter in initializeViews. completeSearch
        // and clear change it in place, so the adapter keeps seeing the same list.
        items = new ArrayList<PDFViewerSearchAdapter.SearchResult>();
		initializeViews();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// stopSearch comes first, so the PDF search is halted before the host is told the dialog
		// is gone. This runs for the close button, for item clicks and for any other dismissal.
		if (listener != null) {
			listener.stopSearch();
			listener.onSearchDialogDismiss();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initializeViews() {
        closeButton = (ImageButton)fv(R.id.button_exit);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleText = (TextView)fv(R.id.text_search_title);
        resultText = (TextView) fv(R.id.text_search_result);
        keywordEditText = (EditText) fv(R.id.edittext_keyword);
        // The watcher is attached in a posted runnable, so the setText calls later in this method
        // do not trigger it. clearKeywordButton, which is assigned further down, is therefore
        // already set when the watcher first fires.
        keywordEditText.post(new Runnable() {
            @Override
            public void run() {
                keywordEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String keyword = editable.toString();
                        clearKeywordButton.setVisibility(TextUtils.isEmpty(keyword) ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });
		keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the search action is handled. Returning search's result leaves the event
				// unconsumed when the keyword is empty.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword = textView.getText().toString();
					return search();
				}
				return false;
			}
		});
		keywordEditText.setText("");
        clearKeywordButton = (ImageButton) fv(R.id.button_search_close);
        clearKeywordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				keywordEditText.setText("");
			}
		});
		textSearchRadio = (RadioButton) fv(RESULT_TEXT);
		textSearchRadio.setOnCheckedChangeListener(this);
        resultLayout = (LinearLayout) fv(R.id.layout_search_result);
        adapter = new PDFViewerSearchAdapter(getActivity(), items);
        resultList = (ListView) fv(R.id.listview_search);
        // The position indexes items directly, which works because the adapter shows that same
        // list.
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null)
                    listener.onSearchResultItemClicked(items.get(position));
                dismiss();
            }
        });
        resultList.setAdapter(adapter);
        resultWebKR = (WebView) fv(R.id.webview_search_kr);
		resultWebKR.setWebViewClient(new WebViewClientClass());
		resultWebKR.getSettings().setJavaScriptEnabled(true);
        resultWebEN = (WebView) fv(R.id.webview_search_en);
		resultWebEN.setWebViewClient(new WebViewClientClass());
		resultWebEN.getSettings().setJavaScriptEnabled(true);
        resultWebTerms = (WebView) fv(R.id.webview_search_terms);
		resultWebTerms.setWebViewClient(new WebViewClientClass());
		resultWebTerms.getSettings().setJavaScriptEnabled(true);
        loadingProgress = (ProgressBar) fv(R.id.progress_loading);
        loadingProgress.setVisibility(View.GONE);

		// Restores the keyword held in the field into the new views. Checking the radio can run
		// onCheckedChanged, which itself searches with the box text.
		keywordEditText.setText(searchKeyword);
		textSearchRadio.setChecked(true);
		setVisibilityResultLayout(RESULT_TEXT);

		if (!TextUtils.isEmpty(searchKeyword)) {
			search();
		}
	}

	/**
	 * Any id other than RESULT_TEXT hides the result list and unchecks the text radio.
	 */
	public void setVisibilityResultLayout(int id) {
        resultLayout.setVisibility(id == RESULT_TEXT ? View.VISIBLE : View.GONE);
        textSearchRadio.setChecked(id == RESULT_TEXT);
	}

	public void clear() {
        items.clear();
        adapter.notifyDataSetChanged();
        resultText.setText("");
	}

    /**
     * The passed list is copied into the shared items list rather than swapped in, because the
     * adapter holds items. On success MessageFormat fills the count string with the list size,
     * e.g. 12 hits gives 12. On failure the text is ERROR in opaque red. In both cases the loading
     * bar is hidden.
     */
    public void completeSearch(ArrayList<PDFViewerSearchAdapter.SearchResult> items, boolean success) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();

        int textColor;
        String text;
        if(success){
            text = MessageFormat.format(getActivity().getResources().getString(R.string.viewer_dialog_search_result_count), items.size());
            textColor = getResources().getColor(R.color.main_text_color);
        } else {
            text = "ERROR";
            textColor = 0xFFFF0000;
        }
        resultText.setTextColor(textColor);
        resultText.setText(text);
        resultText.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
	}

    public void setStatusText(String text) {
        resultText.setText(text);
    }

    /**
     * The loading bar is shown only while the text radio is checked, and each call formats the
     * page number into the progress string.
     */
    public void setSearchProgress(int page){
        if(textSearchRadio.isChecked()){
            if(loadingProgress.getVisibility() == View.GONE)
                loadingProgress.setVisibility(View.VISIBLE);
        }
        resultText.setText(MessageFormat.format(r.s(R.string.viewer_dialog_search_porgress), page));
    }

	public PDFViewerSearchDialog setListener(PDFViewerSearchDialogListener listener) {
		this.listener = listener;
		return this;
	}

    @SuppressWarnings({"ConstantConditions"})
	private boolean search() {
		// The trimmed keyword is written back to the field and to the edit box, e.g. "  pdf "
		// becomes "pdf". An empty result shows the keyboard and returns false.
		String trimKeyword = searchKeyword.trim();
		searchKeyword = trimKeyword;
		if (TextUtils.isEmpty(trimKeyword)) {
			U.showKeyBoard(keywordEditText);
			return false;
		}

		U.hideKeyBoard(keywordEditText);
		keywordEditText.setText(trimKeyword);

		//Search pdf using pdfviewer
        if (listener != null && !curSearchKeyword.equalsIgnoreCase(searchKeyword)){
            // Reached only when the keyword differs from curSearchKeyword ignoring case, so "PDF"
            // after "pdf" keeps the running search, while the web pages below still reload on
            // every call.
            listener.startSearch(searchKeyword);
            curSearchKeyword = searchKeyword;
            loadingProgress.setVisibility(View.VISIBLE);
        }

        // Each web view gets the keyword encoded with Uri.encode, so spaces and non-ASCII text
        // stay valid in the query or path.
        resultWebKR.loadUrl("http://m.krdic.naver.com/search.nhn?dic_where=krdic&query=" + Uri.encode(searchKeyword));
        resultWebEN.loadUrl("http://m.endic.naver.com/search.nhn?searchOption=all&query=" + Uri.encode(searchKeyword));
        resultWebTerms.loadUrl("https://ko.m.wikipedia.org/wiki/" + Uri.encode(searchKeyword));
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the newly checked button acts. It resets the title, selects its result area and
        // searches with the current box text.
        if(isChecked){
            String title = getString(R.string.viewer_dialog_search_title);
            titleText.setText(title);
            setVisibilityResultLayout(compoundButton.getId());
            searchKeyword = keywordEditText.getText().toString();
            search();
        }
	}

    @Override
    public int getLayoutId() {
        return R.layout.dialog_viewer_search;
    }

    /**
     * All three web views and the text search share loadingProgress, so whichever page start, page
     * finish or search event comes last decides whether it shows.
     */
    private class WebViewClientClass extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingProgress.setVisibility(View.GONE);
        }
    }
	
}
