/*
 * Inflates a fixed header layout into this frame, with no state or listeners; all three
 * constructors run the same inflation, so it works from code or XML.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mileno.B2BLib.ebook0010.R;

public class Header extends FrameLayout {




    public Header(Context context) {
        super(context);
        init();
    }

    public Header(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public Header(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }


    private void init() {
        Resources resources = getContext().getResources();
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as a child of this frame, so no separate
        // addView is needed.
        layoutInflater.inflate(R.layout.widget_header_new, this, true);


    }

}
