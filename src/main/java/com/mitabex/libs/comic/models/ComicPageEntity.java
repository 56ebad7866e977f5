/*
 * Carries the data for one comic page: image and audio sources, size and name kept as strings,
 * archive path, title, author, rotation values and per-cut geometry. A page can be split into
 * cuts: cutEntity holds the cut count, the four float arrays and regionRect hold cut bounds,
 * cutAudioSrc holds per-cut audio, and nowCutIndex tracks the cut being shown. isNextCut and
 * isPrevCut compare nowCutIndex against those limits, so whoever sets nowCutIndex must keep it in
 * range.
 */
package com.mitabex.libs.comic.models;

import android.graphics.Rect;

public class ComicPageEntity {
    /*img*/
    private String imgSrc;
    /*audio*/
    private String audioType;
    private String audioSrc;
    private String order;
    /*cut*/
    private String cuts;
    /**
     * Width and height are stored as unparsed strings.
     */
    private String width, height;
    private String pageName;
    /**
     * isNextCut reads this as the number of cuts, so the last cut index is cutEntity - 1.
     */
    private int cutEntity;
    private int currentPageRead;
    private int index;
    private String zipFilePath;
    private String title;
    private String author;
    private float pageRotation;
    private int rotationWidth;
    private int rotationHeight;

    /**
     * Per-cut coordinates, one entry per cut, null until set; nothing here checks that the four
     * arrays have matching lengths.
     */
    private float[] cutX1 = null;
    private float[] cutX2 = null;
    private float[] cutY1 = null;
    private float[] cutY2 = null;

    /**
     * Optional per-cut rectangles, null until set.
     */
    private Rect[] regionRect = null;
    private boolean isLoadingEnd = false;
    /**
     * Index of the cut being shown, starting at 0.
     */
    private int nowCutIndex = 0;

    /**
     * Audio source for each cut, null until set.
     */
    private String[] cutAudioSrc = null;

    public void setCutAudioSrc(String[] cutAudioSrc) {
        this.cutAudioSrc = cutAudioSrc;
    }

    public String[] getCutAudioSrc() {
        return cutAudioSrc;
    }

    /**
     * True unless nowCutIndex is the last cut. With cutEntity 3, nowCutIndex 2 gives 3 != 3, so
     * false, and nowCutIndex 1 gives true. Because it tests only inequality, cutEntity 0 with
     * nowCutIndex 0 returns true, and so does an index past the end.
     */
    public boolean isNextCut() {
        return cutEntity != nowCutIndex + 1;
    }

    /**
     * True whenever nowCutIndex is not 0, so a negative index also counts as having a previous
     * cut.
     */
    public boolean isPrevCut() {
        return nowCutIndex != 0;
    }

    /**
     * Stores the value as given, with no bounds check against cutEntity.
     */
    public void setNowCutIndex(int nowCutIndex) {
        this.nowCutIndex = nowCutIndex;
    }

    public int getNowCutIndex() {
        return nowCutIndex;
    }

    public void setIsLoadingEnd(boolean isLoadingEnd) {
        this.isLoadingEnd = isLoadingEnd;
    }

    public boolean getIsLoadingEnd() {
        return isLoadingEnd;
    }

    public Rect[] getRegionRect() {
        return regionRect;
    }

    public void setRegionRect(Rect[] regionRect) {
        this.regionRect = regionRect;
    }

    public int getCutEntity() {
        return cutEntity;
    }

    public void setCutEntity(int cutEntity) {
        this.cutEntity = cutEntity;
    }

    public float[] getCutX1() {
        return cutX1;
    }

    public void setCutX1(float[] cutX1) {
        this.cutX1 = cutX1;
    }

    public float[] getCutX2() {
        return cutX2;
    }

    public void setCutX2(float[] cutX2) {
        this.cutX2 = cutX2;
    }

    public float[] getCutY1() {
        return cutY1;
    }

    public void setCutY1(float[] cutY1) {
        this.cutY1 = cutY1;
    }

    public float[] getCutY2() {
        return cutY2;
    }

    public void setCutY2(float[] cutY2) {
        this.cutY2 = cutY2;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getAudioType() {
        return audioType;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public String getAudioSrc() {
        return audioSrc;
    }

    public void setAudioSrc(String audioSrc) {
        this.audioSrc = audioSrc;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getCuts() {
        return cuts;
    }

    public void setCuts(String cuts) {
        this.cuts = cuts;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getCurrentPageRead() {
        return currentPageRead;
    }

    public void setCurrentPageRead(int currentPageRead) {
        this.currentPageRead = currentPageRead;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Takes a boxed Float and unboxes it into the float field, so passing null throws
     * NullPointerException.
     */
    public void setPageRotation(Float rotation) {
        this.pageRotation = rotation;
    }

    public float getPageRotation() {
        return pageRotation;
    }

    public void setRotationWidth(int rotationWidth) {
        this.rotationWidth = rotationWidth;
    }

    public int getRotationWidth() {
        return rotationWidth;
    }

    public void setRotationHeight(int rotationHeight) {
        this.rotationHeight = rotationHeight;
    }

    public int getRotationHeight() {
        return rotationHeight;
    }
}
