/*
 * Selectable thumbnail for a spine position in the viewer, identified by its itemref index and
 * carrying an image path. Ordering, equality and the hash all depend only on the index, so two
 * thumbnails with the same index but different paths count as equal. When parceling, Selectable's
 * state goes first and then this class's two fields, and the Parcel constructor reads them back in
 * that order.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewerThumbnail extends Selectable implements Comparable<ViewerThumbnail> {

    private int itemrefIndex;
    private String path;

    @Override
    public int compareTo(ViewerThumbnail another) {
        // A non-null thumbnail sorts before null.
        if (another == null) {
            return -1;
        }
        // Orders by the difference of indexes. For example, index 3 compared with index 5 gives
        // -2, so 3 comes first.
        return itemrefIndex - another.itemrefIndex;
    }

    @Override
    public boolean equals(Object o) {
        // The path is ignored, so equals stays consistent with compareTo and with hashCode, which
        // both use only the index.
        return o instanceof ViewerThumbnail && compareTo((ViewerThumbnail) o) == 0;
    }

    @Override
    public int hashCode() {
        return itemrefIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass state must be written before this class's fields, because the Parcel
        // constructor calls super(in) before reading them.
        super.writeToParcel(dest, flags);
        dest.writeInt(itemrefIndex);
        dest.writeString(path);
    }

    public int getItemrefIndex() {
        return itemrefIndex;
    }

    public ViewerThumbnail setItemrefIndex(int itemrefIndex) {
        this.itemrefIndex = itemrefIndex;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ViewerThumbnail setPath(String path) {
        this.path = path;
        return this;
    }

    public ViewerThumbnail() {
    }

    public ViewerThumbnail(Parcel in) {
        super(in);
        itemrefIndex = in.readInt();
        path = in.readString();
    }

    public static final Parcelable.Creator<ViewerThumbnail> CREATOR = new Parcelable.Creator<ViewerThumbnail>() {

        @Override
        public ViewerThumbnail[] newArray(int size) {
            return new ViewerThumbnail[size];
        }

        @Override
        public ViewerThumbnail createFromParcel(Parcel in) {
            return new ViewerThumbnail(in);
        }
    };
}
