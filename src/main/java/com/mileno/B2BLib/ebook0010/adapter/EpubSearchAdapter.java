/*
 * Shows epub search hits as one text row each, built from a chapter number and a page number. The
 * constructor reads two resource strings and uses them as MessageFormat patterns. Each pattern is
 * filled with its number as argument 0, and the two results are joined with a comma.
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

public class EpubSearchAdapter extends ArrayAdapter<EpubSearchAdapter.EpubSearchResult> {

    /**
     * Pair of chapter and page; the fields are package-visible but are only assigned in the
     * constructor.
     */
    public static class EpubSearchResult {
        int chapter;
        int page;
        public EpubSearchResult(int chapter, int page) {
            this.chapter = chapter;
            this.page = page;
        }
        public int getChapter() { return chapter; }
        public int getPage() { return page; }
    }
    
    private static final int LAYOUT_ID = R.layout.list_item_epub_search_result;
    private String textChapter;
    private String textPage;
    
    public EpubSearchAdapter(Context context, ArrayList<EpubSearchResult> items){
        super(context, LAYOUT_ID, items);
        textChapter = context.getString(R.string.chapter);
        textPage = context.getString(R.string.page);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(LAYOUT_ID, null);
            
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.textview);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        EpubSearchResult item = getItem(position);
        // MessageFormat formats the ints with locale grouping, so page 1234 may show as 1,234. A
        // pattern without {0} prints no number at all.
        holder.title.setText(MessageFormat.format(textChapter, item.getChapter())
                + ", " + MessageFormat.format(textPage, item.getPage()));
        
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
    }
}
