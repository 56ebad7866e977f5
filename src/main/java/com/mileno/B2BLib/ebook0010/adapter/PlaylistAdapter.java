/*
 * Lists audio tracks for a playlist, showing each track's title in a row built from the layout
 * resource the caller passes in. A new view is inflated only when none is handed back for reuse.
 * Its holder is kept in the view tag, so later binds skip the findViewById lookup.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Audio;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<Audio> {
    private int nowPlaying;
    private int resId;
    private Context context;

    public PlaylistAdapter(Context context, int resId, ArrayList<Audio> items) {
        super(context, resId, items);
        this.context = context;
        // The layout id given to the superclass is kept here as well, because getView inflates
        // rows itself.
        this.resId = resId;
        nowPlaying = 0;
    }

    public void setNowPlaying(int position) {
        nowPlaying = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A holder is created only with a fresh view; a recycled view is expected to carry one
        // already in its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resId, null);
            ViewHolder holder = new ViewHolder();

            holder.titleView = (TextView) view.findViewById(R.id.textview_playlist_title);

            view.setTag(holder);
        }

        Audio item = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.titleView.setText(item.getTitle());

        return view;
    }

    private static class ViewHolder {
        ImageView nowPlayingView;
        TextView titleView;
        TextView numberView;
        TextView timeView;
    }
}
