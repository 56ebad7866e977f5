package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base RecyclerView adapter over a list of items, each row inflated from layoutId; taps are reported
 * to the listener.
 */
public abstract class ReAdapter<T, VH extends ReAbstractViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> items;
    protected int layoutId;
    protected ReOnItemClickListener<T> listener;

    public ReAdapter(int layoutId, List<T> items, Context context) {
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ReOnItemClickListener<T> {
        void OnItemClick(int position, T item);
    }
}
