/*
 * Base RecyclerView holder that forwards taps on the whole row to one listener, together with the
 * row's position and the holder itself. It offers a typed view lookup and keeps a list of image
 * views registered by adapters, which the getter returns as the live list.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ReAbstractViewHolder extends RecyclerView.ViewHolder {
    public OnItemViewClickListener listener;
    private List<ImageView> recyclableImageViews = new ArrayList<>();

    public ReAbstractViewHolder(View itemView) {
        super(itemView);
    }

    public void setOnCellClickListener(OnItemViewClickListener listener) {
        this.listener = listener;
        // A click handler is installed only for a non-null listener.
        if (this.listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not when the listener is set, so it
                    // reflects where the holder is bound now.
                    ReAbstractViewHolder.this.listener.onItemViewClick(getPosition(),ReAbstractViewHolder.this);
                }
            });
        }
    }

    /**
     * The caller's expected type decides T, so the result can be assigned without a cast; the
     * lookup returns null when no view has that id.
     */
    public <T extends View> T fv(int id) {
        try {
            return (T) itemView.findViewById(id);
        } catch (ClassCastException exc) {
            return null;
        }
    }
    
    public void addRecyclableImageViews( ImageView imageView ) {
        recyclableImageViews.add( imageView );
    }
    
    public List<ImageView> getRecyclableImageViews() {
        return recyclableImageViews;
    }

    public interface OnItemViewClickListener {
        void onItemViewClick(int position, ReAbstractViewHolder holder);
    }
}
