/*
 * Shows a comic from a plain archive, a DRMZipFile or a single image file inside a
 * HorizontalPager, keeping three view-sized bitmaps for the previous, current and next spread.
 * setComicFile works out the scan type and pages per view (ppv), then starts ViewDetailComicTask,
 * which builds the page list off the UI thread and, when done, installs a PageViewAdapter and
 * jumps the pager to currentPage. Pager switches and tap callbacks from ZoomableImageView all end
 * in viewFullPageMode, which either redraws all three slots or rotates them and draws only the
 * newly exposed one. currentPage is 0-based inside the class, while open, getCurrentPage and
 * setChangePage use 1-based numbers. The public static flags are shared by every ComicView
 * instance.
 */
package com.mitabex.libs.comic.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.markany.drm.xsync.DRMZipFile;
import com.mitabex.libs.comic.models.ComicPageEntity;
import com.mitabex.libs.comic.utils.Constants;
import com.mitabex.libs.comic.utils.Decompress;
import com.mitabex.libs.comic.utils.FileUtil;
import com.mitabex.libs.comic.utils.PermissionUtil;
import com.mitabex.libs.comic.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 기본적인 만화컨트롤
 */
public class ComicView extends RelativeLayout implements Constants, IComicView, ZoomableImageView.ZoomableImageViewListener {
    public static final int SHOW_HALF_MODE_OFF = 0;
    public static final int SHOW_HALF_MODE_ON = 1;
    /**
     * These two values are shared by scanType and directionMode; for directionMode,
     * VERTICAL_VIEW_MODE reverses the pager so page 0 sits at the last child.
     */
    public static final int VERTICAL_VIEW_MODE = 1;
    public static final int HORIZONTAL_VIEW_MODE = 0;
    public static final int PORTRAIT_MODE = 0;
    public static final int LANDSCAPE_MODE = 1;
    public static final int DELETE_ALL_CONFIRM_DIALOG = 1;
    /**
     * Static, so one instance's crop toggle affects all instances; initialize resets it to false
     * whenever any ComicView is created.
     */
    public static boolean isCropMode = false;
    public static boolean isFirstCrop = true;
    public static boolean isPageEnd = false;
    /**
     * While true, the next viewFullPageMode call redraws all three slots instead of rotating them;
     * it is set again on every load and by setChangePage.
     */
    public static boolean isFirst = true;
    public static boolean isFirstHalfPage = true;
    public static boolean isFirstPageClick = false;
    /**
     * Child i of the pager is a FrameLayout whose first child is the ZoomableImageView that
     * insertBitmap fills.
     */
    private HorizontalPager mPager;
    private Context context;
    private int typeViewMode = 0;
    private int halfMode = SHOW_HALF_MODE_OFF;
    /**
     * 화면 모드(세로, 가로)
     */
    private int orientaionMode = PORTRAIT_MODE;
    /**
     * HORIZONTAL_VIEW_MODE maps spreads to pager children left to right; VERTICAL_VIEW_MODE
     * mirrors the order (see page2PagerIndex).
     */
    private int directionMode = HORIZONTAL_VIEW_MODE;
    /**
     * -1 means not yet known; setComicFile then samples an image through checkScanType.
     */
    private int scanType = -1;
    private PageViewAdapter pageViewAdapter;
    /**
     * Pager index recorded by the rotate path of viewFullPageMode and by setChangePage; leaving
     * crop mode returns the pager to it.
     */
    private int beforeIndex = 0;
    /**
     * Only passed through to Utils.shrinkBitmapBeside; nothing in this class changes it.
     */
    private int insertIndex = 1;
    private int halfPageIndex = 0;
    /**
     * Percent values forwarded to each ZoomableImageView as it receives a bitmap in insertBitmap.
     */
    private int leftAreaPercent = 0;
    private int rightAreaPercent = 0;
    private int nowIndex = 0;
    // Use to display image.
    private Bitmap[] bitmaps;
    /**
     * Slot 0 is previous, 1 current and 2 next; attachedZoomableImageViews[i] shows bitmaps[i], so
     * the two arrays must always be rotated together.
     */
    private ZoomableImageView[] attachedZoomableImageViews;
    private File comicFile;
    private DRMZipFile drmZipFile;
    /**
     * 0-based index of the first page shown in the current spread.
     */
    private int currentPage;
    /**
     * 1 or 2 in practice; a spread of ppv pages takes one pager child, so pager index = page /
     * ppv.
     */
    private int ppv; // Page Per View
    private String currentLocation;
    private ProgressDialog progress;
    /**
     * Chooses whether drmZipFile or comicFile is read when page bytes are fetched.
     */
    private boolean isDrmFile;
    private ViewDetailComicTask detailComicTask;
    /**
     * Built by ViewDetailComicTask; stays null until the first load finishes, so methods that read
     * its size need a finished load.
     */
    private List<ComicPageEntity> comicPageEntities;
    private ComicViewListener listener;
    // Listener responsible for swiping between screens.
    private HorizontalPager.OnScreenSwitchListener onScreenSwitchListener =
            new HorizontalPager.OnScreenSwitchListener() {
                @Override
                public void onScreenSwitched(int index, boolean animate) {
                    if (listener != null) {
                        listener.onPageChangeRequested(ComicView.this);
                    }
                    viewFullPageMode(pagerIndex2Page(index), index, animate);
                    if (listener != null) {
                        listener.onPageChange(ComicView.this);
                    }
                }
            };

