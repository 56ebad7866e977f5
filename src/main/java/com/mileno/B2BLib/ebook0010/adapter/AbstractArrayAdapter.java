/*
 * Base ArrayAdapter that inflates rows from the layout id given at construction and hands holder
 * creation and binding to subclasses. getView stores the holder returned by initView as the row's
 * tag, records the position on it, then calls setView with the item at that position.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class AbstractArrayAdapter<T> extends ArrayAdapter<T> {
	
	private int layoutId;
	
	// View first handed out for position 0; not reused for other positions
	private View dummyView;
	
	public AbstractArrayAdapter(Context context, int id, List<T> list) {
		super(context, id, list);
		layoutId = id;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is reused unless it is the one kept for position 0 and is now requested
		// for another position; in that case a fresh row is inflated instead.
		if ((view == null) || (position != 0 && dummyView == view)) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutId, null);
			view.setTag(initView(view));
		}

		if (position == 0 && dummyView == null) {
			dummyView = view;
		}
		
		AbstractViewHolder holder = (AbstractViewHolder) view.getTag();
		holder.position = position;
		T data = getItem(position);
		setView(holder, position, data);
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() { 
		// Releases the kept view, so the next row bound at position 0 becomes the new one.
		dummyView = null;
		super.notifyDataSetChanged(); 
	};
	
	public abstract AbstractViewHolder initView(View view);
	
	public abstract void setView(AbstractViewHolder holder, int position, T t);
	
	public static abstract class AbstractViewHolder {
		int position;
	}
}
