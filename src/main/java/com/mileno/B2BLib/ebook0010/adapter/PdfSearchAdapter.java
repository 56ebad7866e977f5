/*
 * Lists search results, one row per SearchResult, each holding only a page number. The row label
 * is built from the page string resource, and rows are reused through a holder kept in the view's
 * tag.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

import java.text.MessageFormat;
import java.util.ArrayList;

public class PdfSearchAdapter extends ArrayAdapter<PdfSearchAdapter.SearchResult> {

	private static final int LAYOUT_ID = R.layout.list_item_pdf_search_result;
	
	private String textResult;
	
	public PdfSearchAdapter(Context context, ArrayList<SearchResult> items) {
		super(context, LAYOUT_ID, items);
		
		// The resource is read once and used as a MessageFormat pattern, so it needs a {0}
		// placeholder for the page number to appear.
		textResult = context.getString(R.string.page);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(LAYOUT_ID, null);
			
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.textview);
			
			view.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		SearchResult item = getItem(position);
		
		// MessageFormat formats the int with the locale's number format, so a page of 1234 can
		// appear with a grouping separator, such as 1,234.
		holder.title.setText(MessageFormat.format(textResult, item.getPage()));
		
		return view;
	}

	private static class ViewHolder {
		TextView title;
	}
	
	public static class SearchResult {
		private int page;
		
		public SearchResult(int page) {
			this.page = page;
		}

		public int getPage() {
			return page;
		}
	}
}
