/*
 * Keeps the user-drawn scrap regions of a PDF view, grouped by page, and turns a chosen one into a
 * scrap file plus an optional PNG thumbnail. The flow starts with addScrapStart, which registers
 * this service as the view's drag listener. The drag callbacks then build a DrawingScrap from
 * touch points, store the result under the current page and select it. The scrap is finished with
 * addScrapEndConfirm (or its background variant uiAddScrapEndConfirm) or dropped with
 * addScrapEndCancel. Both find the scrap through the selection, falling back to draggedScrap,
 * which holds a scrap that has already been deselected or removed from its page.
 */
package udk.android.reader.view.pdf.scrap;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.InteractionDragListener;
import udk.android.reader.view.pdf.PDFView;
import com.draledex.commonlib.util.CloseUtil;
import udk.android.util.DrawUtil;
import udk.android.util.LayoutUtil;
import udk.android.util.LogUtil;
import udk.android.util.ProcessCallback;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;
import udk.android.util.Workable;

/**
 * 抜き取りサービス
 */
public class ScrapService implements InteractionDragListener {
    
    /*******************************************************************************************
     * インスタンス変数
     *******************************************************************************************/
    private PDFView pdfView;
    private PDF pdf;
    
    /**
     * Page number to the scraps drawn on that page; each list is created only when the first scrap
     * of its page is stored, and every change is made while holding this object's lock.
     */
    private SparseArray<List<Scrap>> pageScraps;
    
    // 描画中のスクラップ
    private DrawingScrap drawing;
    /**
     * Stored by addScrapStart and read in onDragStart, so each new drawing gets the shape type
     * chosen at start.
     */
    private DrawingScrap.DrawingType drawingType;
    /**
     * Called once with each finished scrap, then cleared in onDragEnd whether or not a scrap was
     * built.
     */
    private Workable<Scrap> scrapCallback;
    
    // 選択中のスクラップ
    private Scrap selectedScrap;
    
    // D&D中のスクラップ
    private Scrap draggedScrap;
    
    
    /*******************************************************************************************
     * コンストラクタ
     *******************************************************************************************/
    public ScrapService(PDFView pdfView, PDF pdf) {
        this.pdfView = pdfView;
        this.pdf = pdf;
        this.pageScraps = new SparseArray<List<Scrap>>();
    }
    
    
    /*******************************************************************************************
     * Public Getter, Setter
     *******************************************************************************************/
    public DrawingScrap getDrawing() {
        return drawing;
    }
    
    /**
     * Returns null for a page with no stored list, and otherwise the stored list itself, not a
     * copy.
     */
    public List<Scrap> getPageScraps(int page) {
        return pageScraps.get(page);
    }
    
    public Scrap getSelected() {
        return selectedScrap;
    }
    
    public boolean isSelected() {
        return selectedScrap != null;
    }
    
    
    /*******************************************************************************************
     * Public Funtional Method
     *******************************************************************************************/
    public void addScrapEndCancel() {
        // The selection wins; draggedScrap is consumed only when nothing is selected, so a scrap
        // removed before a drag or a background confirm can still be found here.
        Scrap scrap = getSelected();
        if (scrap == null) {
            scrap = draggedScrap;
            draggedScrap = null;
        }
        
        // With history kept, the scrap stays on its page; otherwise it is dropped, which also
        // clears the selection.
        if (!LibConfiguration.SCRAP_MAINTAIN_HISTORY && scrap != null) removeScrap(scrap);
        
    }
    
