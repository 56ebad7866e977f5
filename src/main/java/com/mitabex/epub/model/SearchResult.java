/*
 * Holds one search hit (the keyword, the text before and after it, an EpubCFI location and an
 * itemref index) and moves it across Android Parcels. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together. The CFI travels as
 * its string form and is parsed again on read.
 */
package com.mitabex.epub.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResult implements Parcelable {
	private String keyword;
	private String prevText;
	private String nextText;
	private EpubCFI cfi;
	private int itemrefIndex;

	public SearchResult() {
		
	}
	 
	public SearchResult(Parcel in) {
		keyword = in.readString();
		prevText = in.readString();
		nextText = in.readString();
		try {
			// If parsing throws EpubCFIException the error is dropped and cfi stays null, so
			// getCfi can return null after a round trip.
			cfi = new EpubCFI(in.readString());
		} catch (EpubCFI.EpubCFIException e) {
		}
		itemrefIndex = in.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(keyword);
		out.writeString(prevText);
		out.writeString(nextText);
		// A missing cfi is written as a null string, so the reader still finds a string in this
		// slot before the int.
		out.writeString(cfi==null?null:cfi.toString());
		out.writeInt(itemrefIndex);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		@Override
		public SearchResult createFromParcel(Parcel in) {
			return new SearchResult(in);
		}

		@Override
		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getPrevText() {
		return prevText;
	}

	public void setPrevText(String prevText) {
		this.prevText = prevText;
	}

	public String getNextText() {
		return nextText;
	}

	public void setNextText(String nextText) {
		this.nextText = nextText;
	}

	public EpubCFI getCfi() {
		return cfi;
	}

	/**
	 * Parses the string form. A null argument, or a string that fails to parse, leaves the
	 * previous cfi unchanged, so this setter can never clear the field.
	 */
	public void setCfi(String cfi) {
		if (cfi != null) {
			try {
				this.cfi = new EpubCFI(cfi);
			} catch (EpubCFI.EpubCFIException e) {
			}
		}
	}

	public int getItemrefIndex() {
		return itemrefIndex;
	}

	public void setItemrefIndex(int itemrefIndex) {
		this.itemrefIndex = itemrefIndex;
	}
}
