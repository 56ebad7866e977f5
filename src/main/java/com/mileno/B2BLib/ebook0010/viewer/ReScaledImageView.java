/*
 * Shows a local image file, a placeholder or a drawable scaled to fit inside the view, and draws
 * an optional frame, bottom progress bar and overlays around or over it. A path given to
 * setImagePath is decoded on a background task, and the result is applied only if the view still
 * wants that path. Every change of image, frame or size runs calculate. calculate fits the source
 * into the container and positions every decoration from that one rectangle. onDraw then only
 * paints drawables whose bounds were set beforehand.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.utils.ImageU;

import java.io.File;
import java.lang.ref.WeakReference;

public class ReScaledImageView extends ImageView {
    /**
     * The current bitmap is owned by the view: it is recycled whenever another image replaces it.
     */
    private Bitmap bitmap;
    private Drawable drawable;
    /**
     * Where the image is drawn, in view coordinates. It is recomputed by calculate and read by
     * onDraw, onMeasure and calculateProgress.
     */
    private Rect rect = new Rect();

    public static final int CENTER = 0;
    public static final int BOTTOM = 1;
    public static final int TOP = 2;
    public static final int SCALE_UPDOWN = 0;
    public static final int SCALE_DOWN = 1;

    private Drawable frameDrawable;

    /**
     * Padding reported by the frame drawable itself. onMeasure adds it around the image size; it
     * is separate from frameDrawablePadding.
     */
    private Rect framePadding = new Rect();
    /**
     * Gap between the image and its frame: it insets the container and grows the frame bounds by
     * the same amount.
     */
    private int frameDrawablePadding;

    private boolean isOverlayVisible;
    private Drawable overlayDrawable;
    private Drawable secondaryOverlayDrawable;

    private Handler handler;
    private Drawable noImageDrawable;
    private Drawable loadingImageDrawable;
    private String path;

    private boolean fitToImage = false;
    private int imageGravity = CENTER;
    private int scaleOption = SCALE_UPDOWN;

    private int measuredWidth;
    private int measuredHeight;

    private Drawable progressBackground;
    private Drawable progressDrawable;
    private float progress;
    private int progressHeight;
    private boolean progressVisible;

    /**
     * When nonzero, maxWidth and maxHeight replace the measured size as the container, and
     * maxWidth is passed to the decoder.
     */
    private int maxWidth;
    private int maxHeight;

    /**
     * Decodes one path off the main thread and hands the bitmap back to the view that started it.
     */
    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ReScaledImageView> ref;
        private String taskPath;

        BitmapLoadTask(ReScaledImageView view) {
            ref = new WeakReference<ReScaledImageView>(view);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // The path is compared with the view's current path before and after the file check,
            // so a request already replaced by a later setImagePath skips decoding.
            String path = strings[0];
            taskPath = path;

            Bitmap bitmap = null;
            if (path.equals(ReScaledImageView.this.path) == false) {
                return null;
            }
            File file = new File(path);
            if (file.exists() && path.equals(ReScaledImageView.this.path)) {
                try {
                    // Running out of memory is caught, so the task returns null and the loading
                    // drawable stays on screen.
                    bitmap = ImageU.getDecodedBitmap(path, maxWidth);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The path is checked again because a newer path may have been set while decoding; a
            // stale or null result is dropped.
            if (bitmap != null && TextUtils.equals(taskPath, ReScaledImageView.this.path)) {
                setImageBitmap(bitmap);
            }
            super.onPostExecute(bitmap);
        }
    }

    public ReScaledImageView(Context context) {
        super(context);
        initialize(context, null);
    }

    public ReScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ReScaledImageView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only nonzero sizes are kept in measuredWidth and measuredHeight, so a zero-size pass
        // leaves the last real size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width != 0 && height != 0) {
            measuredWidth = width;
            measuredHeight = height;
        }
        if (maxWidth != 0 && maxHeight != 0) {
            // With fitToImage and both max sizes set, the view wraps the image rectangle from the
            // previous calculate plus the frame's padding, not the size offered by the parent.
            if (fitToImage) {
                setMeasuredDimension(rect.width() + framePadding.left + framePadding.right,
                        rect.height() + framePadding.top + framePadding.bottom);
            } else {
                setMeasuredDimension(width + framePadding.left + framePadding.right,
                        height + framePadding.top + framePadding.bottom);
            }
        } else {
            setMeasuredDimension(width + framePadding.left + framePadding.right,
                    height + framePadding.top + framePadding.bottom);
        }
        // This runs after setMeasuredDimension, so calculate reads the new measured size when no
        // max size is set.
        calculate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are painted bottom to top: image, frame, progress bar, then overlays.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, null);
        } else if (drawable != null) {
            drawable.draw(canvas);
        }

        // The frame is drawn only around a decoded bitmap, not around a placeholder drawable.
        if (rect.isEmpty() == false && frameDrawable != null && bitmap != null) {
            frameDrawable.draw(canvas);
        }

        if (progressVisible) {
            if (progressBackground != null) {
                progressBackground.draw(canvas);
            }
            if (progressDrawable != null) {
                progressDrawable.draw(canvas);
            }
        }

        if (isOverlayVisible && rect.isEmpty() == false) {
            if (overlayDrawable != null) {
                overlayDrawable.draw(canvas);
            }
            if (secondaryOverlayDrawable != null) {
                secondaryOverlayDrawable.draw(canvas);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Replacing the image recycles any held bitmap first.
        recycle();
        this.drawable = drawable;
        // The super constructor may call this before field initializers have run.
        if (rect != null)
            calculate();
        requestLayout();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A bitmap passed here is later recycled by the view, so the caller must not keep using it
        // after another image replaces it.
        recycle();
        this.bitmap = bitmap;
        calculate();
        requestLayout();
        // postInvalidate lets this run from any thread, though onPostExecute calls it on the main
        // thread.
        postInvalidate();
    }

    public void setImagePath(String path, boolean isVideo) {
        if (handler == null) {
            handler = new Handler();
        }
        // A null path is ignored and the current image stays.
        if (path == null) {
            return;
        }

        if (isVideo) {
            // Clearing the path makes any pending load for the old path discard its result.
            this.path = null;
            setImageDrawable(noImageDrawable);
            return;
        }

        // Asking again for the path already shown as a bitmap does nothing; any other case shows
        // the loading drawable and starts a new decode.
        if (TextUtils.equals(this.path, path) && bitmap != null) {
        } else {
            this.path = path;
            setLoadingImage();
            BitmapLoadTask task = new BitmapLoadTask(this);
            task.execute(path);
        }
    }

    public void setLoadingImage() {
        // Goes through setImageDrawable, so the current bitmap is recycled and the layout is
        // recomputed around the placeholder.
        setImageDrawable(loadingImageDrawable);
    }

    public void setOverlayVisible(boolean visible) {
        isOverlayVisible = visible;
    }

    public boolean isOverlayVisible() {
        return isOverlayVisible;
    }

    public void recycle() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.drawable = null;
    }

    public void setFrameDrawable(Drawable drawable) {
        frameDrawable = drawable;
        if (frameDrawable != null) {
            frameDrawable.getPadding(framePadding);
        }
        calculate();
        postInvalidate();
    }

    public void setProgressVisible(boolean visible) {
        // Showing or hiding the bar always restarts it at zero.
        progress = 0;
        progressVisible = visible;
        calculateProgress();
        postInvalidate();
    }

    public void setProgress(float progress) {
        // Values are clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
        if (progress > 1) {
            progress = 1;
        } else if (progress < 0) {
            progress = 0;
        }
        this.progress = progress;
        calculateProgress();
        postInvalidate();
    }

    private void initialize(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Attributes are read by their position in the styleable. Without attrs every field
            // keeps its default: no frame, no placeholders, no max size, CENTER gravity and
            // SCALE_UPDOWN.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaledImageView);
            fitToImage = typedArray.getBoolean(0, false);
            noImageDrawable = typedArray.getDrawable(7);
            loadingImageDrawable = typedArray.getDrawable(6);
            frameDrawable = typedArray.getDrawable(1);
            frameDrawablePadding = typedArray.getDimensionPixelSize(2, 0);
            if (frameDrawable != null) {
                frameDrawable.getPadding(framePadding);
            }
            overlayDrawable = typedArray.getDrawable(8);
            secondaryOverlayDrawable = typedArray.getDrawable(13);
            imageGravity = typedArray.getInt(3, 0);
            scaleOption = typedArray.getInt(12, SCALE_UPDOWN);
            progressBackground = typedArray.getDrawable(9);
            progressDrawable = typedArray.getDrawable(10);
            progressHeight = typedArray.getDimensionPixelSize(11, 0);
            maxWidth = typedArray.getDimensionPixelSize(5, 0);
            maxHeight = typedArray.getDimensionPixelSize(4, 0);
            typedArray.recycle();
        }
    }

    private void calculate() {
        // Local container rectangle, inset by frameDrawablePadding on each side. For a 300x200
        // view with padding 10 it is (10,10,290,190), 280 wide and 180 high.
        Rect rect = new Rect(
                frameDrawablePadding,
                frameDrawablePadding,
                (maxWidth == 0 ? getMeasuredWidth() : maxWidth) - frameDrawablePadding,
                (maxHeight == 0 ? getMeasuredHeight(): maxHeight) - frameDrawablePadding);
        int sourceWidth = 0;
        int sourceHeight = 0;
        if (bitmap != null) {
            sourceWidth = bitmap.getWidth();
            sourceHeight = bitmap.getHeight();
        } else if (drawable != null) {
            sourceWidth = drawable.getIntrinsicWidth();
            sourceHeight = drawable.getIntrinsicHeight();
        }

        // Sources without positive size, such as drawables with no intrinsic size, skip scaling.
        if (sourceWidth > 0 && sourceHeight > 0) {
            float imageRatio = (float) sourceWidth / (float) sourceHeight;
            float containerRatio = (float) rect.width() / (float) rect.height();
            int newWidth = 0;
            int newHeight = 0;
            if (scaleOption == SCALE_DOWN) {
                // images smaller than the container keep their own size
                if ((sourceWidth < rect.width() && sourceHeight < rect.height())) {
                    newWidth = sourceWidth;
                    newHeight = sourceHeight;
                } else if (imageRatio >= containerRatio) {
                    newWidth = rect.width();
                    newHeight = (int) ((float) sourceHeight * rect.width() / (float) sourceWidth);
                } else {
                    newHeight = rect.height();
                    newWidth = (int) ((float) sourceWidth * rect.height() / (float) sourceHeight);
                }
            } else {
                // SCALE_UPDOWN always fills one side, so small images are enlarged too; a 100x50
                // bitmap becomes 280x140.
                if (imageRatio >= containerRatio) {
                    newWidth = rect.width();
                    newHeight = (int) ((float) sourceHeight * rect.width() / (float) sourceWidth);
                } else {
                    newHeight = rect.height();
                    newWidth = (int) ((float) sourceWidth * rect.height() / (float) sourceHeight);
                }
            }
            // fitToImage places the image at the frame padding's top-left, because onMeasure sizes
            // the view around it.
            if (fitToImage) {
                this.rect.set(framePadding.left, framePadding.top,
                        framePadding.left + newWidth, framePadding.top + newHeight);
            } else if (imageGravity == BOTTOM) {
                int left = rect.centerX() - newWidth / 2;
                int bottom = rect.bottom;
                this.rect.set(left, bottom - newHeight, left + newWidth, bottom);
            } else if (imageGravity == TOP) {
                int left = rect.centerX() - newWidth / 2;
                int top = rect.top;
                this.rect.set(left, top, left + newWidth, top + newHeight);
            } else {
                // Centered by default: the 280x140 example gets left 150-140 = 10 and top 100-70 =
                // 30, giving (10,30,290,170).
                int left = rect.centerX() - newWidth / 2;
                int top = rect.centerY() - newHeight / 2;
                this.rect.set(left, top, left + newWidth, top + newHeight);
            }

            if (drawable != null) {
                drawable.setBounds(this.rect);
            }
            if (overlayDrawable != null) {
                // With fitToImage the overlay covers just the image; otherwise it covers the whole
                // container.
                overlayDrawable.setBounds(fitToImage ? this.rect : rect);
            }
            if (secondaryOverlayDrawable != null) {
                // The secondary overlay keeps its intrinsic size and is centered on the same
                // rectangle the main overlay uses.
                int left = (fitToImage ? this.rect : rect).centerX()
                        - secondaryOverlayDrawable.getIntrinsicWidth() / 2;
                int right = left + secondaryOverlayDrawable.getIntrinsicWidth();
                int top = (fitToImage ? this.rect : rect).centerY()
                        - secondaryOverlayDrawable.getIntrinsicHeight() / 2;
                int bottom = top + secondaryOverlayDrawable.getIntrinsicHeight();
                secondaryOverlayDrawable.setBounds(left, top, right, bottom);
            }
            if (frameDrawable != null) {
                frameDrawable.setBounds(
                        this.rect.left - frameDrawablePadding,
                        this.rect.top - frameDrawablePadding,
                        this.rect.right + frameDrawablePadding,
                        this.rect.bottom + frameDrawablePadding);
            }
        } else {
            // When fitToImage is set, the previous rect is kept, so the view keeps its last fitted
            // size.
            if (fitToImage == false) {
                this.rect.setEmpty();
            }
            if (fitToImage == false && frameDrawable != null) {
                frameDrawable.setBounds(0, 0, 0, 0);
            }
        }

        // The progress bar always follows the latest image rectangle.
        calculateProgress();
    }

    private void calculateProgress() {
        if (progressBackground != null) {
            // The bar is a strip progressHeight tall along the bottom edge of the image rectangle.
            progressBackground.setBounds(
                    rect.left, rect.bottom - progressHeight,
                    rect.right, rect.bottom);
        }
        if (progressDrawable != null) {
            // The filled part grows from the left: with a 280-wide rect and progress 0.25 its
            // right edge is left + 70.
            progressDrawable.setBounds(
                    rect.left, rect.bottom - progressHeight,
                    rect.left + Math.round(rect.width() * progress), rect.bottom);
        }
    }
}