    /**
     * Returns the source scrap when the page transform service reports success, and null when
     * there is no scrap or the export fails, in which case no thumbnail is written.
     */
    public Scrap addScrapEndConfirm(String tempStateFilePath, String thumbnailPath) {
        FileOutputStream fos = null;
        
        Scrap selected = getSelected();
        if (selected == null) {
            selected = draggedScrap;
            draggedScrap = null;
        }
        
        if (selected == null) return null;
        
        // PDFのScrapファイルを生成
        Scrap scrap = pdf.getPageTransformService().scrap2(selected.getPage(), selected.getPDFPts(), tempStateFilePath) ? selected : null;
        
        if (scrap != null && thumbnailPath != null) {
            // 表示中の画面から切り取り
            float density = pdfView.getZoom();
            RectF extraBbox = scrap.area(density);
            Path renderedScrapPath = scrap.getPath(density);
            
            // The capture is sized by the scrap's area at the current zoom, so the thumbnail
            // reflects what is on screen, not the page's native resolution.
            Bitmap thumbImg = Bitmap.createBitmap((int)extraBbox.width(), (int)extraBbox.height(), Bitmap.Config.ARGB_8888);
            Canvas thumbImgCanvas = new Canvas(thumbImg);
            pdfView.snapshot(thumbImgCanvas, extraBbox, renderedScrapPath);
            
            // サムネイルサイズより大きければ縮小
            Bitmap thumbResizedImg = thumbImg;
            float fitScale = DrawUtil.calcurateFitImageFull(new RectF(0, 0, thumbResizedImg.getWidth(), thumbResizedImg.getHeight()), new RectF(0, 0, LibConfiguration.SCRAP_THUMBNAIL_SIZE, LibConfiguration.SCRAP_THUMBNAIL_SIZE));
            
            // A scale below 1 means the capture is larger than the thumbnail box; for example a
            // 600x300 capture with a scale of 0.5 becomes 300x150, and the full-size bitmap is
            // recycled at once.
            if (fitScale < 1.0f) {
                thumbResizedImg = Bitmap.createScaledBitmap(thumbImg, (int)(thumbImg.getWidth() * fitScale), (int)(thumbImg.getHeight() * fitScale), true);
                thumbImg.recycle();
            }
            
            // A write failure is only logged; the scrap is still returned, and the stream is
            // closed and the bitmap recycled in either case.
            try {
                fos = new FileOutputStream(thumbnailPath);
                thumbResizedImg.compress(Bitmap.CompressFormat.PNG, 50, fos);
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                CloseUtil.close(fos);
                thumbResizedImg.recycle();
            }
        }
        
        // Removing an already-removed scrap is harmless, because removeScrap checks that its page
        // list still contains it.
        if (!LibConfiguration.SCRAP_MAINTAIN_HISTORY) removeScrap(selected);
        
        return scrap;
    }
    
    public void addScrapStart(DrawingScrap.DrawingType drawingType, Workable<Scrap> callback) {
        
        // Without history, only one scrap exists at a time, so earlier ones and the selection are
        // cleared first.
        if (!LibConfiguration.SCRAP_MAINTAIN_HISTORY) removeAllScrap();
        
        this.drawingType = drawingType;
        this.scrapCallback = callback;
        
        // Drag events now reach onDragStart, onDragMove and onDragEnd until onDragEnd unregisters
        // this listener.
        pdfView.getInteractionService().setDragListener(this);
    }
    
    public void deselect() {
        this.selectedScrap = null;
        pdfView.requestRendering();
    }
    
    /**
     * Does nothing unless a scrap is selected and drag-and-drop is enabled.
     */
    public void dragExportSelectedScrap(MotionEvent event) {
        Scrap scrap = getSelected();
        if (scrap == null) return;
        
        if (!LibConfiguration.DND_POSSIBLE) return;
        
        ClipData.Item item = new ClipData.Item("ScrapSateReady");
        ClipData dragData = new ClipData("ScrapData", new String[] {
                "application/vnd.ezpdfscrap.state"
        }, item);
        ScrapDragShadowBuilder shadowBuilder = new ScrapDragShadowBuilder(scrap, pdfView, event.getX(), event.getY());
        
        if (!LibConfiguration.SCRAP_MAINTAIN_HISTORY) {
            removeScrap(scrap);
        }
        
        // Kept here because removeScrap has cleared the selection, so confirm or cancel can still
        // find the dragged scrap.
        draggedScrap = scrap;
        pdfView.startDrag(dragData, shadowBuilder, null, 0);
    }
    
    public void removeAllScrap() {
        deselect();
        
        synchronized (pageScraps) {
            pageScraps.clear();
        }
        
        pdfView.requestRendering();
    }
    
