/*
 * Holds a reading position (itemref index, fragment, keyword, CFI, highlight flag, percentage)
 * plus a media-overlay playing flag, with copy, reset and Parcel support. setLocation and
 * clearLocation touch only the position fields, while set and clear also cover
 * mediaOverlayPlaying. CREATOR reads fields in the same order writeToParcel writes them, and
 * booleans travel as the ints 1 and 0.
 */
package com.mitabex.epub.model;

import android.os.Parcel;
import android.os.Parcelable;

public class State implements Parcelable {
	public int itemrefIndex;
	public String fragment;
	public String keyword;
	public EpubCFI cfi;
	public boolean highlightCfi;
	public float percentage;

	public boolean mediaOverlayPlaying;

	/**
	 * A null source resets every field through clear instead of copying.
	 */
	public void set(State s) {
		if(s == null) {
			clear();
			return;
		}
		setLocation(s);
		this.mediaOverlayPlaying = s.mediaOverlayPlaying;
	}
	public void setLocation(State s) {
		this.itemrefIndex = s.itemrefIndex;
		this.fragment = s.fragment;
		this.keyword = s.keyword;
		// The EpubCFI reference is shared with s, not copied.
		this.cfi = s.cfi;
		this.highlightCfi = s.highlightCfi;
		this.percentage = s.percentage;
	}
	public void clear() {
		clearLocation();
		mediaOverlayPlaying = false;
	}
	public void clearLocation() {
		itemrefIndex = 0;
		fragment = null;
		keyword = null;
		cfi = null;
		highlightCfi = false;
		percentage = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.itemrefIndex);
		out.writeString(this.fragment);
		out.writeString(this.keyword);
		out.writeString(this.cfi==null?null:this.cfi.toString());
		out.writeInt(this.highlightCfi ? 1 : 0);
		out.writeFloat(this.percentage);
		out.writeInt(this.mediaOverlayPlaying ? 1 : 0);
	}

	public static final Parcelable.Creator<State> CREATOR
			= new Parcelable.Creator<State>() {
		public State createFromParcel(Parcel in) {
			State state = new State();
			state.itemrefIndex = in.readInt();
			state.fragment = in.readString();
			state.keyword = in.readString();
			String cfiString = in.readString();
			// A null CFI string skips parsing, and a string that fails to parse is dropped, so cfi
			// stays null in both cases.
			if (cfiString != null) {
				try {
					state.cfi = new EpubCFI(cfiString);
				} catch (EpubCFI.EpubCFIException e) {
				}
			}
			state.highlightCfi = in.readInt() != 0;
			state.percentage = in.readFloat();
			state.mediaOverlayPlaying = in.readInt() != 0;
			return state;
		}

		public State[] newArray(int size) {
			return new State[size];
		}
	};
}
