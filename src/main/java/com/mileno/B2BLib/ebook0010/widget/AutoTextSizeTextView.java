/*
 * A TextView that shrinks its text one pixel at a time while measuring, until the trimmed text
 * fits the width inside the padding. Once the size drops below 14px it switches to an end ellipsis
 * instead. setText first restores the size that was in effect before the last shrink, so each new
 * text starts from that size.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoTextSizeTextView extends TextView {

    /**
     * Text size in pixels from before shrinking began; 0 means no shrink is waiting to be undone.
     */
    private float mBaseTextSize;

    public AutoTextSizeTextView(Context context) {
        super(context);
    }

    public AutoTextSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoTextSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Undoes an earlier shrink so a shorter new text is not left at the reduced size.
        if (mBaseTextSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mBaseTextSize);
            mBaseTextSize = 0;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measureWidth = getMeasuredWidth();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int availableWidth = measureWidth - (paddingLeft + paddingRight);

        // Leading and trailing spaces are trimmed, so they never count toward the width.
        String text = getText().toString().trim();
        checkTextLength(text, availableWidth);
    }

    private void checkTextLength(String text, int availableWidth) {
        Paint textPaint = getPaint();
        int textSize = 0;
        float[] widths;
        int textLen = text.length();
        widths = new float[textLen];
        textPaint.getTextWidths(text, 0, text.length(), widths);
        // Each glyph width is truncated to int before summing, so the total can fall short of the
        // real width by under 1px per character.
        for (int i = 0; i < textLen; i++) {
            textSize += (int) widths[i];
        }
        if (textSize > availableWidth) {
            // Example: a 16px text that is too wide is tried at 15, 14 and 13. At 13 this check is
            // true, so if the text still overflows it gets an end ellipsis instead of shrinking
            // further.
            if ((int) getTextSize() < (int) 14.0f) {
                setEllipsize(TextUtils.TruncateAt.END);
            } else {
                // Only the first shrink records the base size, so the later steps keep the
                // original value.
                if (mBaseTextSize <= 0) {
                    mBaseTextSize = getTextSize();
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);
                checkTextLength(text, availableWidth);
            }
        }
    }
}
