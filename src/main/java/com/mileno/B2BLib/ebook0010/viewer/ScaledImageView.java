package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.R;

import java.io.File;

/**
 * 이미지의 크기에 비례해서 너비와 높이 계산이 가능하며, <br>
 * 별도의 프로그레스 이미지 지정을 통해 프로그레스 표시 기능 제공 <br>
 * <p/>
 * 이미지 비율 유지형, 상하 밀착형 계산 등의 지원 <br>
 * <br>
 * {@link #getRealRect()} <br>
 * {@link #getFrameRect()} <br>
 * 등의 nested layout 에서 유용한 바운드 계산 메소드 제공 <br>
 */
public class ScaledImageView extends ImageView {

    /**
     * 상하로 이미지 비율 유지
     */
    public static final int SCALE_UPDOWN = 0;

    /**
     * 원본 이미지가 컨테이너보다 크면 컨테이너 안으로 inside 형태로 축소하고 <br>
     * 원본 이미지가 컨테이너보다 작다면 영향 없이 크기 그대로 표시하도록 조절 <br>
     */
    public static final int SCALE_DOWN = 1;

    /**
     * 지정 이미지의 상단 밀착 <br>
     */
    public static final int TOP = 2;

    /**
     * 지정 이미지의 하단 밀착 <br>
     */
    public static final int BOTTOM = 1;

    /**
     * 지정 이미지의 중앙 정렬 <br>
     */
    public static final int CENTER = 0;

    /**
     * 지정 이미지의 좌측 밀착 <br>
     */
    public static final int LEFT = 3;

    /**
     * 지정 이미지의 우측 밀착 <br>
     */
    public static final int RIGHT = 4;

    /**
     * SRC 래퍼런스 비트맵
     */
    private Bitmap bitmap;

    /**
     * 이미지 드로어블(only on available)
     */
    private Drawable drawable;


    /**
     * 에러 대응 및 이미지 로딩 전 placeholder 로 사용되는 no image drawable
     */
    private Drawable noImageDrawable;

    /**
     * 이미지 실제 사각형 크기 (고정)
     */
    private boolean fitToImage = false;

    /**
     * 너비 측정
     */
    private int measuredWidth = 0;
    /**
     * 높이 측정
     */
    private int measuredHeight = 0;

    /**
     * 최대 너비 제한
     */
    private int maxWidth = 0;
    /**
     * 최대 높이 제한
     */
    private int maxHeight = 0;

    /**
     * 이미지 실제 렌더러 사각형
     */
    private Rect rect = new Rect();
    /**
     * 이미지 외곽에 그려지는 프레임
     */
    private Drawable frameDrawable;
    /**
     * 프레임 드로잉 Pading 정보
     */
    private Rect framePadding = new Rect();
    /**
     * 이미지 오버레이 드로어블
     */
    private Drawable overlayDrawable;
    /**
     * 오버레이 중앙에 표시되는 보조 드로어블
     */
    private Drawable secondaryOverlayDrawable;

    /**
     * 오버레이 표시 여부
     */
    private boolean isOverlayVisible = false;

    /**
     * 현재 View 가 유효한 viewRooted 인지의 여부 판단
     */
    private boolean detached;

    /**
     * 이미지 상하정렬 형태
     */
    private int imageGravity = 0;

    /**
     * 스케일 형태
     */
    private int scaleOption = 0;

    /**
     * 현재 이미지 View 가 지정되었을 떄의 이미지 경로에 대한 string data
     */
    private String path;

    /**
     * 현재 설정된 프로그레스드로어블 표시 여부
     */
    private boolean progressVisible;

    /**
     * 진행바 드로잉을 위한 current progress 데이터 (0~1f)
     */
    private float progress;

    /**
     * 진행바의 배경 (
     * 외곽선, 직사각형 등의 테두리 거는 용도)
     */
    private Drawable progressBackground;
    /**
     * 진행바 Indicator 진행 표시바
     */
    private Drawable progressDrawable;

    /**
     * 진행바의 Height
     */
    private int progressHeight;
    /**
     * 이미지뷰 이미지 정렬
     */
    private int imageAlign;

    private Context context;

