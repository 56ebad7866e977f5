/*
 * Popup with a two-button segment that switches between a table-of-contents list and a bookmark
 * list. A bottom bar holding a delete-all button is shown only with the bookmark list. The popup
 * only builds the views and switches between them; callers fill both lists and handle the button
 * through the getters.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.mileno.B2BLib.ebook0010.R;

/**
 * PDF 목차 Class
 *
 */
public class PdfTocPopup  extends DefaultPopup{
	
	private RadioGroup segment;
	private ListView tocListView;
	private ListView bookmarkListView;
	/**
	 * Bar holding the delete-all button, shown only together with the bookmark list.
	 */
	private View bottom;
	private Button deleteAllButton;
	
	public PdfTocPopup(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_toc_pdf, null);
		
		segment = (RadioGroup) view.findViewById(R.id.segment);
		tocListView = (ListView) view.findViewById(R.id.listview_toc);
		bookmarkListView = (ListView) view.findViewById(R.id.listview_bookmark);
		bottom = view.findViewById(R.id.layout_bottom);
		deleteAllButton = (Button) view.findViewById(R.id.button_delete_all);
		
		setContentView(view);
		setWidth(context.getResources().getDimensionPixelSize(R.dimen.popup_toc_width));
		setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_toc_height));
		
		initView();
	}
	
	public ListView getTocListView() {
		return tocListView;
	}
	public ListView getBookmarkListView() {
		return bookmarkListView;
	}
	public Button getDeleteAllButton() {
		return deleteAllButton;
	}
	
	/**
	 * 각 뷰에 이벤트를 설정한다.
	 */
	private void initView() {
		// The table of contents is selected before the listener is attached, so this call changes
		// no visibility, and the starting layout decides which list shows.
		segment.check(R.id.button_toc);
		segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.button_toc) {
					tocListView.setVisibility(View.VISIBLE);
					// The hidden list is INVISIBLE and keeps its space, while the bottom bar is
					// GONE and gives its space up.
					bookmarkListView.setVisibility(View.INVISIBLE);
					bottom.setVisibility(View.GONE);
				} else if (checkedId == R.id.button_bookmark) {
					tocListView.setVisibility(View.INVISIBLE);
					bookmarkListView.setVisibility(View.VISIBLE);
					bottom.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