    /**
     * 리스너 설정.
     *
     * @param comicViewListener
     */
    public void setComicViewListener(ComicViewListener comicViewListener) {
        listener = comicViewListener;
    }

    public ComicView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public ComicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public ComicView(Context context, String mPackageName) {
        super(context);
        this.context = context;
        initialize();
    }

    /**
     * 레이아웃 변경시 이벤트 메소드.
     *
     * @param w          Current width of this view.
     * @param h          Current height of this view.
     * @param oldw       Old width of this view.
     * @param oldh       Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // destroy recycles the old bitmaps and dismisses a showing progress dialog before new
        // buffers are created at the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        destroy();
        if (w != 0 && h != 0) {
            createBitmaps(w, h);
        }
        // A wider-than-tall view counts as landscape; a square one counts as portrait.
        if (w > h) {
            this.orientaionMode = ComicView.LANDSCAPE_MODE;
        } else {
            this.orientaionMode = ComicView.PORTRAIT_MODE;
        }
        // Only a horizontal scan shown in landscape gets two pages per view; e.g. scanType 0 at
        // 1280x800 gives ppv 2, the same comic at 800x1280 gives ppv 1. With scanType -1 no branch
        // matches and ppv keeps its value.
        if (getScanType() == ComicView.HORIZONTAL_VIEW_MODE
                && this.orientaionMode == ComicView.PORTRAIT_MODE) {
            this.ppv = 1;
        } else if (getScanType() == ComicView.HORIZONTAL_VIEW_MODE
                && this.orientaionMode == ComicView.LANDSCAPE_MODE) {
            this.ppv = 2;
        } else if (getScanType() == ComicView.VERTICAL_VIEW_MODE
                && this.orientaionMode == ComicView.PORTRAIT_MODE) {
            this.ppv = 1;
        } else if (getScanType() == ComicView.VERTICAL_VIEW_MODE
                && this.orientaionMode == ComicView.LANDSCAPE_MODE) {
            this.ppv = 1;
        }
        // Redraws only when a current page had been attached before the resize, forcing a full
        // redraw into the fresh buffers at the pager's current index.
        if (bitmaps[1] != null && attachedZoomableImageViews[1] != null) {
            viewFullPageMode(currentPage, mPager.getCurrentIndex(), true);
        }
    }

    /**
     * 압축 파일 일 경우.
     *
     * @param comicFile
     */
    public void setComicFile(File comicFile) {

        // Returns silently, leaving the previous comic in place, when storage permission is
        // missing or the file does not exist.
        if (!PermissionUtil.hasPermission(getContext()))
            return;

        if (comicFile == null || !comicFile.exists())
            return;

        this.comicFile = comicFile;
        this.drmZipFile = null;
        this.isDrmFile = false;
        context.getFilesDir().getAbsolutePath();
        isFirst = true;
        isFirstCrop = true;
        isFirstHalfPage = true;

        // The settings key is the file name minus its last four characters, e.g. "vol1.zip"
        // becomes "vol1"; deleteSettingFile uses the same key.
        String scanType = Decompress.getInstance().getHeaderValue(
                context.getFilesDir().getAbsolutePath(),
                comicFile.getName().substring(0,
                        comicFile.getName().length() - 4), "scanType");

        if (scanType.equals("")) {
            checkScanType();
        } else {
            // A stored non-numeric value makes Integer.parseInt throw NumberFormatException out of
            // this method.
            setScanType(Integer.parseInt(Decompress.getInstance()
                    .getHeaderValue(
                            context.getFilesDir().getAbsolutePath(),
                            comicFile.getName().substring(
                                    0,
                                    comicFile.getName().length() - 4),
                            "scanType")));
        }
        if (getScanType() == -1)
            checkScanType();

        // Uses the orientation seen by the last onSizeChanged, portrait before the first layout,
        // and overrides the ppv that setScanType just chose.
        if (getScanType() == ComicView.HORIZONTAL_VIEW_MODE
                && this.orientaionMode == ComicView.PORTRAIT_MODE) {
            this.ppv = 1;
        } else if (getScanType() == ComicView.HORIZONTAL_VIEW_MODE
                && this.orientaionMode == ComicView.LANDSCAPE_MODE) {
            this.ppv = 2;
        } else if (getScanType() == ComicView.VERTICAL_VIEW_MODE
                && this.orientaionMode == ComicView.PORTRAIT_MODE) {
            this.ppv = 1;
        } else if (getScanType() == ComicView.VERTICAL_VIEW_MODE
                && this.orientaionMode == ComicView.LANDSCAPE_MODE) {
            this.ppv = 1;
        }

        // A load still running for an earlier file is cancelled so its result does not replace the
        // new page list.
        if (this.detailComicTask != null
                && this.detailComicTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.detailComicTask.cancel(true);
        }
        this.detailComicTask = (ViewDetailComicTask) new ViewDetailComicTask()
                .execute();
    }

