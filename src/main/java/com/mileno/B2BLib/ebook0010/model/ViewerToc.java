/*
 * Table-of-contents entry for the viewer, holding a display label, the chapter as a string, a page
 * number, a target path and a thumbnail path. It can be built from an EPUB navigation item, which
 * fills every field except the thumbnail path, or field by field through chained setters. It is
 * also parcelable, and the write and read order (label, page, path, thumbnail, chapter) differs
 * from the field declaration order.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mitabex.epub.model.NavigationDocument;
import com.mileno.B2BLib.ebook0010.common.StringUtil;

public class ViewerToc implements Parcelable {
	private String label;
	private String chapter;
	private int page;
	private String path;
	private String thumbnailPath;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order, with chapter last, must match the Parcel constructor exactly.
		dest.writeString(label);
		dest.writeInt(page);
		dest.writeString(path);
		dest.writeString(thumbnailPath);
		dest.writeString(chapter);
	}

	public ViewerToc(NavigationDocument.Nav.Item item, boolean indent) {
		if (indent) {
			// In indented mode the item's value is prefixed by the output of StringUtil.getIndent
			// for the item's level, built from a four-space unit.
			label = StringUtil.getIndent(item.getLevel(), "    ") + item.getValue();
		} else {
			label = item.getValue();
		}
		page = item.getPage();
		path = item.getAbsoluteUrl();
		// Stores the itemref index as decimal text, so index 4 becomes "4".
		chapter = String.valueOf(item.getItemrefIndex());
	}

	public ViewerToc() {
	}

	public String getLabel() {
		return label;
	}

	public ViewerToc setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getChapter() {
		return chapter;
	}

	public ViewerToc setChapter(String chapter) {
		this.chapter = chapter;
		return this;
	}

	public int getPage() {
		return page;
	}

	public ViewerToc setPage(int page) {
		this.page = page;
		return this;
	}

	public String getPath() {
		return path;
	}

	public ViewerToc setPath(String path) {
		this.path = path;
		return this;
	}

	public String getThumbnailtPath() {
		return thumbnailPath;
	}

	public ViewerToc setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
		return this;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them: label, page, path, thumbnail path,
	 * chapter.
	 */
	public ViewerToc(Parcel source) {
		label = source.readString();
		page = source.readInt();
		path = source.readString();
		thumbnailPath = source.readString();
		chapter = source.readString();
	}

	public static final Parcelable.Creator<ViewerToc> CREATOR = new Parcelable.Creator<ViewerToc>() {
		@Override
		public ViewerToc createFromParcel(Parcel source) {
			return new ViewerToc(source);
		}

		@Override
		public ViewerToc[] newArray(int size) {
			return new ViewerToc[size];
		}
	};
}
