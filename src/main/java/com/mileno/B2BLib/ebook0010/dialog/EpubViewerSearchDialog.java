/*
 * Hosts a keyword search dialog: the user types a keyword, the host activity runs the search
 * through the listener, and the host pushes progress and results back through setSearchProgress,
 * completeSearch and clear. The items list is shared with the adapter, so results are replaced in
 * place and the adapter is then notified. onCreateView must run before clear, completeSearch or
 * setSearchProgress, because items, adapter and resultText are only assigned there. Any dismissal,
 * including the one after a result click, calls stopSearch and then onSearchDialogDismiss.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.ViewerSearchResultAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.model.ViewerSearchResult;
import com.mileno.B2BLib.ebook0010.utils.U;

import java.text.MessageFormat;
import java.util.ArrayList;

public class EpubViewerSearchDialog extends BaseDialogFragment {

	public static final String TAG = "EpubViewerSearchDialog";
	/**
	 * Holds the results shown in the list; the adapter is built on this same instance, and item
	 * clicks index into it by list position.
	 */
	private ArrayList<ViewerSearchResult> items;

	private TextView resultText;
	private ListView resultList;
	private EditText keywordEditText;
	private ImageButton clearKeywordButton;
	private ViewerSearchResultAdapter adapter;

	private EpubViewerSearchDialogListener listener;

	public interface EpubViewerSearchDialogListener {
		public void startSearch(String keyword);
		public void stopSearch();
		public void onSearchResultItemClicked(ViewerSearchResult item);
		public void onSearchDialogDismiss();
	}

	public static EpubViewerSearchDialog newInstance() {
		EpubViewerSearchDialog dialog = new EpubViewerSearchDialog();
		dialog.createArguments(TAG);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity implements the interface, this replaces any listener given earlier
		// through setListener; otherwise searches, clicks and dismissals reach no one unless
		// setListener is used.
		if (activity instanceof EpubViewerSearchDialogListener) {
			listener = (EpubViewerSearchDialogListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true, false);
	}

	/**
	 * 다이얼롭 레이아웃 조정
	 */
	@Override
	public void onResume() {
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		float widthRatio = 0.8f; // 너비비율 80%
		double heightRatio = 0.8;

		// Only tablets held at 90 or 270 degrees narrow to 60%; phones and portrait tablets keep
		// 80%, e.g. 1080 px wide gives 864 px.
		if (U.isTablet(getActivity())) {
			if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
				widthRatio = 0.6f;
			}
		}
		params.width = (int) (metrics.widthPixels * widthRatio);
		params.height = (int) (metrics.heightPixels * heightRatio);

		getDialog().getWindow().setAttributes(params);

		keywordEditText.requestFocus();
		// The soft keyboard is requested 200 ms after focus is requested, not at once.
		keywordEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) keywordEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(keywordEditText, 0);
			}
		}, 200);

		super.onResume();
	}

	@Override
	public void onCreateView(Bundle savedInstanceState) {
		// The list is recreated on each view creation, so results from a previous view are not
		// kept.
		items = new ArrayList<ViewerSearchResult>();
		initializeViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

	/**
	 * 다이얼로그의 뷰들을 생성하고 초기화, 이벤트 리스너 등 설정
	 */
	private void initializeViews() {
		resultText = (TextView) fv(R.id.text_search_result);
		keywordEditText = (EditText) fv(R.id.edittext_keyword);
		// The watcher is attached in a posted runnable, so it runs after initializeViews has
		// assigned clearKeywordButton, and the setText("") below fires before the watcher exists.
		keywordEditText.post(new Runnable() {
			@Override
			public void run() {
				keywordEditText.addTextChangedListener(new TextWatcher() {
					String prev = keywordEditText.getText().toString();
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override
					public void afterTextChanged(Editable s) {
						String curr = s.toString();
						// The clear button is shown only while the field holds text.
						clearKeywordButton.setVisibility(TextUtils.isEmpty(curr) ? View.GONE : View.VISIBLE);
						prev = curr;
					}
				});
			}
		});
		keywordEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action starts a search; returning false, for other actions or a
				// blank keyword, leaves the event unhandled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					return search(v.getText().toString());
				}
				return false;
			}
		});
		keywordEditText.setText("");
		// search keyword remove button
		clearKeywordButton = (ImageButton) fv(R.id.button_search_close);
		clearKeywordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keywordEditText.setText("");
			}
		});
		adapter = new ViewerSearchResultAdapter(getActivity(), items);
		
		resultList = (ListView) fv(R.id.listview_search);
		resultList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The host sees the clicked item before dismiss, which then triggers stopSearch
				// and onSearchDialogDismiss through onDismiss.
				if (listener != null) {
					listener.onSearchResultItemClicked(items.get(position));
				}
				dismiss();
			}
		});
		resultList.setAdapter(adapter);
	}

	public void clear() {
		items.clear();
		adapter.notifyDataSetChanged();
		resultText.setText("");
	}

	/**
	 * isWithinLimit picks the message: a result count in the normal text color, or a red
	 * over-limit message plus a notice dialog.
	 */
	public void completeSearch(ArrayList<ViewerSearchResult> result, boolean isWithinLimit) {
		items.clear();
		items.addAll(result);
		adapter.notifyDataSetChanged();

		int color = -1;
		String msg = "";
		if (isWithinLimit) { // 검색성공. 검색결과 수 표시.
			// MessageFormat formats the count with locale grouping, so 1234 results show as 1,234.
			msg = MessageFormat.format(getActivity().getResources().getString(R.string.viewer_dialog_search_result_count), result.size());
			color = getResources().getColor(R.color.main_text_color);
		} else { // 검색 한계개수 초과. 검색을 다시 유도하는 메시지 표시.
			msg = r.s(R.string.msg_search_over_search_limit);
			color = Color.RED;

			// The notice is shown only when fdf finds nothing under the "over_search_limit" tag,
			// so repeated over-limit results open at most one notice.
			if (fdf("over_search_limit") == null) {
				MessageDialog dialog = MessageDialog.newInstance("over_search_limit");
				dialog.setTitle(r.s(R.string.str_noti));
				dialog.setMessage(r.s(R.string.msg_search_recomend_research));
				dialog.setPositiveLabel(r.s(R.string.str_confirm));
				sdf(dialog);
			}
		}

		resultText.setTextColor(color);
		resultText.setText(msg);
		resultText.setVisibility(View.VISIBLE);
	}

	/**
	 * The page count replaces any earlier message and resets the color, which completeSearch may
	 * have set to red.
	 */
	public void setSearchProgress(int progressPages) {
		resultText.setTextColor(getResources().getColor(R.color.main_text_color));
		resultText.setText(MessageFormat.format(r.s(R.string.viewer_dialog_search_porgress), progressPages));
	}

	public EpubViewerSearchDialog setListener(EpubViewerSearchDialogListener listener) {
		this.listener = listener;
		return this;
	}

	private boolean search(String keyword) {
		// Trimming turns "  cat " into "cat", and an all-space keyword is rejected here.
		keyword = keyword.trim();
		if (TextUtils.isEmpty(keyword)) {
			return false;
		}

		U.hideKeyBoard(keywordEditText);
		// The trimmed keyword is written back, so the field shows exactly what was searched.
		keywordEditText.setText(keyword);
		if (listener != null) {
			listener.startSearch(keyword);
		}
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// stopSearch always comes before onSearchDialogDismiss.
		if (listener != null) {
			listener.stopSearch();
			listener.onSearchDialogDismiss();
		}
		super.onDismiss(dialog);
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_viewer_search;
	}
}
