/*
 * Lists font names and marks one row as selected with an image. The caller supplies the row
 * layout. The selection index starts at 0, so the first font is marked until setSelectedIdx
 * changes it.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

import java.util.List;

public class ViewerSettingFontAdapter extends AbstractArrayAdapter<String> {
    private List<String> list;
    private int selectedIdx = 0;

    public ViewerSettingFontAdapter(Context context, int resId, List<String> list) {
        super(context, resId, list);
        this.list = list;
    }

    @Override
    public AbstractViewHolder initView(View v) {
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.item_text_font_name);
        holder.selectImage = (ImageView) v.findViewById(R.id.item_image_select);
        // Only this adapter stores the holder as the row view's tag.
        v.setTag(holder);
        return holder;
    }

    @Override
    public void setView(AbstractViewHolder holder, int position, String data) {
        ViewHolder h = (ViewHolder) holder;
        h.title.setText(data);
        // INVISIBLE rather than GONE keeps the mark's space, so names stay aligned whether or not
        // a row is selected.
        h.selectImage.setVisibility(selectedIdx == position ? View.VISIBLE : View.INVISIBLE);
    }

    private static class ViewHolder extends AbstractViewHolder {
        TextView title;
        ImageView selectImage;
    }

    /**
     * Only the stored index changes here; rows show it the next time setView runs for them.
     */
    public void setSelectedIdx(int selectedIdx) {
        this.selectedIdx = selectedIdx;
    }
}
