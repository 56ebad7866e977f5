/*
 * Shows a plain table of contents list where each row has a title and its page number, recycling
 * rows through a holder kept in the view tag. getItemPage turns a row position into that row's
 * page. Its TocItem is a simple mutable pair of title and page, with no Parcel support and no
 * highlighted row.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

import java.util.ArrayList;

public class PdfTocAdapter extends ArrayAdapter<PdfTocAdapter.TocItem> {

	private static final int LAYOUT_ID = R.layout.list_item_pdf_toc;
	
	public PdfTocAdapter(Context context, ArrayList<TocItem> items) {
		super(context, LAYOUT_ID, items);
	}
	
	public int getItemPage(int position) {
		return getItem(position).getPage();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Inflation and the findViewById lookups run only for a new row; a recycled view already
		// carries its holder in the tag.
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
		
		TocItem item = getItem(position);
		
		holder.title.setText(item.getTitle());
		holder.page.setText(String.valueOf(item.getPage()));
		
		return view;
	}

	private static class ViewHolder {
		TextView title;
		TextView page;
	}
	
	public static class TocItem {
		
		private String title;
		private int page;

		public String getTitle() {
			// A null title is returned as an empty string, so setText never gets null.
			return title == null ? "" : title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getPage() {
			return page;
		}

		public void setPage(int page) {
			this.page = page;
		}
	}
}
