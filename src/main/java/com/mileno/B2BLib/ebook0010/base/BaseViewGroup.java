/*
 * LinearLayout base for compound views. Each constructor creates a ResourcesWrapper, and a
 * subclass calls inflate with its layout before using fv.
 */
package com.mileno.B2BLib.ebook0010.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mileno.B2BLib.ebook0010.BaseApplication;

public abstract class BaseViewGroup extends LinearLayout {
    protected BaseApplication.ResourcesWrapper r;
    private View v;

    public BaseViewGroup(Context context) {
        super(context);
        init();
    }

    public BaseViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected View inflate(int layout) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout is added to this group and the returned view is this
        // group, so fv searches every child.
        v = inflater.inflate(layout, this, true);
        return v;
    }

    protected <T extends View> T fv(int id) {
        try {
            // Depends on inflate having been called first to set v.
            return (T) v.findViewById(id);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private void init() {
        // Runs in all three constructors, so r is ready before any subclass constructor code runs.
        r = new BaseApplication.ResourcesWrapper(getResources());
    }
}
