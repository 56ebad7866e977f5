package com.mitabex.libs.comic.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

/**
 * 페이지 뷰들을 가로로 한 화면씩 배치하고, 지정한 화면으로 스크롤하는 뷰.
 * Every adapter view is a child, child i showing at i * width. Swipes reach ComicView through
 * ZoomableImageView, which then moves this pager with setCurrentIndex.
 */
public class HorizontalPager extends ViewGroup {
    private final Scroller scroller;
    private int currentIndex;
    private OnScreenSwitchListener onScreenSwitchListener;

    public HorizontalPager(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public interface OnScreenSwitchListener {
        /**
         * @param index   화면 인덱스
         * @param animate 스크롤 애니메이션 여부
         */
        void onScreenSwitched(int index, boolean animate);
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        this.onScreenSwitchListener = onScreenSwitchListener;
    }

    /**
     * Replaces all children with the adapter's views, one screen each, and goes back to screen 0.
     */
    public void setAdapter(BaseAdapter adapter, int typeViewMode, ComicView comicView) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        currentIndex = 0;
        scrollTo(0, 0);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Moves to the screen and tells the listener, which draws its pages.
     */
    public void setCurrentIndex(int index, boolean animate) {
        if (setCurrentIndexNoDraw(index, animate) && onScreenSwitchListener != null) {
            onScreenSwitchListener.onScreenSwitched(currentIndex, animate);
        }
    }

    /**
     * Moves to the screen without telling the listener. An index outside the children is
     * brought to the nearest screen; with no children nothing moves and false is returned.
     */
    public boolean setCurrentIndexNoDraw(int index, boolean animate) {
        if (getChildCount() == 0) {
            return false;
        }
        currentIndex = Math.max(0, Math.min(index, getChildCount() - 1));
        int x = currentIndex * getWidth();
        scroller.forceFinished(true);
        if (animate) {
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
            invalidate();
        } else {
            scrollTo(x, 0);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (scroller.isFinished()) {
            scrollTo(currentIndex * width, 0);
        }
    }
}
