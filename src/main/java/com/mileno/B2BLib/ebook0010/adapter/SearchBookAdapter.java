/*
 * Lists books found by a search, with each row handing its book to a BookInfoView together with
 * the "created_time" key. Rows are inflated once and reused through a holder stored in the view
 * tag.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.widget.BookInfoView;

import java.util.ArrayList;

public class SearchBookAdapter extends ArrayAdapter<Book> {
	
	private static final int LAYOUT_ID = R.layout.list_item_search_book;
	
	public SearchBookAdapter(Context context, ArrayList<Book> items) {
		super(context, LAYOUT_ID, items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		Book book = getItem(position);
		
		// Only a new view is inflated and given a holder; a recycled view keeps its holder in the
		// tag, so the findViewById lookup runs once per row view.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(LAYOUT_ID, null);

			ViewHolder holder = new ViewHolder();
			holder.bookInfo = (BookInfoView) view.findViewById(R.id.book_info);
			
			view.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.bookInfo.setBook(book, "created_time");
		
		return view;
	}
	
	private static class ViewHolder {
    	BookInfoView bookInfo;
    }
}
