/*
 * Shows one bitmap on a View through a Matrix, lets the user drag and pinch-zoom it, and turns
 * taps and horizontal swipes into page or cut requests to a listener. Each touch goes first to a
 * GestureDetector, which delivers confirmed single taps and double taps to this view. What the
 * detector does not consume reaches a small state machine in onTouchEvent. ACTION_DOWN picks DRAG
 * or NEXTCUT from comicView's crop mode, a second finger switches to ZOOM, moves update the
 * matrix, and release either fires cut requests or pulls stray edges back into view. drawImage and
 * onSizeChanged build the fit layout and set minScale, which release uses to snap back. A pinch
 * sets nonCropScale and the static isZoom, and edge taps or a snap-back clear them.
 */
package com.mitabex.libs.comic.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.mitabex.libs.comic.models.ComicPageEntity;

import java.util.List;

public class ZoomableImageView extends View implements GestureDetector.OnDoubleTapListener {

    private static final String TAG = "ZoomableImageView";
    private Bitmap imgBitmap = null;
    private ComicPageEntity comicPageEntity;

    /**
     * Offsets and scale of the fit layout, written by onSizeChanged.
     */
    float curX;
    float curY;
    float currentScale;
    private ComicView comicView;

    /**
     * Clamp amounts from the latest drag move, kept between events. Release reads left and right
     * to decide whether to leave zoom mode.
     */
    private float left = 0;
    private float right = 0;
    private float top = 0;
    private float bottom = 0;

    private ZoomableImageViewListener listener;
    /**
     * Receives tap, double-tap and page or cut requests. While it is null, edge taps and center
     * taps request nothing.
     */
    public void setListener(ZoomableImageViewListener listener) {
        this.listener = listener;
    }

    public interface ZoomableImageViewListener {
        public void onZoomableImageViewSingleTap();
        public void onZoomableImageViewDoubleTap();
        public void onLeftPageRequest(boolean animate);
        public void onRightPageRequest(boolean animate);
        public void onLeftPageCutRequest();
        public void onRightPageCutRequest();
    }

    private List<Rect> rects;

    private Activity activity;

    /**
     * Never assigned here, so it keeps 0 and onSizeChanged takes the DEFAULT_SCALE_FIT_INSIDE
     * branch.
     */
    private int defaultScale;
    public static final int DEFAULT_SCALE_FIT_INSIDE = 0;
    public static final int DEFAULT_SCALE_ORIGINAL = 1;

    // These matrices will be used to move and scale images
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // We can be in one of these 4 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int NEXTCUT = 3;
    private int mode = NONE;
    private boolean isAnimating = false;
    /**
     * Static, so it is shared by every instance of this view. A pinch sets it, and drags move the
     * image only while it is true.
     */
    public static boolean isZoom = false;

    // Remember some things for zooming
    private float oldDist = 1f;
    /**
     * Last known view size, refreshed by drawImage and onSizeChanged. The drag step uses it as the
     * content size when no bitmap is attached.
     */
    private int containerWidth;
    private int containerHeight;

    private GestureDetector gestureDetector;

    //Touch 영역 Left, Right Value
    private int leftValue = 30;
    /**
     * Width, in percent of the view, of the left and right tap zones used by the outer
     * onSingleTapConfirmed.
     */
    private int rightValue = 30;

    //임시 min, max
    float minScale = 0.25f;
    /**
     * minScale is overwritten with the fit scale whenever a layout is built, and release compares
     * the current scale against it.
     */
    float maxScale = 5.0f;

    float targetScale;
    float targetX, targetY;
    float scaleChange;

    float transitionalRatio;
    float targetRatio;

    float firstPointX = 0;
    float firstPointY =0;

    float targetScaleY;
    float targetScaleX;
    private float[] matrixValues = new float[9];

    private Paint background;

