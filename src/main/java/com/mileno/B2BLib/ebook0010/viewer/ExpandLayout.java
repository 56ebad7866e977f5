/*
 * Shows or hides a menu bar frame: expanded means VISIBLE and collapsed means GONE. expand and
 * collapse both go through show, which returns early when the visibility already matches, so
 * repeated calls start no new fade. Otherwise it can start a 200 ms alpha fade and then sets the
 * visibility at once.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * Viewer menu bar that is shown (expanded) or hidden (collapsed), with a short fade when animated.
 */
public class ExpandLayout extends FrameLayout {
    private static final int ANIMATION_DURATION = 200;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return getVisibility() == View.VISIBLE;
    }

    public void expand(boolean animate) {
        show(View.VISIBLE, animate, 0f, 1f);
    }

    public void collapse(boolean animate) {
        show(View.GONE, animate, 1f, 0f);
    }

    private void show(int visibility, boolean animate, float fromAlpha, float toAlpha) {
        // An equal visibility returns before any animation starts, so calling expand on an
        // expanded bar does nothing.
        if (getVisibility() == visibility) {
            return;
        }
        if (animate) {
            AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
            animation.setDuration(ANIMATION_DURATION);
            startAnimation(animation);
        }
        // Visibility changes immediately, even while the fade is still running, so isExpanded
        // reports the new state right away.
        setVisibility(visibility);
    }
}
