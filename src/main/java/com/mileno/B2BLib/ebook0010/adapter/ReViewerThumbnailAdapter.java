/*
 * Binds page thumbnails in a RecyclerView, showing a frame that marks the selected page, the image
 * loaded from the item's path and a 1-based page number. Selection state comes from the selectable
 * base adapter. Taps are passed, with the tapped item, to the listener given at construction.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.ViewerThumbnail;
import com.mileno.B2BLib.ebook0010.viewer.ReScaledImageView;

import java.util.List;

public class ReViewerThumbnailAdapter extends ReSelectableAdapter<ViewerThumbnail, ReViewerThumbnailHolder> {

    public ReViewerThumbnailAdapter(List<ViewerThumbnail> items, Context context, ReOnItemClickListener<ViewerThumbnail> listener) {
        super(R.layout.adapter_viewer_thumbnail, items, context);
        this.listener = listener;
    }

    /**
     * Finds the first item whose itemref index matches and redraws only that row; no match leaves
     * the list untouched.
     */
    public void updateView(int itemrefIndex) {
        int listSize = items.size();
        for (int i = 0; i < listSize; i++) {
            if( items.get(i).getItemrefIndex() == itemrefIndex) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(ReViewerThumbnailHolder holder, int position) {
        ViewerThumbnail viewerThumbnail = items.get(position);
        holder.frame.setImageResource(viewerThumbnail.isSelected() ? R.drawable.frame_thumbnail_selected : R.drawable.frame_thumbnail_default);
        holder.image.setImagePath(viewerThumbnail.getPath(), false);
        // The number comes from the list position, not the item: position 0 shows 1.
        holder.pageNumberText.setText(String.valueOf(position + 1));
    }


    @Override
    public ReViewerThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReViewerThumbnailHolder holder = new ReViewerThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));

        holder.image = (ReScaledImageView) holder.fv(R.id.v_image);
        holder.frame = (ImageView) holder.fv(R.id.v_frame);
        holder.pageNumberText = (TextView) holder.fv(R.id.v_text_pageNumber);
    
        // The thumbnail image is added to the holder's list of recyclable image views.
        holder.addRecyclableImageViews(holder.image);
    
        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // The position is read from the holder when tapped, so the item passed on matches
                // the row's current place in items.
                if( listener != null ) {
                    listener.OnItemClick(holder.getPosition(), items.get(holder.getPosition()) );
                }
            }
        });
        
        return holder;
    }
}