    /**
     * DRM 파일 일 경우.
     *
     * @param drmZipFile
     */
    public void setComicFile(DRMZipFile drmZipFile) {

        if (!PermissionUtil.hasPermission(getContext()))
            return;

        // Scan type and ppv are kept from the previous state here; no header lookup or sample
        // check is made for DRM files.
        if (drmZipFile == null)
            return;

        this.comicFile = null;
        this.drmZipFile = drmZipFile;
        this.isDrmFile = true;
        isFirst = true;
        isFirstCrop = true;
        isFirstHalfPage = true;

        if (this.detailComicTask != null
                && this.detailComicTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.detailComicTask.cancel(true);
        }
        this.detailComicTask = (ViewDetailComicTask) new ViewDetailComicTask()
                .execute();

    }

    /**
     * Sets up the three slot arrays, the pager filling the whole view and the progress dialog that
     * ViewDetailComicTask shows while loading.
     */
    private void initialize() {
        bitmaps = new Bitmap[3];
        attachedZoomableImageViews = new ZoomableImageView[3];
        ppv = 1; // Page Per View. I define default page per view to "1".
        halfPageIndex = 0;
        isCropMode = false;

        mPager = new HorizontalPager(getContext());
        LayoutParams lParams = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        mPager.setLayoutParams(lParams);
        if (mPager != null) {
            mPager.setOnScreenSwitchListener(onScreenSwitchListener);
        }

        addView(mPager);

        progress = new ProgressDialog(context);

        progress.setMessage("Please wait...");

        progress.setCancelable(true);

    }

    @Override
    public void open(int pageIndex) {
        // Callers pass 1-based page numbers; this converts to the 0-based index used internally.
        pageIndex = pageIndex - 1;
        // Once loading is done the pager switch triggers the draw through onScreenSwitched; before
        // that the page is only stored, so onPostExecute opens there. detailComicTask must already
        // exist, i.e. setComicFile must have been called.
        if (detailComicTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Current Page Draw
            int pagerIndex = page2PagerIndex(pageIndex);
            mPager.setCurrentIndex(pagerIndex, true);

        } else {
            currentPage = pageIndex;
        }
    }

    /**
     * Reads one sample image: wider than tall selects VERTICAL_VIEW_MODE, otherwise
     * HORIZONTAL_VIEW_MODE. Error 0 means the bytes did not decode, 1 means no bytes came back;
     * listener is called without a null check, so it must be set before loading.
     */
    private void checkScanType() {

        byte[] content = Decompress.getInstance().getComicFileSampleImage(
                comicFile);
        if (content != null) {
            Bitmap image = null;
            image = BitmapFactory.decodeByteArray(content, 0, content.length);
            if (image != null) {

                if (image.getWidth() > image.getHeight()) {
                    setScanType(VERTICAL_VIEW_MODE);
                } else {
                    setScanType(HORIZONTAL_VIEW_MODE);
                }
            } else {
                listener.onError(this, 0);
            }

        } else {
            listener.onError(this, 1);
        }

    }

    /**
     * The entity passed to the view is always the one at currentPage, also for the previous and
     * next slots; nothing is attached when currentPage is past the list end.
     */
    private void insertBitmap(int bitmapIndex, int pagerIndex) {
        FrameLayout tempLayout = (FrameLayout) mPager.getChildAt(pagerIndex);
        if (tempLayout == null) {
            // A missing pager child, e.g. an index outside the adapter's range, is reported as
            // error 0.
            listener.onError(this, 0);
        } else {
            ZoomableImageView zoomView = (ZoomableImageView) tempLayout
                    .getChildAt(0);
            zoomView.setListener(this);
            zoomView.setTouchArea(leftAreaPercent, rightAreaPercent);
            if (currentPage < comicPageEntities.size()) {
                ComicPageEntity cpe = comicPageEntities.get(currentPage);

                zoomView.attachBitmap(bitmaps[bitmapIndex], cpe, this);
                attachedZoomableImageViews[bitmapIndex] = zoomView;
            }
        }
    }

    private void insertCurrentPage(int currentPage, int pagerIndex) {
        drawBitmap(bitmaps[1], currentPage, ppv);

        insertBitmap(1, pagerIndex);
    }

    /**
     * In horizontal direction the previous spread is the child to the left (index-1); in the
     * mirrored vertical order it is the child to the right (index+1), e.g. page 4 at child 3 draws
     * page 3 into child 4 with ppv 1.
     */
    private void insertPrevPage(int currentPage, int pagerIndex) {
        drawBitmap(bitmaps[0], currentPage - ppv, ppv);
        if (directionMode == HORIZONTAL_VIEW_MODE) {
            insertBitmap(0, pagerIndex-1);
        } else {
            insertBitmap(0, pagerIndex+1);
        }
    }

