/*
 * Lists PDF search hits through AbstractArrayAdapter, one row per matching page. Each SearchResult
 * carries only a page number, which setView writes into the row's single text view.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

import java.util.ArrayList;

public class PDFViewerSearchAdapter extends AbstractArrayAdapter<PDFViewerSearchAdapter.SearchResult> {

    public static class SearchResult {
        private int page;
        
        public SearchResult(int page) {
            this.page = page;
        }
        
        public int getPage() {
            return page;
        }
    }

    public PDFViewerSearchAdapter(Context context, ArrayList<SearchResult> items) {
        super(context, R.layout.adapter_pdf_search_result, items);
    }

    @Override
    public AbstractViewHolder initView(View view) {
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.textview);
        return holder;
    }

    @Override
    public void setView(AbstractViewHolder holder, int position, SearchResult result) {
        ViewHolder h = (ViewHolder) holder;
        // The number is followed by a fixed English suffix, so page 12 shows as "12 page" in every
        // locale.
        h.title.setText(result.getPage() + " page");
    }

    private static class ViewHolder extends AbstractViewHolder {
        TextView title;
    }
}
