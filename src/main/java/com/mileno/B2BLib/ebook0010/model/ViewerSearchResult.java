/*
 * Parcelable pair of an EPUB search hit and the label of the chapter it was found in. The Parcel
 * constructor reads the hit and then the chapter string, which is the same order writeToParcel
 * writes them.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mitabex.epub.model.SearchResult;

public class ViewerSearchResult implements Parcelable {
    private SearchResult searchResult;
    private String chapterString;

    public static final Creator<ViewerSearchResult> CREATOR = new Creator<ViewerSearchResult>() {
        @Override
        public ViewerSearchResult createFromParcel(Parcel in) {
            return new ViewerSearchResult(in);
        }

        @Override
        public ViewerSearchResult[] newArray(int size) {
            return new ViewerSearchResult[size];
        }
    };

    public ViewerSearchResult(SearchResult searchResult, String chapterString) {
        this.searchResult = searchResult;
        this.chapterString = chapterString;
    }

    public ViewerSearchResult(Parcel in) {
        // The hit is nested as its own Parcelable, so it needs SearchResult's class loader to be
        // rebuilt.
        searchResult = in.readParcelable(SearchResult.class.getClassLoader());
        chapterString = in.readString();
    }

    /**
     * Leaves both fields null until the setters are called.
     */
    public ViewerSearchResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must stay hit first and chapter string second, to match the Parcel constructor.
        dest.writeParcelable(searchResult, flags);
        dest.writeString(chapterString);
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    public String getChapterString() {
        return chapterString;
    }

    public void setChapterString(String chapterString) {
        this.chapterString = chapterString;
    }
}