    /**
     * Mirror of insertPrevPage: the next spread is child index+1 in horizontal direction and
     * index-1 in vertical direction.
     */
    private void insertNextPage(int currentPage, int pagerIndex) {
        drawBitmap(bitmaps[2], currentPage + ppv, ppv);
        if (directionMode == HORIZONTAL_VIEW_MODE) {
            insertBitmap(2, pagerIndex+1);
        } else {
            insertBitmap(2, pagerIndex-1);
        }
    }

    private boolean isRarFile(File file) {
        String fileName = file.getName();
        return fileName.toLowerCase().endsWith(".rar");
    }

    /**
     * Detaches every slot's view and recycles its bitmap; array entries are nulled only for
     * bitmaps that were recycled here.
     */
    public void destroy() {
        for (int i = 0; i < bitmaps.length; i++) {
            if(attachedZoomableImageViews[i] != null){
                attachedZoomableImageViews[i].detachBitmap();
            }
            if (bitmaps[i] != null) {
                if (!bitmaps[i].isRecycled()) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            progress = null;
        }

    }

    /**
     * ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 view costs about 8.3 MB per slot and about
     * 24.9 MB for all three.
     */
    private void createBitmaps(int w, int h) {
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Result depends on distance: when not first and |currentPage - page| <= ppv the slots are
     * rotated, otherwise all three are redrawn. E.g. currentPage 4, ppv 2: page 6 rotates forward,
     * page 8 redraws everything.
     */
    private void viewFullPageMode(int page, int pagerIndex, boolean forced) {
        boolean needDraw = false;
        if (!isFirst && Math.abs(currentPage - page) <= ppv) {
            needDraw = false;
        } else {
            needDraw = true;
        }
        isFirst = false;
        if (forced || needDraw) {
            // If there is forced load or need draw, it will draw completely.
            currentPage = page;

            // Current Page Draw
            insertCurrentPage(page, pagerIndex);

            // Prev Page Draw
            if (currentPage - ppv >= 0) {
                // Slot 0 is filled only when a full previous spread exists; at page 0 it is
                // cleared instead.
                insertPrevPage(currentPage, pagerIndex);
            } else {
                resetBitmap(0);
            }

            // Next Page Draw
            if (currentPage + ppv <= getTotalPage() - 1) {
                insertNextPage(currentPage, pagerIndex);
            } else {
                resetBitmap(2);
            }
        } else {
            // We will modify the way bitmaps are arranged like the following:
            // [0, 1, 2] => [1, 2, 0] => [2, 0, 1] => [0, 1, 2] => [1, 2, 0] => [2, 0, 1] => [0, 1, 2] => so on
            if (page > currentPage) {
                // Forward move: old current becomes previous, old next becomes current, and the
                // old previous buffer is reused for the new next spread after being cleared.
                Bitmap tempBitmap = bitmaps[0];
                bitmaps[0] = bitmaps[1];
                bitmaps[1] = bitmaps[2];
                bitmaps[2] = tempBitmap;
                ZoomableImageView tempZoomableImageView = attachedZoomableImageViews[0];
                attachedZoomableImageViews[0] = attachedZoomableImageViews[1];
                attachedZoomableImageViews[1] = attachedZoomableImageViews[2];
                attachedZoomableImageViews[2] = tempZoomableImageView;

                resetBitmap(2);

                currentPage = page;
                if (currentPage + ppv <= getTotalPage() - 1) {
                    insertNextPage(currentPage, pagerIndex);
                }
            } else if (page < currentPage) {
                // Backward move: the inverse rotation, reusing the old next buffer for the new
                // previous spread.
                Bitmap tempBitmap = bitmaps[2];
                bitmaps[2] = bitmaps[1];
                bitmaps[1] = bitmaps[0];
                bitmaps[0] = tempBitmap;
                ZoomableImageView tempZoomableImageView = attachedZoomableImageViews[2];
                attachedZoomableImageViews[2] = attachedZoomableImageViews[1];
                attachedZoomableImageViews[1] = attachedZoomableImageViews[0];
                attachedZoomableImageViews[0] = tempZoomableImageView;

                resetBitmap(0);

                currentPage = page;
                if (currentPage - ppv >= 0) {
                    insertPrevPage(currentPage, pagerIndex);
                }
            } else {
                // Same page reached again: reports onFirstPageLoad at pager child 0, or
                // onLastPageLoad when currentPage is the final page; listener must be set.
                if (pagerIndex == 0) {
                    listener.onFirstPageLoad(this);
                } else if (currentPage == getTotalPage() - 1) {
                    listener.onLastPageLoad(this);
                }
            }
            beforeIndex = pagerIndex;
        }
        // We will explicitly start the garbage collector in case we have left out some unwanted data in memory.
        System.gc();
    }

    /**
     * Reads pageCount page images from startIndex, orders them by direction and lets
     * Utils.shrinkBitmapBeside compose them into the given bitmap.
     */
    private void drawBitmap(Bitmap bitmap, int startIndex, int pageCount) {
        bitmap.eraseColor(Color.TRANSPARENT);
        // A two-page spread near the end drops to one page; e.g. with 9 pages and startIndex 8, 9
        // - 8 = 1 < 2, so only page 8 is drawn.
        if (scanType == HORIZONTAL_VIEW_MODE
                && orientaionMode == LANDSCAPE_MODE) {
            // 마지막 페이지일 경우 갯수 설정.
            if (comicPageEntities.size() - startIndex < 2) {
                pageCount = 1;
            }
        }
        byte[][] contents = new byte[pageCount][];
        for (int k = 0; k < contents.length; k++) {
            byte[] temp = null;
            if (comicPageEntities.size() > startIndex) {
                ComicPageEntity currentComicPageEntity = comicPageEntities.get(startIndex + k);
                String zipFilePath = currentComicPageEntity.getPageName();

                if (isDrmFile)
                    temp = Decompress.getInstance().getComicDetailByName(drmZipFile, zipFilePath);
                else
                    temp = Decompress.getInstance().getComicDetailByName(comicFile, zipFilePath);
            } else if (comicPageEntities.size() == 0) {
                return;
            } else {
                // A start past the end is clamped to the last page, and startIndex is moved there
                // so composition uses the clamped index.
                ComicPageEntity currentComicPageEntity = comicPageEntities.get(comicPageEntities.size() - 1);
                String zipFilePath = currentComicPageEntity.getPageName();
                startIndex = comicPageEntities.size() - 1;

                if (isDrmFile)
                    temp = Decompress.getInstance().getComicDetailByName(drmZipFile, zipFilePath);
                else
                    temp = Decompress.getInstance().getComicDetailByName(comicFile, zipFilePath);
            }
            // Vertical direction stores pages in reverse, so a two-page spread shows its first
            // page on the right.
            if (directionMode == HORIZONTAL_VIEW_MODE) {
                contents[k] = temp;
            } else {
                contents[contents.length - 1 - k] = temp;
            }
        }
        Utils.shrinkBitmapBeside(bitmap, contents, comicPageEntities, isCropMode, startIndex,currentPage,comicFile, scanType, halfPageIndex, insertIndex, context.getFilesDir().getAbsolutePath(),orientaionMode);
        invalidate();
    }

    /**
     * Uses the same name-minus-four-characters key under which setComicFile reads the stored
     * scanType.
     */
    public void deleteSettingFile() {
        String name = new File(getComicPath()).getName();
        Decompress.getInstance().deleteSettingFile(
                context.getFilesDir().getAbsolutePath(),
                name.substring(0,
                        name.length() - 4));
    }


    public int getDirectionMode() {
        return directionMode;
    }

    public void setDirectionMode(int directionMode) {
        // Same mode is a no-op, so the pager is not mirrored twice.
        if (this.directionMode == directionMode)
            return;
        this.directionMode = directionMode;
        if (attachedZoomableImageViews[1] != null) {
            // Mirrors the pager position so the same spread stays visible: with 10 children, index
            // 3 becomes 10 - 1 - 3 = 6; then all three slots are redrawn.
            int pagerIndex = mPager.getChildCount() - 1 - mPager.getCurrentIndex();
            mPager.setCurrentIndex(pagerIndex, false);
            viewFullPageMode(currentPage, pagerIndex, true);
        }
    }

    public void setTypeViewMode(int typeViewMode) {
    }

    /**
     * Changes ppv without redrawing; onSizeChanged and setComicFile recompute it.
     */
    public void setPageCountPerView(int ppv) {
        this.ppv = ppv;
    }

    public int getPageCountPerView() {
        return ppv;
    }

    /**
     * Returned 1-based, matching what open and setChangePage take.
     */
    public int getCurrentPage() {
        return currentPage + 1;
    }


    public int getTotalPage() {
        return comicPageEntities.size();
    }

    public List<ComicPageEntity> getComicPageEntities() {
        return comicPageEntities;
    }

    /**
     * Replaced again by ViewDetailComicTask on the next load.
     */
    public void setComicPageEntities(List<ComicPageEntity> cpus) {
        this.comicPageEntities = cpus;
    }

    public int getHalfPageIndex() {
        return halfPageIndex;
    }


    public String getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * Reads whichever source isDrmFile selects, so a comic must have been set.
     */
    public String getComicPath() {
        if (isDrmFile) {
            return drmZipFile.GetFilePath();
        } else {
            return comicFile.getAbsolutePath();
        }
    }

    /* ************************************************************************
    * ************************************************************************
    * **************** ZoomableImageViewListener interface
    * ************************************************************************
    * ************************************************************************
    */

    @Override
    public void onZoomableImageViewSingleTap() {
        if (listener != null)
            listener.onMenuToggleRequested(this);
    }

    @Override
    public void onZoomableImageViewDoubleTap() {
        // Crop mode toggles only when info.dat data exists and the layout is horizontal scan in
        // portrait or vertical scan in landscape.
        if (isInfoDat()) {
            if ((this.scanType == VERTICAL_VIEW_MODE && this.orientaionMode == ComicView.PORTRAIT_MODE)
                    || (this.scanType == HORIZONTAL_VIEW_MODE && this.orientaionMode == ComicView.LANDSCAPE_MODE))
                return;

            // Leaving crop mode returns the pager to beforeIndex and redraws all three slots;
            // entering it only redraws the current slot.
            if (isCropMode) {
                isCropMode = false;
                int pagerIndex = beforeIndex;
                mPager.setCurrentIndex(pagerIndex, false);
                viewFullPageMode(currentPage, mPager.getCurrentIndex(), true);
            } else {
                isCropMode = true;
                changeImageMode();
            }
        }
    }

    /**
     * Redraws the current slot in place, picking up the current crop state and cut index, and
     * reattaches it at the pager's current child.
     */
    protected void changeImageMode() {
        drawBitmap(bitmaps[1], currentPage, ppv);
        insertBitmap(1, mPager.getCurrentIndex());
    }

    @Override
    public void onLeftPageCutRequest() {
        // Steps one cut back on the same page; at its first cut it moves to the previous page's
        // last cut (cut count - 1), or reports onFirstPageLoad at page 0.
        ComicPageEntity cpe = comicPageEntities.get(currentPage);
        if (cpe.isPrevCut()) {
            cpe.setNowCutIndex(cpe.getNowCutIndex() - 1);
            changeImageMode();
        } else {
            if (currentPage != 0) {
                ComicPageEntity cpe2 = comicPageEntities.get(currentPage - 1);
                cpe2.setNowCutIndex(cpe2.getCutEntity() - 1);
                currentPage--;
                // The page is drawn here, then the pager moves with setCurrentIndexNoDraw, so the
                // spread drawn above is the one shown.
                drawBitmap(bitmaps[1], currentPage, ppv);

                int pagerIndex = mPager.getCurrentIndex();
                mPager.setCurrentIndexNoDraw(pagerIndex - 1, false);
            } else {
                listener.onFirstPageLoad(this);
            }
        }
    }

    @Override
    public void onRightPageCutRequest() {
        // Steps one cut forward when the page has cuts; otherwise moves to the next page at cut 0,
        // resetting the current page's cut to 0, or reports onLastPageLoad at the final page.
        ComicPageEntity cpe = comicPageEntities.get(currentPage);
        if (cpe.isNextCut() && cpe.getCutEntity() > 0) {
            cpe.setNowCutIndex(cpe.getNowCutIndex() + 1);
            changeImageMode();

        } else {
            if ((getTotalPage() - 1) > currentPage) {
                cpe.setNowCutIndex(0);
                ComicPageEntity cpe2 = comicPageEntities.get(currentPage + 1);
                cpe2.setNowCutIndex(0);
                currentPage++;
                drawBitmap(bitmaps[1], currentPage, ppv);
                int pagerIndex = mPager.getCurrentIndex();
                mPager.setCurrentIndexNoDraw(pagerIndex + 1, false);
            } else {
                listener.onLastPageLoad(this);
            }
        }
    }

    @Override
    public void onLeftPageRequest(boolean isAnimated) {
        if (!isCropMode) {
            showLeftPage(isAnimated);
        } else {
            onLeftPageCutRequest();
        }
    }

    @Override
    public void onRightPageRequest(boolean isAnimated) {
        if (!isCropMode) {
            showRightPage(isAnimated);
        } else {
            onRightPageCutRequest();
        }
    }

    /**
     * In horizontal direction left means the earlier spread; in vertical direction it means the
     * later one, so the end check uses the following pages instead of page 0.
     */
    private void showLeftPage(boolean isAnimated) {
        if (directionMode == HORIZONTAL_VIEW_MODE) {
            int pagerIndex = mPager.getCurrentIndex();
            int pageIndex = pagerIndex2Page(pagerIndex);
            if (pageIndex - 1 >= 0) {
                mPager.setCurrentIndex(pagerIndex - 1, true);
            } else {
                if (directionMode == HORIZONTAL_VIEW_MODE) {
                    listener.onFirstPageLoad(this);
                } else {
                    listener.onLastPageLoad(this);
                }
            }
        } else {
            int pagerIndex = mPager.getCurrentIndex();
            int pageIndex = pagerIndex2Page(pagerIndex);
            // A later spread must exist: pageIndex + ppv < size, e.g. 10 pages, ppv 2, pageIndex 8
            // gives 10 < 10 false, so the end of the comic is reported instead.
            if (pageIndex + 1 < comicPageEntities.size() && ppv == 1) {
                mPager.setCurrentIndex(pagerIndex - 1, true);
            } else if (pageIndex + 2 < comicPageEntities.size() && ppv == 2) {
                mPager.setCurrentIndex(pagerIndex - 1, true);
            } else {
                if (directionMode == HORIZONTAL_VIEW_MODE) {
                    listener.onLastPageLoad(this);
                } else {
                    listener.onFirstPageLoad(this);
                }
            }
        }
    }

    /**
     * Mirror of showLeftPage: right is the later spread in horizontal direction and the earlier
     * one in vertical direction.
     */
    private void showRightPage(boolean isAnimated) {
        if (directionMode == HORIZONTAL_VIEW_MODE) {
            int pagerIndex = mPager.getCurrentIndex();
            int pageIndex = pagerIndex2Page(pagerIndex);
            if (pageIndex + 1 < comicPageEntities.size() && ppv == 1) {
                mPager.setCurrentIndex(pagerIndex + 1, true);
            } else if (pageIndex + 2 < comicPageEntities.size() && ppv == 2) {
                mPager.setCurrentIndex(pagerIndex + 1, true);
            } else {
                if (directionMode == HORIZONTAL_VIEW_MODE) {
                    listener.onLastPageLoad(this);
                } else {
                    listener.onFirstPageLoad(this);
                }
            }
        } else {
            int pagerIndex = mPager.getCurrentIndex();
            int pageIndex = pagerIndex2Page(pagerIndex);
            if (pageIndex - 1 >= 0) {
                mPager.setCurrentIndex(pagerIndex + 1, true);
            } else {
                if (directionMode == HORIZONTAL_VIEW_MODE) {
                    listener.onFirstPageLoad(this);
                } else {
                    listener.onLastPageLoad(this);
                }
            }
        }
    }

    /**
     * Horizontal: page / ppv, e.g. page 5 with ppv 2 gives child 2. Vertical: counted from the
     * last child, so with 6 children page 5 gives 6 - 1 - 2 = 3.
     */
    private int page2PagerIndex(int pageIndex) {
        if (directionMode == HORIZONTAL_VIEW_MODE) {
            return pageIndex / ppv;
        } else {
            return mPager.getChildCount() - 1 - pageIndex / ppv;
        }
    }

    /**
     * Inverse of page2PagerIndex returning the first page of the spread, e.g. child 2 with ppv 2
     * gives page 4; a round trip snaps an odd page down to its even start.
     */
    private int pagerIndex2Page(int pagerIndex) {
        if (directionMode == HORIZONTAL_VIEW_MODE) {
            return pagerIndex * ppv;
        } else {
            return (mPager.getChildCount() - 1 - pagerIndex) * ppv;
        }
    }

    /**
     * Clears the pixels but keeps the buffer for reuse, and detaches and forgets the view that
     * showed it.
     */
    private void resetBitmap(int bitmapIndex) {
        if (bitmaps[bitmapIndex] != null) {
            bitmaps[bitmapIndex].eraseColor(Color.TRANSPARENT);
        }
        if (attachedZoomableImageViews[bitmapIndex] != null) {
            attachedZoomableImageViews[bitmapIndex].detachBitmap();
            attachedZoomableImageViews[bitmapIndex] = null;
        }
    }

    /**
     * @param scanType the scanType to set
     */
    public void setScanType(int scanType) {
        this.scanType = scanType;
        // 0 gives one page per view and every other value, including -1, gives two; setComicFile
        // and onSizeChanged then recompute ppv from orientation.
        if (this.scanType == 0) {
            ppv = 1;
        } else {
            ppv = 2;
        }
    }

    /**
     * @return the scanType
     */
    public int getScanType() {
        return scanType;
    }

    public boolean isCropMode() {
        return isCropMode;
    }

    /**
     * index is 1-based and pages are read like drawBitmap reads them. Returns null when the page bytes
     * cannot be read.
     */
    public Bitmap getThumbnailPage(int index, int width, int height) {
        if (index >= 1 && index <= getTotalPage()) {
            String zipFilePath = comicPageEntities.get(index - 1).getPageName();
            if (zipFilePath != null && !zipFilePath.equals("")) {
                byte[] temp = isDrmFile ? Decompress.getInstance().getComicDetailByName(drmZipFile, zipFilePath)
                        : Decompress.getInstance().getComicDetailByName(comicFile, zipFilePath);
                if (temp == null) {
                    return null;
                } else {
                    Bitmap tempBM1 = BitmapFactory.decodeByteArray(temp, 0,
                            temp.length);
                    if (tempBM1 == null) {
                        return null;
                    }
                    // Decodes at full size, then scales to exactly width x height with filtering,
                    // without keeping the aspect ratio.
                    Bitmap tempBM2 = Bitmap.createScaledBitmap(tempBM1, width,
                            height, true);
                    return tempBM2;
                }
            }
        }
        return null;
    }

    /**
     * 코믹뷰의 리스너(이벤트) 클래스
     */
    public interface ComicViewListener {
        /**
         * 에러 발생시 발생하는 이벤트 메소드
         *
         * @param comicView 해당 코믹뷰
         * @param errorType 에러 타입
         */
        public void onError(ComicView comicView, int errorType);

        /**
         * 마지막 페이지 로딩시 발생하는 이벤트 메소드.
         *
         * @param comicView 해당 코믹뷰
         */
        public void onLastPageLoad(ComicView comicView);

        /**
         * 첫번째 페이지 로딩시 발생하는 이벤트 메소드.
         *
         * @param comicView 해당 코믹뷰
         */
        public void onFirstPageLoad(ComicView comicView);

        /**
         * 유저의 액션에 의해 전페이지, 또는 다음페이지로 넘어가기 직전 발생하는 이벤트 메소드.
         *
         * @param comicView 해당 코믹뷰
         */
        public void onPageChangeRequested(ComicView comicView);

        /**
         * 페이지 넘어간 후 발생하는 이벤트 메소드.
         *
         * @param comicView 해당 코믹뷰
         */
        public void onPageChange(ComicView comicView);

        /**
         * 로딩이 끝났을 때 발생하는 이벤트 메소드.
         *
         * @param comicView 해당 코믹뷰
         */
        public void onLoadComplete(ComicView comicView);

        /**
         * 유저의 액션에 의해 메뉴가 나타나야할 경우 발생하는 이벤트 메소드.
         *
         * @param comicView 해당 코믹뷰
         */
        public void onMenuToggleRequested(ComicView comicView);
    }

    /**
     * 내부 클래스.
     */
    private class ViewDetailComicTask extends AsyncTask<Void, Void, Void> {
        public ViewDetailComicTask() {
        }

        @Override
        public void onPreExecute() {
            // progress is null after destroy or an earlier load dismissed it, so later loads show
            // no dialog.
            if (progress != null) {
                progress.show();
            }
        }

        /**
         * RAR archives produce no entries here. Any exception is printed and leaves
         * comicPageEntities empty. A plain image file becomes a one-page list.
         */
        @Override
        public Void doInBackground(Void... params) {
            // A file that is neither a DRM file, an archive nor an image leaves comicPageEntities
            // as it was.
            try {
                if (isDrmFile)
                    comicPageEntities = Decompress.getInstance()
                            .getComicPageEntries(drmZipFile);
                else if (FileUtil.isArchive(comicFile)) {
                    if (!isRarFile(comicFile))
                        comicPageEntities = Decompress.getInstance()
                                .getComicPageEntries(context.getFilesDir().getAbsolutePath(), comicFile, false);
                    else
                        comicPageEntities = new ArrayList<>();
                }
                else if(FileUtil.isImages(comicFile)){
                    comicPageEntities = new ArrayList<>();
                    ComicPageEntity cte = new ComicPageEntity();
                    cte.setPageName(comicFile.getName());
                    cte.setZipFilePath(comicFile.getAbsolutePath());
                    comicPageEntities.add(cte);
                }
            } catch (Exception e) {
                e.printStackTrace();
                comicPageEntities = new ArrayList<>();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Forces the first viewFullPageMode after loading to draw all three slots.
            isFirst = true;
            // The adapter is built with the ppv current at this point; a later ppv change leaves
            // its child count as it was.
            pageViewAdapter = new PageViewAdapter(getContext(), comicPageEntities, ppv);
            mPager.setAdapter(pageViewAdapter, typeViewMode, ComicView.this);
            // Jumps to currentPage, which is 0 or the page stored by an earlier open call.
            int pagerIndex = page2PagerIndex(currentPage);
            mPager.setCurrentIndex(pagerIndex, true);
            // Dismissal and onLoadComplete are posted, so they run after the current UI message,
            // including the pager switch above.
            post(new Runnable() {
                @Override
                public void run() {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        progress = null;
                    }
                    if (listener != null) {
                        listener.onLoadComplete(ComicView.this);
                    }
                }
            });
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }
    }

    @Override
    public boolean isInfoDat() {
        // True only when info.dat read from comicFile is neither null nor empty; the entry is read
        // twice.
        return !(Decompress.getInstance()
                .getComicDetailByInfoDat(context.getFilesDir().getAbsolutePath(), comicFile, "info.dat") == null
                || Decompress.getInstance().getComicDetailByInfoDat(context.getFilesDir().getAbsolutePath(),
                comicFile, "info.dat").equals(""));
    }

    @Override
    public void setTouchAreaSetting(int leftAreaPercent, int rightAreaPercent) {
        // Applies to views attached after this call; views already showing a bitmap keep their
        // earlier areas.
        this.leftAreaPercent = leftAreaPercent;
        this.rightAreaPercent = rightAreaPercent;
    }

    @Override
    public int getTypeViewMode() {
        return typeViewMode;
    }

    @Override
    public void setChangePage(int page) {
        // All three slots are cleared and isFirst set, so the coming pager switch redraws
        // everything for the 1-based page given.
        resetBitmap(0);
        resetBitmap(1);
        resetBitmap(2);
        isFirst = true;
        mPager.setCurrentIndex(page2PagerIndex(page - 1), false);
        // Stored so that leaving crop mode returns to this spread.
        beforeIndex = page2PagerIndex(page - 1);
    }

    /**
     * @return the halfMode
     */
    public int getHalfMode() {
        return halfMode;
    }

    @Override
    public int getOrientationMode() {
        return orientaionMode;
    }

}
