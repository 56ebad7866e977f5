/*
 * Shows a table of contents as a list where each row holds a title and a page number. The row at
 * the chosen index is drawn in the accent colour and every other row in the main text colour.
 * Callers set the highlighted row with setSelectedIdx and must refresh the list themselves,
 * because setting it redraws nothing. TocItem carries the title and page and can pass through a
 * Parcel: it writes its fields after the parent's data and reads them back in the same order.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.TableObject;

import java.util.ArrayList;

public class PDFViewerTocAdapter extends AbstractArrayAdapter<PDFViewerTocAdapter.TocItem> {

    private Context context;
    /**
     * -1 means no row is highlighted, since no list position equals it.
     */
    private int currentIdx = -1;

    public PDFViewerTocAdapter(Context context, ArrayList<TocItem> items) {
        super(context, R.layout.adapter_viewer_toc, items);
        this.context = context;
    }

    public int getItemPage(int position) {
        return getItem(position).getPage();
    }

    public void setSelectedIdx(int idx) {
        currentIdx = idx;
    }

    public int getSelectedIdx() {
        return currentIdx;
    }

    @Override
    public AbstractViewHolder initView(View view) {
        ViewHolder holder = new ViewHolder();
        holder.title = ((TextView) view.findViewById(R.id.item_text_content));
        holder.page = ((TextView) view.findViewById(R.id.item_text_page));
        return holder;
    }

    @Override
    public void setView(AbstractViewHolder viewHolder, int position, TocItem tocItem) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // The colour is picked on every bind, so a recycled row that was once highlighted goes
        // back to the main text colour when it shows another position.
        int color = context.getResources().getColor(R.color.main_text_color);
        if(position == currentIdx) {
            color = context.getResources().getColor(R.color.main_color);
        }
        holder.title.setText(tocItem.getTitle());
        holder.title.setTextColor(color);
        holder.page.setText(String.valueOf(tocItem.getPage()));
        holder.page.setTextColor(color);
    }

    private static class ViewHolder extends AbstractViewHolder {

        TextView title;
        TextView page;
    }

    public static class TocItem extends TableObject {

        private String title;
        private int page;

        public String getTitle() {
            // A missing title comes back as an empty string, so setText is never handed null.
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


        public static final Parcelable.Creator<TocItem> CREATOR = new Parcelable.Creator<TocItem>() {
            @Override
            public TocItem[] newArray(int size) {
                return new TocItem[size];
            }

            @Override
            public TocItem createFromParcel(Parcel source) {
                return new TocItem(source);
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parent fields are written first, then title, then page. The Parcel constructor reads
            // them in that same order, so the two must change together.
            super.writeToParcel(dest, flags);
            dest.writeString(title);
            dest.writeInt(page);
        }

        public TocItem() {
        }
        public TocItem(Parcel source) {
            super(source);

            this.title = source.readString();
            this.page = source.readInt();
        }

    }
}
