/*
 * Lists bookmarks in a PDF reader and reuses inflated rows through a holder stored in each view's
 * tag. Each row shows the bookmark's chapter and a page number. That number is worked out from the
 * bookmark's stored percentage and the page count of the PDF view passed to the constructor.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Bookmark;

import java.util.ArrayList;

import udk.android.reader.view.pdf.PDFView;

public class PdfBookmarkAdapter extends ArrayAdapter<Bookmark> {

	private static final int LAYOUT_ID = R.layout.list_item_pdf_bookmark;
	
	private PDFView pdfView;
	
	public PdfBookmarkAdapter(Context context, ArrayList<Bookmark> items, PDFView pdfView) {
		super(context, LAYOUT_ID, items);
		
		this.pdfView = pdfView;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(LAYOUT_ID, null);
			
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.textview_title);
			holder.page = (TextView) view.findViewById(R.id.textview_page);
			
			view.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		Bookmark item = getItem(position);
		
		holder.title.setText(item.getChapter());
		// The product is truncated to int, not rounded: a percentage of 0.25 with 120 pages gives
		// 30, and 0.999 with 10 pages gives 9.
		holder.page.setText(String.valueOf((int)(item.getPercentage() * pdfView.getPageCount())));
		
		return view;
	}
	
	private static class ViewHolder {
		TextView title;
		TextView page;
	}
}
