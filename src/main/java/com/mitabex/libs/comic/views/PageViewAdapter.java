/*
 * Supplies the pages of a comic to an adapter-backed view: the item count comes from the page
 * entity list and the pages-per-view value, and each requested position gets a newly built frame
 * holding a centred zoomable image view.
 */
package com.mitabex.libs.comic.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.mitabex.libs.comic.models.ComicPageEntity;

import java.util.List;

public class PageViewAdapter extends BaseAdapter {
	private Context context;
	private List<ComicPageEntity> list = null;
	private int ppv;
	
	
	public PageViewAdapter(Context context, List<ComicPageEntity> list, int ppv) {
		this.context = context;
		this.list = list;
		this.ppv = ppv;
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call allocates a new layout.
		return createView(position);
	}
	
	@Override
	public int getCount() {
        // With ppv 1 the count equals the list size; any other ppv gives twice the size, e.g. 3
        // entries and ppv 2 give (3-1)*2+2 = 6. A null or empty list yields 0.
        if(ppv == 1) {
            return list != null ? ((list.size() - 1) / 1) + 1 : 0;
        }
        else {
            return list != null ? ((list.size() - 1) * 2 / 1) + 2 : 0;
        }
	}

    private FrameLayout createView(int position) {
        FrameLayout  layout = new FrameLayout(context);
         ZoomableImageView imageView = new ZoomableImageView(context);
        layout.addView(imageView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));

        return layout;
    }
}