    public void removeScrap(Scrap scrap) {
        deselect();
        
        synchronized (pageScraps) {
            List<Scrap> scraps = pageScraps.get(scrap.getPage());
            // The contains check makes a second removal of the same scrap a no-op, apart from the
            // deselect and re-render.
            if (scraps != null && scraps.contains(scrap)) {
                scraps.remove(scrap);
            }
        }
        
        pdfView.requestRendering();
    }
    
    public void select(Scrap scrap) {
        this.selectedScrap = scrap;
        
        pdfView.requestRendering();
    }
    
    /**
     * Runs the confirm on a background thread behind a progress dialog, then reports to the
     * callback; a null result is reported as a failure with a null throwable.
     */
    public void uiAddScrapEndConfirm(final Context context, final String tempStateFilePath, final String thumbnailPath, final ProcessCallback<Scrap, Throwable> callback) {
        final StateObject<Scrap> result = new StateObject<Scrap>(null);
        
        ThreadUtil.backgroundExecuteWithProgressDialog(context, Message.PROCESSING, new Runnable() {
            @Override
            public void run() {
                // 選択状態で確定したときは選択解除してから少しsleep()してからScrap生成を行う
                if (isSelected()) {
                    Scrap scrap = getSelected();
                    
                    if (!LibConfiguration.SCRAP_MAINTAIN_HISTORY) removeScrap(scrap);
                    
                    // Handing the scrap over through draggedScrap lets addScrapEndConfirm find it
                    // after removeScrap has cleared the selection.
                    draggedScrap = scrap;
                    ThreadUtil.sleepQuietly(200L);
                }
                result.value = addScrapEndConfirm(tempStateFilePath, thumbnailPath);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    if (result.value != null) {
                        callback.onSuccess(result.value);
                    } else {
                        callback.onFailure(null);
                    }
                }
            }
        });
    }
    
    
    /*******************************************************************************************
     * InteractionDragListener
     *******************************************************************************************/
    @Override
    public boolean onDragEnd(MotionEvent e) {
        // The release point is added as the last point, converted from view to page coordinates
        // like every other point.
        drawing.addPt(pdfView.convertViewPositionToPagePosition(new PointF(e.getX(), e.getY())));
        
        // A null result means no scrap could be built from the gesture; then nothing is stored or
        // selected, but the listener is still removed below.
        Scrap newScrap = this.drawing.finalizeBuild();
        
        if (newScrap != null) {
            synchronized (pageScraps) {
                // Stored under the page shown when the drag ends.
                int page = pdfView.getPage();
                List<Scrap> scraps = pageScraps.get(page);
                if (scraps == null) {
                    scraps = new ArrayList<Scrap>();
                    pageScraps.put(page, scraps);
                }
                scraps.add(newScrap);
                
                select(newScrap);
                
                // 抜き取り完了Callback
                Workable<Scrap> scrapCallbackTmp = this.scrapCallback;
                // Copied to a local first; the callback runs while the page lock is still held.
                if (scrapCallbackTmp != null) scrapCallbackTmp.work(newScrap);
            }
        }
        
        // Clearing these and the drag listener ends the drawing mode, so another scrap needs a new
        // addScrapStart.
        this.drawing = null;
        this.scrapCallback = null;
        
        pdfView.getInteractionService().setDragListener(null);
        pdfView.requestRendering();
        
        return true;
    }
    
    @Override
    public boolean onDragMove(MotionEvent e) {
        drawing.addPt(pdfView.convertViewPositionToPagePosition(new PointF(e.getX(), e.getY())));
        
        pdfView.requestRendering();
        
        return true;
    }
    
    @Override
    public boolean onDragStart(MotionEvent e) {
        // The 30 dp value is converted to pixels for the current screen density before it is given
        // to the drawing.
        drawing = new DrawingScrap(pdf, drawingType, LayoutUtil.convertDpToPixel(pdfView.getContext(), 30.0f));
        drawing.addPt(pdfView.convertViewPositionToPagePosition(new PointF(e.getX(), e.getY())));
        
        pdfView.requestRendering();
        
        return true;
    }
    
}