    /**
     * Both constructors cast the context to Activity, so the view must be created with an Activity
     * context; checkOrientation needs it later.
     */
    public ZoomableImageView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Small starting offset that stays until a layout resets or replaces the matrix.
        matrix.setTranslate(1f, 1f);
        activity = (Activity)context;
        initPaints();
        // Registering this view as the double-tap listener replaces the one the detector took from
        // MyGestureDetector, so confirmed single taps reach this class's onSingleTapConfirmed.
        gestureDetector = new GestureDetector(context, new MyGestureDetector());
        gestureDetector.setOnDoubleTapListener(this);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix.setTranslate(1f, 1f);
        activity = (Activity)context;
        initPaints();
        gestureDetector = new GestureDetector(context, new MyGestureDetector());
        gestureDetector.setOnDoubleTapListener(this);

    }

    /**
     * Values are percentages of the view width. A 0 keeps the current value, 30 by default, so a
     * zone cannot be set to zero width here.
     */
    public void setTouchArea(int leftValue, int rightValue) {
        if(leftValue != 0)
            this.leftValue = leftValue;
        if(rightValue != 0)
            this.rightValue = rightValue;
    }

    private void initPaints() {
        background = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (imgBitmap != null) {
            canvas.drawBitmap(imgBitmap, matrix, background);
        }
    }

    /**
     * Handles the gesture callbacks that onDoubleTap and onSingleTapConfirmed of the view itself
     * do not cover.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int width = getWidth();
            float x = e.getX();

            float leftValue = width/3;
            float rightValue =  width * 2 / 3;

            // Edge taps request a page only when nonCropScale is not positive, that is, when no
            // pinch has zoomed the image. Otherwise the tap is consumed and does nothing.
            if (x <= leftValue) {
                if (nonCropScale <= 0 && listener != null) {
                    System.out.println("aaa");
                    listener.onLeftPageRequest(true);

                    return true;
                } else {
                    return true;
                }

            }



            else if (x >= rightValue && x <= width) {
                if (nonCropScale <= 0 && listener != null) {
                    System.out.println("bbb");
                    listener.onRightPageRequest(true);

                    return true;
                } else {
                    return true;
                }
            }



            else if (x > leftValue && x < rightValue) {
                if (listener != null) {
                    System.out.println("ccc");
                    listener.onZoomableImageViewSingleTap();
                }
                return true;
            }

            return true;
        }
    }


    /**
     * The detector runs first. Anything it consumes, such as a double tap (onDoubleTap returns
     * true), skips the drag and zoom handling. The view is redrawn after every event that reaches
     * the switch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {

        if (gestureDetector.onTouchEvent(rawEvent)) return true;
        if (isAnimating) return true;

        // The wrapper hands out per-pointer coordinates. If only the single-pointer fallback is
        // available, asking for pointer index 1 throws.
        WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // No mode is chosen while comicView is null, so moves and releases do nothing
                // until the three-argument attachBitmap has run. Outside crop mode the current
                // matrix and finger position become the baseline for dragging.
                if (comicView != null) {
                    if (!comicView.isCropMode()) {
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                    } else {
                        // In crop mode the finger's start point is kept, so release can measure a
                        // horizontal swipe.
                        firstPointX = event.getX();
                        firstPointY = event.getY();
                        mode = NEXTCUT;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            // Lifting any finger, including one finger of a pinch, ends the gesture. The mode
            // returns to NONE and the edge correction below runs.
            case MotionEvent.ACTION_POINTER_UP: {
                // A horizontal move of more than 50 pixels counts as a swipe, and shorter moves do
                // nothing. With direction mode 0, a rightward swipe asks for the left cut and a
                // leftward one for the right cut. Any other direction mode mirrors this.
                if (mode == NEXTCUT) {
                    float currentX = event.getX();
                    //한 컷 넘어 가는거
                    if (comicView.getDirectionMode() == 0) {
                        if(currentX > firstPointX + 50) {
                            listener.onLeftPageCutRequest();

                        } else if(currentX < firstPointX - 50) {
                            listener.onRightPageCutRequest();
                        }
                    } else {
                        if(currentX > firstPointX + 50) {
                            listener.onRightPageCutRequest();
                        } else if(currentX < firstPointX - 50) {
                            listener.onLeftPageCutRequest();
                        }
                    }

                }
                mode = NONE;
                // If the last drag had to pull an edge back horizontally, zoom mode is cleared,
                // and further drags leave the image alone until the next pinch.
                if(isZoom) {
                    if(left > 0 || right < 0) {
                        isZoom = false;
                        left = 0;
                        right = 0;
                    }
                }
                // Clears the pinch reference lines and the accumulated angle, so the next pinch
                // starts fresh.
                refLineStart = null;
                refLineEnd = null;

                mRotateAngle = 0f;
                // Values are read after any pinch, so a pinch ending at or below the fit scale
                // snaps back to the fit.
                float[] matrixValues = new float[9];
                matrix.getValues(matrixValues);
                boolean backLimit = false;
                // At the fit scale or below, the image is reset to the fit layout and the zoom
                // markers are cleared. drawImage resets the matrix, and backLimit stays false, so
                // the snapping below never applies.
                if(matrixValues[Matrix.MSCALE_X] <= minScale) {
                    nonCropScale = 0;
                    isZoom = false;
                    drawImage(imgBitmap);
                    backLimit = false;
                } else {
                    backLimit = true;
                }

                // The matrix maps the bitmap origin to its top-left corner on screen
                // (mappedValues). Mapping the bitmap's width and height gives the bottom-right
                // corner (mappedValues2), and the difference is the displayed size.
                Rect drawableRect = new Rect(0, 0, getWidth(), getHeight());

                float[] values = {
                        drawableRect.left,
                        drawableRect.top,
                };

                float[] mappedValues = new float[2];
                matrix.mapPoints(mappedValues, values);

                // Without a bitmap, the view size serves as the content size.
                if(imgBitmap != null) {
                    values[0] = imgBitmap.getWidth();
                    values[1] = imgBitmap.getHeight();
                } else {
                    values[0] = getWidth();
                    values[1] = getHeight();
                }

                float[] mappedValues2 = new float[2];
                matrix.mapPoints(mappedValues2, values);

                float drawableWidth = mappedValues2[0] - mappedValues[0];
                float drawableHeight = mappedValues2[1] - mappedValues[1];

                boolean isBigger = false;
                // isBigger is true only when the image overflows the view in both directions.
                // Wider but not taller counts as not bigger.
                if(drawableWidth > drawableRect.right && drawableHeight > drawableRect.bottom){
                    isBigger = true;
                }

                // When the image is bigger, a gap on one side is closed by pulling that edge
                // flush. When it is not bigger, the overflowing edge is pulled back instead.
                // Nothing moves unless backLimit is set (scale above the fit).
                if (mappedValues[0] > drawableRect.left && mappedValues2[0] > drawableRect.right && backLimit && isBigger) {
                    matrix.postTranslate(-mappedValues[0], 0);
                } else if (mappedValues2[0] < drawableRect.right && mappedValues[0] < drawableRect.left && backLimit && isBigger) {
                    // Example: view width 1080, image spanning -900 to 800 and bigger than the
                    // view. The right edge shows a gap, so the image moves 280 to the right and
                    // its right edge meets 1080.
                    matrix.postTranslate(drawableRect.right - mappedValues2[0], 0);
                } else if (mappedValues[0] > drawableRect.left && mappedValues2[0] > drawableRect.right && backLimit && !isBigger) {
                    matrix.postTranslate(-(mappedValues2[0] - drawableRect.right), 0);
                } else if (mappedValues2[0] < drawableRect.right && mappedValues[0] < drawableRect.left && backLimit && !isBigger) {
                    matrix.postTranslate(-(mappedValues[0] - drawableRect.left), 0);
                }

                // Same rules as the horizontal pass, applied to the top and bottom edges. Both
                // passes start from the positions measured before the horizontal move, and each
                // changes only its own axis.
                if (mappedValues2[1] > drawableRect.bottom && mappedValues[1] > drawableRect.top && backLimit && isBigger) {
                    matrix.postTranslate(0, -mappedValues[1]);
                } else if (mappedValues2[1] < drawableRect.bottom && mappedValues[1] < drawableRect.top && backLimit && isBigger) {
                    matrix.postTranslate(0, drawableRect.bottom - mappedValues2[1]);
                } else if (mappedValues2[1] > drawableRect.bottom && mappedValues[1] > drawableRect.top && backLimit && !isBigger) {
                    matrix.postTranslate(0, -(mappedValues2[1] - drawableRect.bottom));
                } else if (mappedValues2[1] < drawableRect.bottom && mappedValues[1] < drawableRect.top && backLimit && !isBigger) {
                    matrix.postTranslate(0, -(mappedValues[1] - drawableRect.top));
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (mode == NEXTCUT) {
                } else if (mode == DRAG && !isAnimating && isZoom) {
                    float height = 0;
                    float width = 0;
                    if (imgBitmap != null) {
                        height = imgBitmap.getHeight();
                        width = imgBitmap.getWidth();
                    } else {
                        height = containerHeight;
                        width = containerWidth;
                    }

                    RectF drawableRect = new RectF(0, 0, getWidth(), getHeight());

                    matrix.set(savedMatrix);

                    matrix.getValues(matrixValues);

                    // Only MSCALE_X is read, because every scale here is applied equally to both
                    // axes.
                    float c2t_y = matrixValues[Matrix.MTRANS_Y];
                    float c2t_x = matrixValues[Matrix.MTRANS_X];
                    float scale = matrixValues[Matrix.MSCALE_X];

                    float dx_t = event.getX() - start.x;
                    float dy_t = event.getY() - start.y;

                    c2t_x = c2t_x + dx_t;
                    c2t_y = c2t_y + dy_t;

                    // Where the bitmap would land after this move, in view coordinates. The gaps
                    // between view and bitmap edges follow, and a positive value means the view
                    // edge lies beyond the bitmap edge in that direction.
                    RectF bitmapRect = new RectF(c2t_x, c2t_y, width * scale + c2t_x, height * scale + c2t_y);
                    float up = drawableRect.bottom - bitmapRect.bottom;
                    float down = drawableRect.top - bitmapRect.top;
                    float leftslide = drawableRect.left - bitmapRect.left;
                    float rightslide = drawableRect.right - bitmapRect.right;

                    // top is the smaller vertical gap and bottom the larger. Example: view height
                    // 1000, image height 2000 at y -500, and a drag of -700 gives a bitmap top of
                    // -1200 and a bitmap bottom of 800. Then up is 200 and down is 1200, so top is
                    // 200. dy becomes -500 and the bottom edge lands exactly at 1000.
                    float top = Math.min(up, down);
                    float bottom = Math.max(up, down);
                    float left = Math.min(leftslide, rightslide);
                    float right = Math.max(leftslide, rightslide);

                    this.left = left;
                    this.right = right;
                    this.top = top;
                    this.bottom = bottom;

                    float canMove = 0;

                    // top > 0 means the bottom edge would rise into the view, so the move is
                    // shortened by that gap. bottom < 0 means the top edge would drop into the
                    // view, so it is pulled back up.
                    if (top > 0) {
                        canMove = top;
                        dy_t = dy_t + canMove;
                    }

                    if (bottom < 0) {
                        canMove = bottom;
                        dy_t = dy_t + canMove;
                    }


                    // The horizontal counterpart: the move is shortened so that neither side edge
                    // enters the view.
                    if (left > 0) {
                        canMove = left;
                        dx_t = dx_t + canMove;
                    }

                    if (right < 0) {
                        canMove = right;
                        dx_t = dx_t + canMove;
                    }

                    // (현재 백터값 + 스크롤 이벤트 값)으로 이동 예정 위치를 계산하고
                    matrix.postTranslate(dx_t, dy_t);
                } else if (mode == ZOOM && !isAnimating) {
                    isZoom = true;
                    float newDist = spacing(event);

                    // Marks the image as pinch-zoomed. Tap handlers read this mark to restore the
                    // fit layout first, or to block page turns.
                    nonCropScale = 2;

                    // Pinches whose fingers are 10 pixels apart or less are ignored, which keeps
                    // the ratio below from using a tiny distance.
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);

                        // The ratio is measured against the distance at ACTION_POINTER_DOWN and
                        // applied to savedMatrix, so the zoom is the total for the whole gesture.
                        // Example: 200 pixels at the start and 300 now gives 1.5, applied around
                        // the start midpoint.
                        float scale = (newDist / oldDist);

                        matrix.postScale(scale, scale, mid.x, mid.y);

                        /**
                         * 줌을 하면서도 회전하는 동안
                         *  mRotateAngle 값을 계속 업데이트 해준다
                         */

                        newStart.set(event.getX(0), event.getY(0));
                        newEnd.set(event.getX(1), event.getY(1));

                        // The angle between the previous finger line and the current one is added
                        // to the running total. prev is then updated, so the next move measures
                        // only its own change.
                        float gradient = new Float(angleBetweenLinesInRadians(prevLineStart, prevLineEnd, newStart, newEnd));

                        mRotateAngle += gradient;

                        prevLineStart.set(event.getX(0), event.getY(0));
                        prevLineEnd.set(event.getX(1), event.getY(1));

                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch begins only if the two fingers are more than 10 pixels apart.
                // Otherwise the mode stays as it was.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    // refLineStart, Stop 의 새 인스턴스를 만듭니다.
                    refLineStart = new PointF();
                    refLineEnd = new PointF();

                    refLineStart.set(event.getX(0), event.getY(0));
                    refLineEnd.set(event.getX(1), event.getY(1));

                    /**
                     * 이 변수는 movement에서 수정되어야하는 상태의 live 값입니다.
                     */
                    prevLineStart = new PointF();
                    prevLineEnd = new PointF();

                    prevLineStart.set(event.getX(0), event.getY(0));
                    prevLineEnd.set(event.getX(1), event.getY(1));
                }
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Takes the unsigned angle from the dot product of the two direction vectors, then gives it a
     * sign by comparing the slopes m1 and m2. If either line has zero length, both a and b are 0
     * and the result is NaN. A vertical line gives an infinite slope rather than an exception.
     */
    public double angleBetweenLinesInRadians(PointF line1Start, PointF line1Stop, PointF line2Start, PointF line2Stop) {
        float dx1 = line1Stop.x - line1Start.x;
        float dx2 = line2Stop.x - line2Start.x;
        float dy1 = line1Stop.y - line1Start.y;
        float dy2 = line2Stop.y - line2Start.y;
        float m1 = (line1Stop.y - line1Start.y) / (line1Stop.x - line1Start.x);
        float m2 = (line2Stop.y - line2Start.y) / (line2Stop.x - line2Start.x);

        double a = (dx1 * dx2 + dy1 * dy2);
        double b = Math.sqrt(dx1 * dx1 + dy1 * dy1) * Math.sqrt(dx2 * dx2 + dy2 * dy2);

        double v = a / b;
        // Float rounding can push the cosine slightly past ±1, and Math.acos would then return
        // NaN. The clamp prevents that.
        if (v > 1) v = 1;
        if (v < -1) v = -1;

        // The result is negated when m2 is not greater than m1. The two directions are told apart
        // only by that slope comparison.
        double result = Math.acos(v);

        // CLOCKWISE
        if (m2 > m1) return (result * 180 / 3.142);

        //COUNTER CLOCKWISE
        else
            return -(result * 180 / 3.142);
    }


    /**
     * Builds a description such as "event ACTION_MOVE[#0(pid 0)=120,340]". For pointer up and down
     * events, the pointer id taken from the action bits is added.
     */
    private void dumpEvent(WrapMotionEvent event) {
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
    }

    /**
     * Determine the space between the first two fingers
     * @param event
     * @return
     */
    private float spacing(WrapMotionEvent event) {
        // Straight-line distance between pointers 0 and 1. Callers only use it during pinch
        // events, when a second pointer exists.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     * @param point
     * @param event
     */
    private void midPoint(PointF point, WrapMotionEvent event) {
        // Averages the two finger positions, and the result is written into the given point.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Also stores the page entity and the comic view that the touch handling reads. The fit layout
     * is built here only on API 14 and above. On older versions the matrix is left as it was until
     * onSizeChanged runs.
     */
    public void attachBitmap(Bitmap bitmap, ComicPageEntity comicPageEntity, ComicView comicView) {
        imgBitmap = bitmap;

        this.comicPageEntity = comicPageEntity;

        this.comicView = comicView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            drawImage(imgBitmap);
    }

    /**
     * Only swaps the bitmap. It neither resets the matrix nor redraws, so callers that need a new
     * layout must build it themselves.
     */
    public void attachBitmap(Bitmap bitmap) {
        imgBitmap = bitmap;
    }

    /**
     * onDraw draws nothing afterwards, but no redraw is requested here.
     */
    public void detachBitmap() {
        imgBitmap = null;
    }

    /** Utils **/
    private void drawImage(Bitmap bitmap) {

        // A null bitmap leaves the matrix and state untouched. The current view size is read, so
        // before layout both sides are 0, the fit scale becomes 0, and onSizeChanged later
        // recomputes it.
        if(bitmap != null) {
            containerWidth = getWidth();
            containerHeight = getHeight();

            float imgheight = bitmap.getHeight();
            float imgwidth = bitmap.getWidth();
            attachBitmap(bitmap);

            float ratio = imgheight / imgwidth;
            //init
            int orientation = checkOrientation();
            matrix.reset();
            // minScale becomes the fit scale, so the release step snaps back to this layout
            // whenever the scale falls to it or below.
            minScale = 1f;
            // Both orientation branches choose the fit from the container's shape. They differ
            // only for a square container, which orientation 0 fits by height and orientation 1 by
            // width. Example: container 1080x1920 and bitmap 1000x1500 give a scale of 1.08 and an
            // image height of 1620. The vertical gap of 300 is split into a 150 offset.
            if (orientation == 0) {

                if (containerWidth >= containerHeight) {
                    float imageToFitRation = containerHeight / imgheight;
                    minScale = imageToFitRation;
                    // containerHeight / ratio is the scaled image width, so half of what remains
                    // centers the image horizontally.
                    float gapSpace = containerWidth - containerHeight / ratio;
                    float translateWidth = gapSpace / 2;
                    matrix.postScale(imageToFitRation, imageToFitRation);
                    matrix.postTranslate(translateWidth, 0);
                } else {
                    float imageToFitRation = containerWidth / imgwidth;
                    minScale = imageToFitRation;
                    float gapSpace = containerHeight - containerWidth * ratio;
                    float translateHeight = gapSpace / 2;
                    matrix.postScale(imageToFitRation, imageToFitRation);
                    matrix.postTranslate(0, translateHeight);
                }

            } else if (orientation == 1) {

                if (containerHeight >= containerWidth) {
                    float imageToFitRation = containerWidth / imgwidth;
                    minScale =  imageToFitRation;
                    float gapSpace = containerHeight - containerWidth * ratio;
                    float translateHeight = gapSpace / 2;
                    matrix.postScale(imageToFitRation, imageToFitRation);
                    matrix.postTranslate(0, translateHeight);
                } else {
                    float imageToFitRation = containerHeight / imgheight;
                    minScale =  imageToFitRation;
                    float gapSpace = containerWidth - containerHeight / ratio;
                    float translateWidth = gapSpace / 2;
                    matrix.postScale(imageToFitRation, imageToFitRation);
                    matrix.postTranslate(translateWidth, 0);
                }
            }
            invalidate();
        }

    }

    // 0: ROTATION_0 또는 ROTATION_180, 1: 그 외
    private int checkOrientation() {
        // getRotation already returns an int, so adding 0.5 and truncating leaves the value
        // unchanged.
        int rotation = (int) (activity.getWindowManager().getDefaultDisplay().getRotation() + 0.5f);
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? 0 : 1;
    }

    /**
     * Runs when the view is laid out or resized. It rebuilds the layout and overwrites curX, curY,
     * currentScale and minScale. Nothing changes while no bitmap is attached.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        containerWidth = w;
        containerHeight = h;
        if (imgBitmap != null) {
            int bmh = imgBitmap.getHeight();
            int bmw = imgBitmap.getWidth();
            // setScale replaces the whole matrix, so any zoom or pan done before the resize is
            // dropped.
            if(this.defaultScale == DEFAULT_SCALE_FIT_INSIDE) {
                int offsetWidth = 0;
                int offsetHeight = 0;
                float proportionalSize;

                // A bitmap wider than the container's aspect fits the width and is centered
                // vertically. For a 1080x1920 container and a 2000x1000 bitmap: scale 0.54, height
                // 540, offset 690. Otherwise it fits the height and is centered horizontally.
                if ((long) bmw * containerHeight > (long) bmh * containerWidth) {
                    proportionalSize = (float) containerWidth / (float) bmw;
                    int h1 = (int) (bmh * proportionalSize);
                    offsetHeight = (containerHeight - h1) / 2;
                    matrix.setScale(proportionalSize, proportionalSize);
                    matrix.postTranslate(0, offsetHeight);
                } else {
                    proportionalSize = (float) containerHeight / (float) bmh;
                    int bmw2 = (int) (bmw * proportionalSize);
                    offsetWidth = (containerWidth - bmw2) / 2;
                    matrix.setScale(proportionalSize, proportionalSize);
                    matrix.postTranslate(offsetWidth, 0);
                }

                curX = offsetWidth;
                curY = offsetHeight;
                currentScale = proportionalSize;
                minScale = proportionalSize;
            } else {
                int offsetHeight = 0;
                int offsetWidth = 0;

                // Shows the bitmap at its own size, centered across one axis only. The offset goes
                // negative when the bitmap is larger than the container on that axis.
                if (bmw > containerWidth) {
                    offsetHeight = (containerHeight - bmh) / 2;
                    matrix.postTranslate(0, offsetHeight);
                } else {
                    offsetWidth = (containerWidth - bmw) / 2;
                    matrix.postTranslate(offsetWidth, 0);
                }

                curX = offsetWidth;
                curY = offsetHeight;
                currentScale = 1f;
                minScale =  1f;
            }

            invalidate();
        }
    }

    /**
     * Resets the matrix and fits the bitmap by its own shape rather than the view's. The bitmap
     * must not be null, since its size is read right after attaching. minScale is left unchanged.
     */
    public void createCropperBitmap(Bitmap bitmap) {
        float imageToFitRation;
        float gapSpace;
        float translateHeight;
        float translateWidth;
        matrix.reset();
        attachBitmap(bitmap);

        float ratio = (float)bitmap.getHeight() / (float) bitmap.getWidth();
        // A landscape or square bitmap fills the view width and is centered vertically, and a
        // portrait bitmap fills the height. Example: view 1080x1920 and bitmap 1200x800 give a
        // scale of 0.9 and an image height of 720, shifted down by 600.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            imageToFitRation = (float)getWidth() / bitmap.getWidth();
            gapSpace = (getWidth()) * ratio;
            translateHeight = (getHeight() - gapSpace) / 2;
            matrix.postScale(imageToFitRation, imageToFitRation);
            matrix.postTranslate(0, translateHeight);
        } else {
            imageToFitRation = (float)getHeight() / bitmap.getHeight();
            gapSpace = (getHeight()) / ratio;
            translateWidth = (getWidth() - gapSpace) / 2;
            matrix.postScale(imageToFitRation, imageToFitRation);
            matrix.postTranslate(translateWidth, 0);
        }
        invalidate();
    }

    /**
     * Returning true makes the detector report the event as consumed, so onTouchEvent stops before
     * its own handling.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(listener != null) {
            this.listener.onZoomableImageViewDoubleTap();
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * The left and right zones are percentages of the width, and the width is divided by 100 first
     * with integer division. A width of 1080 with 30 and 30 puts the left zone at 300 or less and
     * the right zone at 700 or more; 10 x 30 and 10 x 70.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        int width = getWidth();

        float x = e.getX();
        float leftValue = (width / 100) * this.leftValue;
        float rightValue = (width / 100) * (100 - this.rightValue);

        //왼쪽 계산
        if (x <= leftValue) {
            if(this.listener != null) {
                // After a pinch, the fit layout is restored before the page or cut request is
                // sent.
                if (nonCropScale >= 1f) {
                    nonCropScale = 0;
                    drawImage(imgBitmap);
                }
                if(comicView != null) {
                    if (comicView.isCropMode()) {
                        // In crop mode a tap asks for a cut, and the side depends on the direction
                        // mode: mode 0 keeps the tapped side, and other modes swap it. With
                        // comicView null, nothing is requested.
                        if (comicView.getDirectionMode() == 0) {
                            listener.onLeftPageCutRequest();
                        } else {
                            listener.onRightPageCutRequest();
                        }
                    } else {
                        this.listener.onLeftPageRequest(true);
                    }
                }
                return true;
            }

            //오른쪽 계산
        } else if (x >= rightValue && x <= width) {
            // Mirrors the left zone with the request sides swapped.
            if(this.listener != null) {
                if (nonCropScale >= 1f) {
                    nonCropScale = 0;
                    drawImage(imgBitmap);
                }
                if(comicView != null) {
                    if (comicView.isCropMode() ) {
                        if (comicView.getDirectionMode() == 0) {
                            listener.onRightPageCutRequest();
                        } else {
                            listener.onLeftPageCutRequest();
                        }
                    } else {
                        this.listener.onRightPageRequest(true);
                    }
                }
                return true;
            }

             //TOUCH
        } else if (x > leftValue && x < rightValue) {
            if(listener != null)
                listener.onZoomableImageViewSingleTap();
            return true;
        }
        return true;
    }


    /** Wrapper for API Level 5 (Eclair) MotionEvent class
     */
    static class WrapMotionEvent {
        protected MotionEvent event;

        protected WrapMotionEvent(MotionEvent event) {
            this.event = event;
        }

        /**
         * Tries the multi-pointer subclass first. If it cannot be loaded (VerifyError), the
         * single-pointer wrapper is used instead.
         */
        static public WrapMotionEvent wrap(MotionEvent event) {
            try {
                return new EclairMotionEvent(event);
            } catch (VerifyError e) {
            }
            return new WrapMotionEvent(event);
        }

        public int getAction() {
            return event.getAction();
        }

        public float getX() {
            return event.getX();
        }

        /**
         * Only index 0 is valid here, and it returns the primary pointer's coordinate. Larger
         * indexes throw IllegalArgumentException.
         */
        public float getX(int pointerIndex) {
            verifyPointerIndex(pointerIndex);
            return getX();
        }

        public float getY() {
            return event.getY();
        }

        public float getY(int pointerIndex) {
            verifyPointerIndex(pointerIndex);
            return getY();
        }

        /**
         * The fallback always reports a single pointer.
         */
        public int getPointerCount() {
            return 1;
        }

        public int getPointerId(int pointerIndex) {
            verifyPointerIndex(pointerIndex);
            return 0;
        }

        private void verifyPointerIndex(int pointerIndex) {
            if (pointerIndex > 0) {
                throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
            }
        }

        /**
         * Forwards per-pointer queries straight to the MotionEvent, so any pointer index the event
         * holds is valid.
         */
        static class EclairMotionEvent extends WrapMotionEvent {
            protected EclairMotionEvent(MotionEvent event) {
                super(event);
            }

            public float getX(int pointerIndex) {
                return event.getX(pointerIndex);
            }

            public float getY(int pointerIndex) {
                return event.getY(pointerIndex);
            }

            public int getPointerCount() {
                return event.getPointerCount();
            }

            public int getPointerId(int pointerIndex) {
                return event.getPointerId(pointerIndex);
            }
        }
    }

    /**
     * start is the finger position at ACTION_DOWN, which drag offsets are measured from. mid is
     * the pinch center that the zoom scales around.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();

    //Declare original MotionEvent PointF objects to save current x-y coordinates
    //of PointFs pointer1 refernce and pointer2 refernce

    private PointF refLineStart = null;
    private PointF refLineEnd = null;

    /**
     * The finger line from the last pinch move, recreated on each ACTION_POINTER_DOWN. It stays
     * null until the first pinch.
     */
    private PointF prevLineStart = null;
    private PointF prevLineEnd = null;

    private PointF newStart = new PointF();
    private PointF newEnd = new PointF();

    /**
     * Boxed Float, so each += in the zoom step creates a new object.
     */
    private Float mRotateAngle = 0f;

    /**
     * 0 when the image is at the fit layout, 2 after a pinch. Tap handlers compare it to block
     * page turns or to restore the fit.
     */
    private float nonCropScale = 0;
}
