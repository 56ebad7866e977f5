/*
 * Binds search hits to list rows, each showing a highlighted text snippet and a chapter label.
 * initView looks up the two row TextViews once into a ViewHolder, and setView fills them for the
 * hit at a position. The base AbstractArrayAdapter is handed the fixed row layout and the list.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mitabex.epub.model.SearchResult;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.model.ViewerSearchResult;

import java.util.List;

public class ViewerSearchResultAdapter extends AbstractArrayAdapter<ViewerSearchResult> {
    private List<ViewerSearchResult> list;
    private Context context;

    public ViewerSearchResultAdapter(Context context, List<ViewerSearchResult> list) {
        super(context, R.layout.adapter_viewer_search, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public AbstractViewHolder initView(View v) {
        ViewHolder holder = new ViewHolder();
        holder.content = (TextView) v.findViewById(R.id.item_text_content);
        holder.page = (TextView) v.findViewById(R.id.item_text_page);
        return holder;
    }

    @Override
    public void setView(AbstractViewHolder holder, int position, ViewerSearchResult data) {
        ViewHolder h = (ViewHolder) holder;
        // The keyword highlight uses the main theme color, read again from resources on each bind.
        int color = context.getResources().getColor(R.color.main_color);
        SearchResult searchResult = data.getSearchResult();
        // The keyword is passed between its preceding and following text, with the limit 40 and
        // the highlight color.
        h.content.setText(StringUtil.highlightTextWithEllipsis(searchResult.getPrevText(), searchResult.getKeyword(), searchResult.getNextText(), 40, color));
        h.page.setText(data.getChapterString());
    }

    private static class ViewHolder extends AbstractViewHolder {
        TextView content;
        TextView page;
    }
}