    public ScaledImageView(Context context) {
        super(context);
        initialize(context, null);
        this.context = context;
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
        this.context = context;
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int l = MeasureSpec.getSize(widthMeasureSpec);
        int b = MeasureSpec.getSize(heightMeasureSpec);

        if (l != 0 && b != 0) {
            measuredWidth = l;
            measuredHeight = b;
        }

        // Measures to the image rect plus frame padding only once fitToImage is set and the
        // container size has been captured in maxWidth/maxHeight. Before that, the measure spec
        // size plus frame padding is used.
        if (maxWidth != 0 && maxHeight != 0 && fitToImage)
            this.setMeasuredDimension(rect.width() + framePadding.left + framePadding.right, rect.height() + framePadding.top + framePadding.bottom);
        else
            this.setMeasuredDimension(l + framePadding.left + framePadding.right, b + framePadding.top + framePadding.bottom);

        // This runs after setMeasuredDimension because calculate() falls back to
        // getMeasuredWidth()/getMeasuredHeight() while maxWidth/maxHeight are still 0.
        calculate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //drawing frame drawable
        if (!rect.isEmpty() && frameDrawable != null)
            frameDrawable.draw(canvas);

        //drawing main contents
        if (bitmap != null) {
            // A null source rect draws the whole bitmap scaled into the rect.
            canvas.drawBitmap(bitmap, null, rect, null);
        } else if (drawable != null)
            drawable.draw(canvas);


        // Progress is drawn above the image and below the overlays.
        if (progressVisible) {
            if (progressBackground != null) progressBackground.draw(canvas);
            if (progressDrawable != null) progressDrawable.draw(canvas);
        }

        //drawing overlay contents
        if (isOverlayVisible && !rect.isEmpty()) {
            if (overlayDrawable != null)
                overlayDrawable.draw(canvas);
            if (secondaryOverlayDrawable != null)
                secondaryOverlayDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This flag stops loads that were posted before detach from running.
        this.detached = true;
        this.recycle();
        this.path = null;
        this.setTag((String) null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.detached = false;
    }

    /**
     * {@link ScaledImageView} 는 bitmap 타입 이 기본 형태기 때문에 Drawable 타입이 set 되는 순간 bitmap 타입을 무력화한다. <br>
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // recycle() clears both bitmap and drawable, so only one source is ever held. Any
        // previously set bitmap is recycled here.
        this.recycle();
        this.drawable = drawable;
        // The super constructor may call this before field initializers have run.
        if (framePadding != null)
            this.calculate();
        // In fitToImage mode the measured size depends on the rect, so a new layout is needed;
        // otherwise a redraw is enough.
        if (fitToImage)
            requestLayout();
        else
            postInvalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.recycle();
        this.bitmap = bitmap;
        this.calculate();
        if (fitToImage)
            requestLayout();
        else
            postInvalidate();
    }

    /**
     * NOTE : Android Image path를 이용하여 이미지 로드 전용 메소드 정의 <br>
     * 1. bitmap path 로드 메소드 <br>
     */
    public void setImagePath(final String path) {
        // Posted, so the file is decoded later on the UI thread, not inside this call.
        post(new Runnable() {

            @Override
            public void run() {
                // After detach the view has recycled its bitmap, so a pending load is dropped.
                if (detached)
                    return;

                // A repeat of the same non-empty path is ignored. An empty path always reapplies
                // the placeholder.
                if (!TextUtils.isEmpty(ScaledImageView.this.path) && TextUtils.equals(path, ScaledImageView.this.path))
                    return;

                // The path is recorded before decoding, so a failed decode is not retried for the
                // same path. A null bitmap gives an empty rect.
                ScaledImageView.this.path = path;

                if (TextUtils.isEmpty(path))
                    setImageDrawable(noImageDrawable);
                else
                {
                    File f = new File(path);

                    // 데이터 파일이 없는 경우 예외처리
                    if(f.exists())
                    {
                        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                        setImageBitmap(b);
                    }
                    else
                    {
                        setImageDrawable(noImageDrawable);
                    }
                }
            }
        });
    }


    public void setOverlayVisible(boolean isOverlayVisible) {
        this.isOverlayVisible = isOverlayVisible;
    }

    public boolean isOverlayVisible() {
        return isOverlayVisible;
    }

    /**
     * 현재 View 가 유지 중인 Drawable 및 src bitmap 에 대한 reference 해제
     */
    public void recycle() {
        // The bitmap becomes unusable after this. Any bitmap passed to setImageBitmap is owned by
        // this view and must not be drawn elsewhere afterwards.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        drawable = null;
    }

    public void setImageAlign(int imageAlign) {
        this.imageAlign = imageAlign;
    }


    /**
     * 지정한 추가 프레임 drawable 설정 <br>
     *
     * @param drawable 추가할 frame drawable 객체
     */
    public void setFrameDrawable(Drawable drawable) {
        this.frameDrawable = drawable;
        if (drawable != null)
            drawable.getPadding(framePadding);
        this.calculate();

        postInvalidate();
    }

    /**
     * 현재 View 에 표시되는 프로그레스 표시 여부 On-Off <br>
     * 조건별 표시가 가능하도록 함
     *
     * @param progressVisible true인 경우 진행바가 표시된다.
     */
    public void setProgressVisible(boolean progressVisible) {
        // Progress restarts at 0 whenever visibility is toggled.
        this.progress = 0;
        this.progressVisible = progressVisible;
        calculateProgress();
        postInvalidate();
    }

    /**
     * 진행률(0~1) 설정, 범위를 벗어난 값은 0 또는 1로 제한 <br>
     *
     * @param x 진행률
     */
    public void setProgress(float x) {
        // Clamps to 0..1. For example, 1.3 becomes 1 and -0.2 becomes 0.
        if (x > 1)
            x = 1;
        else if (x < 0) x = 0;
        this.progress = x;
        calculateProgress();
        postInvalidate();
    }

    /**
     * 실제 이미지뷰에 드로잉 된 Bitmap 의 사각형 좌표 및 너비, 높이의 정보 전달
     */
    public Rect getRealRect() {
        // Returns the live internal rect, not a copy. Changing it alters drawing until the next
        // calculate().
        return rect;
    }

    /**
     * Returns the frame padding insets, not a bounding rectangle.
     */
    public Rect getFrameRect() {
        return framePadding;
    }

    /**
     * fitToImage 처리는... 이미지 로딩 전까지는... measureSpec 을 그대로 따라간다.
     */
    private void initialize(Context context, AttributeSet attrs) {
        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaledImageView);
            // Indices are positions in R.styleable.ScaledImageView and must match the attribute
            // declaration order.
            fitToImage = typedArray.getBoolean(0, false);

            noImageDrawable = typedArray.getDrawable(7);

            frameDrawable = typedArray.getDrawable(1);
            if (frameDrawable != null)
                frameDrawable.getPadding(framePadding);

            overlayDrawable = typedArray.getDrawable(8);
            secondaryOverlayDrawable = typedArray.getDrawable(13);

            imageGravity = typedArray.getInt(3, SCALE_UPDOWN);

            scaleOption = typedArray.getInt(12, SCALE_UPDOWN);

            // progress option 은 background 와 indicator 좌표 계산을 필요, progress 계산은 다음 realRect 와 비례해야 함
            progressBackground = typedArray.getDrawable(9);
            progressDrawable = typedArray.getDrawable(10);
            progressHeight = typedArray.getDimensionPixelSize(11, 0);

            typedArray.recycle();
        }

        // Posted so it runs after the first layout pass. It freezes the first measured size as the
        // container bounds, so later fitToImage measurements, which shrink to the image, do not
        // feed back into calculate().
        post(new Runnable() {

            @Override
            public void run() {
                maxWidth = getMeasuredWidth();
                maxHeight = getMeasuredHeight();
            }
        });

    }

