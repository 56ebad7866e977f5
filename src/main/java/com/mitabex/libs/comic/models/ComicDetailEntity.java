/*
 * Mutable holder for one comic: its page list, name, a cropper flag, the current page read and a
 * list of in-memory byte streams. The getters and setters hand out and store the list references
 * themselves, so a change made through either side is seen by the other.
 */
package com.mitabex.libs.comic.models;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ComicDetailEntity {
    private List<ComicPageEntity> comicPages;
    private String comicName;
    private boolean isCropper;
    private int currentPageRead;
    /**
     * Nothing here keeps this list the same length as comicPages.
     */
    private List<ByteArrayOutputStream> arrayOutputStreams;

    public List<ComicPageEntity> getComicPages() {
        return comicPages;
    }

    public void setComicPages(List<ComicPageEntity> comicPages) {
        this.comicPages = comicPages;
    }

    public String getComicName() {
        return comicName;
    }

    public void setComicName(String comicName) {
        this.comicName = comicName;
    }

    public boolean isCropper() {
        return isCropper;
    }

    public void setCropper(boolean cropper) {
        isCropper = cropper;
    }

    public int getCurrentPageRead() {
        return currentPageRead;
    }

    public void setCurrentPageRead(int currentPageRead) {
        this.currentPageRead = currentPageRead;
    }

    public List<ByteArrayOutputStream> getArrayOutputStreams() {
        return arrayOutputStreams;
    }

    public void setArrayOutputStreams(List<ByteArrayOutputStream> arrayOutputStreams) {
        this.arrayOutputStreams = arrayOutputStreams;
    }
}
