package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of items a list can select: the selected and enabled flags, written to a Parcel before the
 * subclass's own fields.
 */
public abstract class Selectable implements Parcelable {
	private boolean selected;
	private boolean enabled = true;

	public Selectable() {
	}

	public Selectable(Parcel in) {
		selected = in.readInt() != 0;
		enabled = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void toggle() {
		selected = !selected;
	}
}
