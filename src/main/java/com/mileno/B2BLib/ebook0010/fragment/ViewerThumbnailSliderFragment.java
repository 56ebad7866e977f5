/*
 * Shows page thumbnails in a horizontal RecyclerView, keyed by each thumbnail's itemref index
 * rather than its list position. The thumbnails list is created or restored in onCreate and handed
 * to the adapter. setThumbnails later refills that same list object in place and sorts it. Lookups
 * by itemref index probe the list with a new ViewerThumbnail holding only that index, so matching
 * depends on ViewerThumbnail's equals. The enabled, reversed and thumbnail values are saved and
 * restored across recreation, and clicks and slideshow toggles go to the host activity.
 */
package com.mileno.B2BLib.ebook0010.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.ReAdapter;
import com.mileno.B2BLib.ebook0010.adapter.ReViewerThumbnailAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;
import com.mileno.B2BLib.ebook0010.model.ViewerThumbnail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewerThumbnailSliderFragment extends BaseFragment {
    private final static String THUMBNAILS  = "thumbnails";
    private final static String ENABLED       = "enabled";
    private final static String REVERSED      = "reversed";

    public final static String TAG = "ViewerThumbnailSliderFragment";

    public interface ThumbnailSliderListener {
        void onThumbnailSliderItemClick(int itemrefIndex);
        void onSlideShowChecked(boolean isChecked);
    }

    private ThumbnailSliderListener listener;
    private ArrayList<ViewerThumbnail> thumbnails = new ArrayList<>();
    private boolean  enabled        = false;
    private boolean  reversed       = false;

    private LinearLayoutManager      layoutManager;
    private ReViewerThumbnailAdapter  adapter;
    private ProgressBar              progressBar;
    private RecyclerView             recyclerView;
    private ToggleButton             slideShowToggleButton;

    public static ViewerThumbnailSliderFragment newInstance() {
        return new ViewerThumbnailSliderFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ThumbnailSliderListener) {
            listener = (ThumbnailSliderListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The restored list is null when the key is missing; the check below then falls back
            // to an empty list.
            thumbnails = savedInstanceState.getParcelableArrayList(THUMBNAILS);
        }
        if (thumbnails == null) {
            thumbnails = new ArrayList<>();
        }
        // The adapter gets this list object; setThumbnails mutates it rather than assigning a new
        // one.
        adapter = new ReViewerThumbnailAdapter(thumbnails, getActivity(), new ReAdapter.ReOnItemClickListener<ViewerThumbnail>() {
            @Override
            public void OnItemClick(int i, ViewerThumbnail item) {
                if (listener != null) {
                    // Reports the thumbnail's itemref index, not its adapter position.
                    listener.onThumbnailSliderItemClick(item.getItemrefIndex());
                }
            }
        });
        adapter.setSelectMode(2);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_viewer_thumbnailslider;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        recyclerView = (RecyclerView) fv(R.id.thumbnail_recyclerView);
        progressBar = (ProgressBar) fv(R.id.thumbnail_progress);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Applies a reversal that setReversed stored before this layout manager existed.
        layoutManager.setReverseLayout(reversed);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        slideShowToggleButton = (ToggleButton) fv(R.id.toggle_thumbnail_slideshow);
        slideShowToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Keeps the button's selected state equal to its checked state before telling the
                // listener.
                slideShowToggleButton.setSelected(isChecked);
                if (listener != null) {
                    listener.onSlideShowChecked(isChecked);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Before the view exists, only the field is stored; onViewStateRestored applies it later.
        if (isViewCreated()) {
            recyclerView.setEnabled(enabled);
        }
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        // Null until onCreateView, in which case the stored value is applied when the layout
        // manager is built.
        if (layoutManager != null) {
            layoutManager.setReverseLayout(reversed);
        }
    }

    public void setThumbnails(List<ViewerThumbnail> thumbnails) {
        this.thumbnails.clear();
        this.thumbnails.addAll(thumbnails);
        // Uses ViewerThumbnail's natural ordering, so positions follow that order rather than the
        // caller's.
        Collections.sort(this.thumbnails);

        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void select(int... itemrefIndexs) {
        // With no thumbnails, this returns before clearing the existing selection.
        if (this.thumbnails.isEmpty()) {
            return;
        }

        adapter.clearSelection();
        for (int idx = 0; idx < itemrefIndexs.length; idx++) {
            int itemrefIndex = itemrefIndexs[idx];
            // Negative indexes are skipped. A positive index with no match selects nothing, but
            // still triggers updateView, and any exception is swallowed.
            if (itemrefIndex >= 0) {
                try {
                    int index = this.thumbnails.indexOf(new ViewerThumbnail().setItemrefIndex(itemrefIndex));
                    if (index >= 0) {
                        adapter.select(index);
                    }
                    if (adapter != null) {
                        adapter.updateView(itemrefIndex);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void updateThumbnail(int itemrefIndex, String path) {

        ViewerThumbnail targetThumbnail = new ViewerThumbnail().setItemrefIndex(itemrefIndex);
        try {
            // On a miss, indexOf returns -1 and get throws; the catch leaves the probe as
            // targetThumbnail, so the path is set on an object that is not in the list.
            targetThumbnail = this.thumbnails.get(this.thumbnails.indexOf(targetThumbnail));
        } catch (Exception e) { }

        if (targetThumbnail != null) {
            targetThumbnail.setPath(path);

            if (adapter != null) {
                adapter.updateView(itemrefIndex);
            }
        }
    }

    /**
     * Needs the adapter from onCreate; unlike notifyDataSetChanged, it does not check for null.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ENABLED, enabled);
        outState.putBoolean(REVERSED, reversed);
        outState.putParcelableArrayList(THUMBNAILS, thumbnails);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With no bundle, the current fields are reapplied to the new views.
        if (savedInstanceState == null) {
            setEnabled(enabled);
            setReversed(reversed);
        } else {
            setEnabled(savedInstanceState.getBoolean(ENABLED));
            setReversed(savedInstanceState.getBoolean(REVERSED));
        }
    }

    private boolean isViewCreated() {
        // Uses recyclerView, which is assigned only in onCreateView, as the sign that the view
        // exists.
        return recyclerView != null;
    }

}
