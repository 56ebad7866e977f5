/*
 * Binds bookmarks to rows of adapter_pdf_bookmark through AbstractArrayAdapter. initView caches
 * the row's title and page views in a holder, and setView writes the bookmark's chapter into the
 * title.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Bookmark;

import java.util.ArrayList;

import udk.android.reader.view.pdf.PDFView;

public class PDFViewerBookmarkAdapter extends AbstractArrayAdapter<Bookmark> {
	
	public PDFViewerBookmarkAdapter(Context context, ArrayList<Bookmark> items, PDFView pdfView){
		super(context, R.layout.adapter_pdf_bookmark, items);
	}

	@Override
	public AbstractViewHolder initView(View view) {
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.textview_title);
		holder.page = (TextView) view.findViewById(R.id.textview_page);
		return holder;
	}

	@Override
	public void setView(AbstractViewHolder holder, int position, Bookmark bookmark) {
		// The cast holds because the holder comes from the row's tag, which the base getView sets
		// from this class's initView.
		ViewHolder h = (ViewHolder) holder;
		h.title.setText(bookmark.getChapter());
	}

	private static class ViewHolder extends AbstractViewHolder {
		TextView title;
		TextView page;
	}
	
}