    private void calculate() {

        // Container bounds minus frame padding. For example, width 300 with left/right padding 10
        // gives a frame 280 wide.
        Rect frame = new Rect(framePadding.left, framePadding.top, (maxWidth == 0 ? this.getMeasuredWidth() : maxWidth) - framePadding.right, (maxHeight == 0 ? this.getMeasuredHeight() : maxHeight) - framePadding.bottom);

        int w = 0, h = 0;
        if (bitmap != null) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        } else if (drawable != null) {
            w = drawable.getIntrinsicWidth();
            h = drawable.getIntrinsicHeight();
        }

        if (w > 0 && h > 0) {
            float originalWidth = w;
            float originalHeight = h;
            float ratio = originalWidth / originalHeight;
            float ratio2 = (float) frame.width() / (float) frame.height();

            // Scaling is skipped only for SCALE_DOWN when the image is strictly smaller than the
            // frame in both directions. A 100x80 image in a 280x280 frame is then drawn at 100x80.
            if (scaleOption != SCALE_DOWN || (w >= frame.width() || h >= frame.height())) {
                // If the image is relatively wider than the frame, it fits the width; otherwise it
                // fits the height. For example, a 400x200 image (ratio 2) in a 280x280 frame
                // (ratio 1) becomes 280x140.
                if (ratio >= ratio2) {
                    w = frame.width();
                    h = (int) (originalHeight * frame.width() / originalWidth);
                } else {
                    h = frame.height();
                    w = (int) (originalWidth * frame.height() / originalHeight);
                }
            }

            // In fitToImage mode the rect is pinned to the top-left padding corner, so the
            // measured size equals rect plus padding.
            if (fitToImage)
                rect.set(framePadding.left, framePadding.top, framePadding.left + w, framePadding.top + h);
            else {
                if (imageGravity == BOTTOM) {
                    int x = (frame.centerX() - w / 2);
                    int y = frame.bottom;
                    rect.set(x, y - h, x + w, y);
                } else if (imageGravity == TOP) {
                    int x = (frame.centerX() - w / 2);
                    int y = frame.top;
                    rect.set(x, y, x + w, y + h);
                } else {
                    int x = (frame.centerX() - w / 2);
                    int y = (frame.centerY() - h / 2);
                    rect.set(x, y, x + w, y + h);
                }

                // Moves the rect to x = 0 and keeps its width and vertical position. This ignores
                // the left frame padding.
                if(imageAlign==LEFT){
                    rect.set(0,rect.top,rect.width(),rect.bottom);
                }
            }

            if (drawable != null)
                drawable.setBounds(rect);
            if (overlayDrawable != null) {
                // The overlay covers only the image in fitToImage mode; otherwise it covers the
                // whole frame.
                overlayDrawable.setBounds(fitToImage ? rect : frame);
            }
            if (secondaryOverlayDrawable != null) {
                // Centres the secondary overlay at its intrinsic size. For example, 48x48 around
                // centre x 150 gives left 126 and right 174.
                int left = (fitToImage ? rect : frame).centerX() - secondaryOverlayDrawable.getIntrinsicWidth() / 2;
                int right = left + secondaryOverlayDrawable.getIntrinsicWidth();
                int top = (fitToImage ? rect : frame).centerY() - secondaryOverlayDrawable.getIntrinsicHeight() / 2;
                int bottom = top + secondaryOverlayDrawable.getIntrinsicHeight();
                secondaryOverlayDrawable.setBounds(left, top, right, bottom);
            }
            if (frameDrawable != null) {
                // The frame drawable surrounds the image rect, expanded outward by the frame's own
                // padding.
                frameDrawable.setBounds(rect.left - framePadding.left, rect.top - framePadding.top, rect.right + framePadding.right, rect.bottom + framePadding.bottom);
            }

        } else {
            // With no image in fitToImage mode, the rect keeps its last value, so the measured
            // size does not collapse until a new image arrives.
            if (!fitToImage) {
                rect.setEmpty();
            }
            if (!fitToImage && frameDrawable != null) {
                frameDrawable.setBounds(0, 0, 0, 0);
            }
        }

        // Progress bounds hang off the rect, so they are recomputed whenever the rect changes.
        calculateProgress();
    }

    private void calculateProgress() {
        if (progressBackground != null) {
            // The background is a strip progressHeight tall along the bottom edge of the image
            // rect.
            progressBackground.setBounds(rect.left, rect.bottom - progressHeight, rect.right, rect.bottom);
        }

        if (progressDrawable != null) {
            // The bar fills from the left by progress. For example, a rect 200 wide at progress
            // 0.25 gives right = left + 50.
            progressDrawable.setBounds(rect.left, rect.bottom - progressHeight, rect.left + Math.round(rect.width() * progress), rect.bottom);
        }
    }
}
