/*
 * Draws a horizontal segmented switch: a rounded track split equally among the titles, with the
 * selected segment filled and its title drawn in textPaint. A touch released over a segment
 * selects it, redraws and reports the new index to the listener. setSelected and setTitles change
 * the state without calling the listener.
 */
package udk.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Switcher extends View {

    public interface OnStateChangeListener {
        public void onStateChanged(int index);
    }

    private OnStateChangeListener listener;

    private String[] titles;
    private int selectedIndex;

    private Paint trackPaint;
    private Paint borderPaint;
    private Paint textPaint;

    public Switcher(Context context) {
        super(context);
        this.initPaints();
    }

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaints();
    }

    public Switcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initPaints();
    }

    /**
     * Defaults to two titles with the first selected; borderPaint copies trackPaint's colour and
     * only switches to stroke, and setColor keeps the two in step.
     */
    private void initPaints() {
        this.titles = new String[] {"On", "Off"};
        this.selectedIndex = 0;

        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint.setColor(0xFF33B5E5);

        this.borderPaint = new Paint(this.trackPaint);
        this.borderPaint.setStyle(Paint.Style.STROKE);

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(0xFFFFFFFF);
    }

    public int getSelected() {
        return this.selectedIndex;
    }

    public String getSelectedTitle() {
        return this.titles[this.selectedIndex];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The track lies inside the padding; the corner radius is 20% of its height.
        final RectF trackRect = new RectF(this.getPaddingLeft(), this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());
        float radius = 0.2f;
        Path trackPath = new Path();
        trackPath.addRoundRect(trackRect, trackRect.height() * radius, trackRect.height() * radius, Path.Direction.CW);

        canvas.save();
        // Each title gets an equal share; with width 200, no padding and two titles, index 1 fills
        // x from 100 to 200.
        final float selectedWidth = trackRect.width() / this.titles.length;

        final float selectedLeft = trackRect.left + selectedWidth * this.selectedIndex;
        final float selectedRight = selectedLeft + selectedWidth;

        // Clipping to the selected segment fills only that part of the rounded path; restore
        // removes the clip before the full outline is stroked.
        canvas.clipRect(selectedLeft, 0f, selectedRight, this.getHeight());
        canvas.drawPath(trackPath, this.trackPaint);

        canvas.restore();
        canvas.drawPath(trackPath, this.borderPaint);


        for (int i = 0; i < this.titles.length; i++) {
            RectF titleRect = new RectF(trackRect.left + trackRect.width() / this.titles.length * i, 0, trackRect.left + trackRect.width() / this.titles.length * i + trackRect.width() / this.titles.length, this.getHeight());

            Paint titlePaint;
            if (i == this.selectedIndex) {
                titlePaint = this.textPaint;
            }
            else {
                // Unselected titles use the track colour, standing out from the unfilled
                // background.
                titlePaint = this.trackPaint;
            }

            Rect bounds = new Rect();
            titlePaint.getTextBounds(this.titles[i], 0, this.titles[i].length(), bounds);

            // Subtracting the text bounds' centre centres the glyphs in the segment both ways.
            canvas.drawText(this.titles[i], titleRect.centerX() - bounds.centerX(), titleRect.centerY() - bounds.centerY(), titlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final RectF trackRect = new RectF(this.getPaddingLeft(), this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());

            final float selectedWidth = trackRect.width() / this.titles.length;

            // With width 200, no padding and two titles, a release at x = 150 gives 150 / 100 = 1.
            int index = (int)((event.getX() - trackRect.left) / selectedWidth);
            // a touch released outside the view must still select an existing title
            index = Math.max(0, Math.min(index, this.titles.length - 1));

            // Only a real change redraws and notifies the listener.
            if (index != this.selectedIndex) {
                this.selectedIndex = index;
                this.invalidate();

                if (this.listener != null) {
                    this.listener.onStateChanged(this.selectedIndex);
                }
            }
        }

        // Consuming every event, including ACTION_DOWN, is what makes the view receive the later
        // ACTION_UP of the gesture.
        return true;
    }

    public void setColor(int color) {
        this.trackPaint.setColor(color);
        this.borderPaint.setColor(color);
        this.invalidate();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The index is stored as given and not checked; onDraw and getSelectedTitle index titles with
     * it, and postInvalidate allows the call from a non-UI thread.
     */
    public void setSelected(int index) {
        this.selectedIndex = index;
        this.postInvalidate();
    }

    /**
     * Replaces the titles and selection together so the index matches the new array; the listener
     * is not called.
     */
    public void setTitles(String[] titles, int selected) {
        this.titles = titles;
        this.selectedIndex = selected;
        this.invalidate();
    }

}
