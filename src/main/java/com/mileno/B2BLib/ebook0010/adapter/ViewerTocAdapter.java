/*
 * Shows table-of-contents entries with a label and page number, and colors one selected entry.
 * selectedTocIdx starts at -1, which matches no position, so nothing is highlighted until
 * setSelectedIdx is called.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.ViewerToc;

import java.util.List;

public class ViewerTocAdapter extends AbstractArrayAdapter<ViewerToc> {
    private int selectedTocIdx = -1;
    private Context context;

    public ViewerTocAdapter(Context context, List<ViewerToc> list) {
        super(context, R.layout.adapter_viewer_toc, list);
        this.context = context;
    }

    @Override
    public AbstractViewHolder initView(View v) {
        ViewHolder holder = new ViewHolder();
        holder.toc = (TextView) v.findViewById(R.id.item_text_content);
        holder.page = (TextView) v.findViewById(R.id.item_text_page);
        return holder;
    }

    @Override
    public void setView(AbstractViewHolder holder, int position, ViewerToc data) {
        ViewHolder h = (ViewHolder) holder;
        // The selected row uses the main color for both texts; every other row uses the normal
        // text color.
        int color = position == selectedTocIdx ? context.getResources().getColor(R.color.main_color) : context.getResources().getColor(R.color.main_text_color);
        h.toc.setText(data.getLabel());
        h.toc.setTextColor(color);
        h.page.setText(data.getPage() + "");
        // The page text is always set, but pages of 0 or less are hidden. For page 0 the view
        // holds "0" but is invisible, and INVISIBLE keeps its width so labels stay aligned.
        h.page.setVisibility((data.getPage() <= 0) ? View.INVISIBLE : View.VISIBLE);
        h.page.setTextColor(color);
    }

    private static class ViewHolder extends AbstractViewHolder {
        TextView toc;
        TextView page;
    }

    public void setSelectedIdx(int selectedTocIdx) {
        this.selectedTocIdx = selectedTocIdx;
    }

    public int getSelectedIdx() {
        return selectedTocIdx;
    }
}
