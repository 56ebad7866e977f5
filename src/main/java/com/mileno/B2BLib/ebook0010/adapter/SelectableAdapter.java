/*
 * Array adapter base that tracks two kinds of selection over the same items. One is a current item
 * by index, moved with select, prev and next. The other is any number of items flagged through
 * toggle, clearSelect or setSelectAll for check mode. Both use each item's own selected flag, so
 * getSelectedItems also includes the item chosen by index.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<T extends Selectable> extends AbstractArrayAdapter<T> {

	protected int selectedIndex = -1;
	protected boolean checkMode = false;
	
	protected List<T> objects;

	public SelectableAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);

		this.objects = objects;
	}
	
	/**
	 * Out-of-range indexes are ignored. Otherwise the previous item's flag is cleared before the
	 * new one is set, so this path keeps at most one flag on.
	 */
	public void select(int index) {
		if(index < 0 || index >= getCount()) {
			return;
		}
		
		if (selectedIndex != -1) {
			getItem(selectedIndex).setSelected(false);
		}

		getItem(index).setSelected(true);
		selectedIndex = index;
		
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		objects.clear();
		selectedIndex = -1;
		
		notifyDataSetChanged();
	}
	
	public void prev() {
		// At index 0, or with nothing selected (-1), there is no previous item.
		if (selectedIndex <= 0) {
			return;
		}
		
		select(selectedIndex - 1);
	}
	
	public void next() {
		// With nothing selected and a non-empty list, next selects index 0; on the last item it
		// does nothing.
		if (selectedIndex >= getCount() - 1) {
			return;
		}
		
		select(selectedIndex + 1);
	}
	
	public T getSelectedItem() {
		if(selectedIndex < 0 || selectedIndex >= getCount()) {
			return null;
		}
		
		return getItem(selectedIndex);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public boolean isCheckMode() {
		return checkMode;
	}
	
	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
		
		notifyDataSetChanged();
	}

	public void toggle(int position, View view) {
		T item = getItem(position);
		item.toggle();
		
		// The check box in the passed row view is updated directly instead of redrawing the whole
		// list.
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
		if (checkBox != null) {
			checkBox.setChecked(item.isSelected());
		}
	}
	
	public List<T> getSelectedItems() {
		List<T> selectedItems = new ArrayList<T>();
		
		for (T item : objects) {
			if (item.isSelected()) {
				selectedItems.add(item);
			}
		}
		
		return selectedItems;
	}
	
	public void clearSelect() {
		for (T item : objects) {
			item.setSelected(false);
		}
		
		notifyDataSetChanged();
	}

	public void setSelectAll() {
		for (T item : objects) {
			item.setSelected(true);
		}
		
		notifyDataSetChanged();
	}
	
	public boolean isSelectedAll() {
		for (T item : objects) {
			if (!item.isSelected()) {
				return false;
			}
		}
		
		return true;
	}
	
}
