/*
 * Adds selection to a RecyclerView adapter: each item carries its own selected flag, and
 * selectedList mirrors the flagged items. The select mode decides what a tap does. Single choice
 * keeps one item and ignores taps on it; the second single mode also lets a tap turn it off;
 * multiple choice toggles each item on its own. updateSelectedItems rebuilds the list from the
 * flags after items change elsewhere.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;

import com.mileno.B2BLib.ebook0010.model.Selectable;

import java.util.ArrayList;
import java.util.List;

abstract public class ReSelectableAdapter<T extends Selectable, VH extends ReAbstractViewHolder> extends ReAdapter<T,VH> {

    public static final int CHOICE_SINGLE = 0;
    public static final int CHOICE_SINGLE_ENABLE_OFF = 1;
    public static final int CHOICE_MULTIPLE = 2;

    protected boolean checkMode = false;
    /**
     * Defaults to 0, which is CHOICE_SINGLE.
     */
    private int selectMode;
    private List<T> selectedList = new ArrayList<T>();

    public ReSelectableAdapter(int layoutId, List<T> items, Context context) {
        super(layoutId, items, context);
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    public List<T> getSelectedList() {
        return selectedList;
    }


    /**
     * Returns the last element of selectedList, the one added most recently, or null when nothing
     * is selected.
     */
    public T getFirstSelectedItem() {
        T selectable = null;

        synchronized (selectedList) {
            if (selectedList.size() > 0) {
                selectable = selectedList.get(selectedList.size() - 1);
            }
        }

        return selectable;
    }

    public void clearSelection() {
        synchronized (selectedList) {
            for (T selectable : selectedList) {
                selectable.setSelected(false);

                // Each deselected item is redrawn at its index in items.
                notifyItemChanged(items.indexOf(selectable));
            }

            selectedList.clear();
        }
    }

    public void setAllSelection() {
        selectedList.clear();

        for (T selectable : items) {
            selectable.setSelected(true);

            selectedList.add(selectable);
        }

        notifyDataSetChanged();
    }

    public void select(int position) {
        T selectable = null;
        // A position outside items ends the call quietly with nothing changed.
        try {
            selectable = items.get(position);
        } catch ( Exception exc ) {
            return;
        }

        synchronized (selectedList) {
            if (selectedList.contains(selectable)) {
                if (selectMode == CHOICE_SINGLE) {
                    return;
                }

                selectable.setSelected(false);

                selectedList.remove(selectable);
            } else {
                // Outside multiple choice the previous selection is cleared first. With item 2
                // selected, select(5) turns 2 off and 5 on; in CHOICE_SINGLE a second select(5)
                // then returns early.
                if (selectMode != CHOICE_MULTIPLE) {
                    clearSelection();
                }
                selectable.setSelected(true);

                selectedList.add(selectable);
            }
        }

        // Only enabled items are redrawn here.
        if (selectable != null && selectable.isEnabled()) {
            notifyItemChanged(position);
        }
    }

    public void updateSelectedItems() {
        for (T selectable : items) {
            updateSelectedItem(selectable);
        }

        notifyDataSetChanged();
    }

    private void updateSelectedItem(T selectable) {
        synchronized (selectedList) {
            boolean containsSelectedList = selectedList.contains(selectable);
            // Adds items flagged selected but missing from the list, and drops listed items whose
            // flag is off.
            if (selectable.isSelected() && !containsSelectedList) {
                selectedList.add(selectable);
            } else if (!selectable.isSelected() && containsSelectedList) {
                selectedList.remove(selectable);
            }
        }
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;

        notifyDataSetChanged();
    }

    /**
     * An empty item list counts as all selected.
     */
    public boolean isSelectedAll() {
        boolean isSelectedAll = true;
        for (T selectable : items) {
            if( !selectable.isSelected() ) {
                isSelectedAll = false;
                break;
            }
        }
        return isSelectedAll;
    }
}
