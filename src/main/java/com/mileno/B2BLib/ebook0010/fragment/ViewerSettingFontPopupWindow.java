/*
 * Offers the font names from the font_type_labels string array in a ListView popup. A tap reports
 * the tapped row's position to the listener and then closes the popup. setSelectedIdx passes the
 * current choice on to the adapter, using the same row order as the array.
 */
package com.mileno.B2BLib.ebook0010.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.ViewerSettingFontAdapter;

import java.util.ArrayList;

public class ViewerSettingFontPopupWindow extends PopupWindow {
    private ListView listview;
    private ArrayList<String> list;
    private ViewerSettingFontAdapter adapter;
    private ViewerSettingFontPopupWindowListener listener;

    public ViewerSettingFontPopupWindow(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_viewer_font_submenu, null);
        setBackgroundDrawable(null);

        listview = (ListView) contentView.findViewById(R.id.listview_font_list);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                if (listener != null) {
                    // idx is the row's position, which matches the position of the label in
                    // font_type_labels.
                    listener.onSelectedFont(idx);
                }
                // Dismisses even when no listener is set, so every tap closes the popup.
                dismiss();
            }
        });
        list = new ArrayList<>();
        String[] fontLabels = context.getResources().getStringArray(R.array.font_type_labels);
        int size = fontLabels.length;
        // The labels are copied in array order, so list positions and indexes in the resource
        // array agree.
        for (int i = 0; i < size; i++) {
            list.add(fontLabels[i]);
        }
        adapter = new ViewerSettingFontAdapter(context, R.layout.adapter_viewer_font_list, list);
        listview.setAdapter(adapter);

        setContentView(contentView);
        // A fixed size in pixels, not scaled by screen density.
        setWidth(300);
        setHeight(400);
        setFocusable(true);
        // Replaces the null background set earlier; ColorDrawable() with no argument has color 0,
        // which is transparent.
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);

    }

    public void setListener(ViewerSettingFontPopupWindowListener listener) {
        this.listener = listener;
    }
    /**
     * Takes an index in the same order as the labels; the adapter must already exist, which the
     * constructor ensures.
     */
    public void setSelectedIdx(int idx) {
        adapter.setSelectedIdx(idx);
    }

    public interface ViewerSettingFontPopupWindowListener {
        void onSelectedFont(int idx);
    }
}
