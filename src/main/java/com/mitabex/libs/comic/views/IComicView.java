/*
 * Declares what a comic page viewer offers: integer constants for error kinds, view layout,
 * orientation and reading direction, plus methods to load a comic from a plain or DRM zip file,
 * open it, move between pages, render thumbnails and release resources.
 */
package com.mitabex.libs.comic.views;

import android.graphics.Bitmap;

import com.markany.drm.xsync.DRMZipFile;

import java.io.File;

public interface IComicView {
	public final static int ERROR_IMAGE_FILE = 0;
	public final static int ERROR_COMIC_FILE = 1;
	
	public final static int HORIZONTAL_VIEW_MODE = 0;
	public final static int VERTICAL_VIEW_MODE = 1;

    public final static int PORTRAIT_MODE = 0;
    public final static int LANDSCAPE_MODE = 1;

    /**
     * Reading direction values, left-to-right as 0 and right-to-left as 1, for the int direction
     * arguments below.
     */
    public final static int DIRECTION_MODE_LTOR = 0;
    public final static int DIRECTION_MODE_RTOL = 1;

    public void setScanType(int type);
    public int getScanType();
	public void setTouchAreaSetting(int viewMode, int directionMode);
	public void setTypeViewMode(int mode);
	public int  getTypeViewMode();
    public int getOrientationMode();
    /**
     * These two overloads let a caller give either an ordinary File or a DRMZipFile as the comic
     * source.
     */
    public void  setComicFile(File file);
    public void  setComicFile(DRMZipFile dFile);
	public void  setPageCountPerView(int count);
	public int getPageCountPerView();
    public int getCurrentPage();
    public int getTotalPage();
	public void setDirectionMode(int mode);
	public int getDirectionMode();
	public void open(int InsertPageCount);
	public void setChangePage(int page);
	public void deleteSettingFile();
    public Bitmap getThumbnailPage(int page, int width, int height);
    public boolean isInfoDat();
    public boolean isCropMode();
    public void destroy();
}
