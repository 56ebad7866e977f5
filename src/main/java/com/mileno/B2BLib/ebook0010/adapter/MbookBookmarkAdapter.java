/*
 * Lists bookmarks in rows inflated from list_item_pdf_bookmark and sets each row's title to the
 * bookmark's chapter. The WebView passed to the constructor is stored on the adapter. The usual
 * holder pattern caches the row's two text views in its tag, so recycled rows skip the lookups.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Bookmark;

import java.util.ArrayList;

public class MbookBookmarkAdapter extends ArrayAdapter<Bookmark>{
	
	private static final int LAYOUT_ID = R.layout.list_item_pdf_bookmark;
	private WebView pdfView;
	
	public MbookBookmarkAdapter(Context context, ArrayList<Bookmark> items, WebView pdfView){
		super(context, LAYOUT_ID, items);
		this.pdfView = pdfView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are looked up once per inflated row; recycled rows reuse the holder from their
		// tag.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(LAYOUT_ID, null);
			
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.textview_title);
			holder.page = (TextView) convertView.findViewById(R.id.textview_page);
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Bookmark bookmark = getItem(position);

		holder.title.setText(bookmark.getChapter());

		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		TextView page;
	}

}
